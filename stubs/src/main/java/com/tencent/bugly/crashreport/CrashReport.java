/*
 * Stand-in for Bugly's crash reporting (com.tencent.bugly.crashreport), a service this device
 * cannot reach: it keeps what it is given, the init settings, the user id and the exceptions
 * reported to it.
 */
package com.tencent.bugly.crashreport;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class CrashReport {
    public static String appId;
    public static boolean debug;
    public static String appVersion;
    public static String userId;
    public static boolean developmentDevice;
    public static final List<Throwable> exceptions = new ArrayList<>();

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
        CrashReport.debug = debug;
    }

    public static void setUserId(String userId) {
        CrashReport.userId = userId;
    }

    public static void setIsDevelopmentDevice(Context context, boolean developmentDevice) {
        CrashReport.developmentDevice = developmentDevice;
    }

    public static void postCatchedException(Throwable exception, Thread thread) {
        synchronized (exceptions) {
            exceptions.add(exception);
        }
    }
}
