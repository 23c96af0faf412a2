/*
 * Keeps the activity the purchase and share modules work with, falling back to BaseUtil's default
 * activity when none was set, and posts tasks to the main thread.
 */
package com.cynorix.msdk.tools;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.cynorix.msdk.core.util.BaseUtil;

/**
 * The activity the purchase and share modules work with, and posting to the main thread.
 */
public class ActivityUtil {
    private Activity currentActivity;

    private static class Holder {
        private static final ActivityUtil INSTANCE = new ActivityUtil();
    }

    public static ActivityUtil getInstance() {
        return Holder.INSTANCE;
    }

    public Activity getCurrentActivity() {
        // A set activity takes precedence; setting null restores the fallback.
        return currentActivity != null ? currentActivity : BaseUtil.getDefaultActivity();
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public static void runTaskOnUIThread(Runnable task) {
        // Always posts, even from the main thread, so the task runs later rather than inline.
        new Handler(Looper.getMainLooper()).post(task);
    }
}
