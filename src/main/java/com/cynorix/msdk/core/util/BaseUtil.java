/*
 * Holds the SDK's log switch and chooses the activity the rest of the SDK uses, falling back to
 * Unity's current activity when none was set. getContext turns that activity into its application
 * context, and the three log methods write to logcat only while isShowLog is true.
 */
package com.cynorix.msdk.core.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

/**
 * Log switches and the activity the SDK works with: the one handed to init(activity), else
 * Unity's current activity.
 */
public class BaseUtil {
    /**
     * Public and read directly elsewhere, for example by CrashlyticsBase.isDebug, so changing it
     * also changes crash backend debug output.
     */
    public static boolean isShowLog = true;
    private static Activity defaultActivity;

    public static void setShowLog(boolean showLog) {
        isShowLog = showLog;
    }

    public static void setDefaultActivity(Activity activity) {
        defaultActivity = activity;
    }

    public static Activity getDefaultActivity() {
        // An activity set here takes precedence; clearing it with null falls back to Unity's
        // activity.
        return defaultActivity != null ? defaultActivity : UnityPlayer.currentActivity;
    }

    public static Context getContext() {
        Activity activity = getDefaultActivity();
        // Null when neither activity is known, so callers must have an activity before using the
        // context.
        return activity == null ? null : activity.getApplicationContext();
    }

    public static void MSDKLogD(String tag, String msg) {
        if (isShowLog) {
            Log.d(tag, msg);
        }
    }

    public static void MSDKLogW(String tag, String msg) {
        if (isShowLog) {
            Log.w(tag, msg);
        }
    }

    public static void MSDKLogE(String tag, String msg) {
        if (isShowLog) {
            Log.e(tag, msg);
        }
    }
}
