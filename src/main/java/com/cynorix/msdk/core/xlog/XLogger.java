/*
 * Writes SDK log lines to logcat and, once initXLog has set the log file, appends them with a
 * timestamp to that file. All static entry points funnel into one synchronized write, so lines
 * from different threads never interleave in the file. Until initXLog runs, or when reporting is
 * off or no context exists, lines reach logcat only.
 */
package com.cynorix.msdk.core.xlog;

import android.content.Context;
import android.util.Log;

import com.cynorix.msdk.core.config.AppConfigManager;
import com.cynorix.msdk.core.util.BaseUtil;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The SDK's own log: each line goes to logcat and, once initXLog has run, to msdk_xlog/msdk.log in
 * the app's files folder. The file is started again when it passes sdk_log_report_max_filesize KB.
 */
public class XLogger {
    private static final String TAG = "MSDK_XLog";
    /**
     * Null until initXLog runs with reporting enabled; while null, write skips the file.
     */
    private static File logFile;

    private static class Holder {
        private static final XLogger INSTANCE = new XLogger();
    }

    public static XLogger getInstance() {
        return Holder.INSTANCE;
    }

    public void initXLog() {
        Context context = BaseUtil.getContext();
        // With no context or with reporting off, the file stays unset and logging is logcat only.
        if (context == null || !AppConfigManager.config_enable_sdk_log_report) {
            return;
        }
        File dir = new File(context.getFilesDir(), "msdk_xlog");
        // Creates the folder if needed; an existing folder is left as is.
        dir.mkdirs();
        logFile = new File(dir, "msdk.log");
    }

    public static void d(String category, String msg) {
        write("D", category, msg, null);
    }

    public static void d(String category, String msg, String extra) {
        write("D", category, msg, extra);
    }

    public static void d(CustomLog log) {
        write("D", log.category, log.msg, null);
    }

    public static void w(CustomLog log) {
        write("W", log.category, log.msg, null);
    }

    public static void e(CustomLog log, String extra) {
        write("E", log.category, log.msg, extra);
    }

    public static void e(String category, String msg) {
        write("E", category, msg, null);
    }

    public static void e(String category, String msg, String extra) {
        write("E", category, msg, extra);
    }

    /**
     * Synchronized so the size check, the deletion and the append happen as one step per line.
     */
    private static synchronized void write(String level, String category, String msg, String extra) {
        String line = level + " [" + category + "] " + msg + (extra == null ? "" : " {" + extra + "}");
        // Goes through MSDKLogD, so the logcat copy also obeys isShowLog.
        BaseUtil.MSDKLogD(TAG, line);
        File file = logFile;
        if (file == null) {
            return;
        }
        try {
            // The limit is in KB; with 512 the file is deleted once it exceeds 524288 bytes, and
            // the append below starts a new file, losing the older lines.
            if (file.length() > AppConfigManager.config_sdk_log_report_max_filesize * 1024L) {
                file.delete();
            }
            try (FileWriter writer = new FileWriter(file, true)) {
                writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + line + "\n");
            }
        } catch (Throwable t) {
            // Uses Log.e directly, so a failed file write shows in logcat even when isShowLog is
            // false.
            Log.e(TAG, "write, Throwable: " + t);
        }
    }
}
