/*
 * Stand-in for Bugly's crash reporting (com.tencent.bugly.crashreport), a service this device
 * cannot reach: it keeps the app id and version that it was started with.
 */
package com.tencent.bugly.crashreport;

import android.content.Context;

public class CrashReport {
    public static String appId;
    public static String appVersion;

    public static class UserStrategy {
        private String appVersion;

        public UserStrategy(Context context) {
        }

        public void setAppVersion(String appVersion) {
            this.appVersion = appVersion;
        }
    }

    public static void initCrashReport(Context context, String appId, boolean debug, UserStrategy strategy) {
        initCrashReport(context, appId, debug);
        appVersion = strategy.appVersion;
    }

    public static void initCrashReport(Context context, String appId, boolean debug) {
        CrashReport.appId = appId;
    }

    public static void setUserId(String userId) {
    }

    public static void setIsDevelopmentDevice(Context context, boolean developmentDevice) {
    }

    public static void postCatchedException(Throwable exception, Thread thread) {
    }
}
