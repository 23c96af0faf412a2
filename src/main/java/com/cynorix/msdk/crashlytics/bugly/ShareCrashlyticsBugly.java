/*
 * Starts crash reporting through the CrashReport library and forwards a user ID and caught
 * throwables to it, through one lazily created instance. init reads the app id and starts
 * CrashReport on the UI thread of the Activity passed in, and only after that sets isInit.
 * setUserInfo stores the account ID right away but sends it only once isInit is set. The UI-thread
 * task sends the stored ID itself after init, so an ID given before init is still applied.
 */
package com.cynorix.msdk.crashlytics.bugly;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.cynorix.msdk.crashlytics.base.CrashlyticsBase;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.HashMap;

public class ShareCrashlyticsBugly extends CrashlyticsBase {
    private final String TAG;
    String accountID;
    /**
     * Set to true only inside the UI-thread task in init, after CrashReport has been started;
     * until then updateUserId returns without calling CrashReport.
     */
    boolean isInit;
    private static String version = "";
    private static ShareCrashlyticsBugly mInstance = null;

    private ShareCrashlyticsBugly() {
        TAG = "ShareCrashlyticsBugly";
        accountID = "";
        isInit = false;
    }

    /**
     * Creates the instance on first use, checking again under the class lock so that threads
     * racing on the first call still build only one.
     */
    public static ShareCrashlyticsBugly getInstance() {
        if (mInstance == null) {
            synchronized (ShareCrashlyticsBugly.class) {
                if (mInstance == null) {
                    mInstance = new ShareCrashlyticsBugly();
                }
            }
        }
        return mInstance;
    }

    @Override
    public void init(Context context, HashMap<String, Object> paramsMap) {
        if (null == paramsMap) {
            if (isDebug()) {
                Log.e(TAG, "init, parameters is null");
            }
            return;
        }
        this.setContext(context);
        try {
            // An Enabled value whose string form is "0" turns the module off: init returns before
            // reading the app id, so isInit stays false.
            if (paramsMap.containsKey("Enabled")) {
                if (paramsMap.get("Enabled").toString().equals("0")) {
                    return;
                }
            }
            String appId = "";
            // app_id wins over AppId when both keys are present; with neither, appId stays empty
            // and only the debug log below runs.
            if (paramsMap.containsKey("app_id")) {
                appId = paramsMap.get("app_id").toString();
            } else if (paramsMap.containsKey("AppId")) {
                appId = paramsMap.get("AppId").toString();
            }
            version = getAppVersionName(context);
            if (!TextUtils.isEmpty(appId)) {
                // context must be an Activity for the runOnUiThread cast below; any other Context
                // makes the cast throw, the catch logs it in debug builds, and reporting is not
                // started.
                final Context applicationContext = context.getApplicationContext();
                final String realAppId = appId;
                ((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        CrashReport.UserStrategy strategy;
                        // A non-empty version is passed in a UserStrategy so reports carry it; an
                        // empty one, meaning the package has no versionName, uses the plain
                        // initCrashReport call.
                        if (!TextUtils.isEmpty(version)) {
                            strategy = new CrashReport.UserStrategy(applicationContext);
                            strategy.setAppVersion(version);
                            CrashReport.initCrashReport(applicationContext, realAppId, ShareCrashlyticsBugly.this.isDebug(), strategy);
                        } else {
                            CrashReport.initCrashReport(applicationContext, realAppId, ShareCrashlyticsBugly.this.isDebug());
                        }
                        // isInit must be set before updateUserId, otherwise an account ID stored
                        // by an earlier setUserInfo call would be skipped here.
                        isInit = true;
                        updateUserId();
                    }
                });
            } else if (isDebug()) {
                Log.e(TAG, "init, appId is null");
            }
            // Marks the device as a development device in debug builds, whether or not an app id
            // was found.
            if (isDebug()) {
                CrashReport.setIsDevelopmentDevice(context, true);
            }
        } catch (Exception e) {
            if (isDebug()) {
                Log.e(TAG, "init, Exception" + e.toString());
            }
        }
    }

    /**
     * Returns the package versionName, or an empty string when it is null or empty. If the lookup
     * throws, it returns the initial placeholder value, which init treats as a real version.
     */
    public String getAppVersionName(Context context) {
        String versionName = "undefind";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            if (versionName != null && versionName.length() > 0) {
                return versionName;
            }
            return "";
        } catch (Exception e) {
            Log.e("VersionInfo", "Exception", e);
            return versionName;
        }
    }

    @Override
    public void setUserInfo(HashMap<String, Object> userInfoMap) {
        if (userInfoMap == null || userInfoMap.isEmpty()) {
            if (this.isDebug()) {
                Log.e(this.TAG, "setUserinfo, parameters is null or empty");
            }
            return;
        }
        // Only the accountID key is read; a map without it still calls updateUserId and resends
        // the previous ID.
        if (userInfoMap.containsKey("accountID")) {
            this.accountID = userInfoMap.get("accountID").toString();
            if (this.isDebug()) {
                Log.d(this.TAG, "crashlytics, accountID: " + this.accountID);
            }
        }
        this.updateUserId();
    }

    private void updateUserId() {
        if (!isInit) {
            if (isDebug()) {
                Log.e(TAG, "updateUserId, updateUserId has not been initialed! pls to call method 'init");
            }
            return;
        }
        CrashReport.setUserId(accountID);

    }

    /**
     * Posts the throwable to CrashReport as a caught exception tied to the given thread; a null
     * thread or throwable is ignored.
     */
    @Override
    public void SendUncaughtException(Thread thread, Throwable ex) {
        if (thread == null || ex == null) {
            return;
        }
        try {
            CrashReport.postCatchedException(ex, thread);
        } catch (Exception e) {
            if (isDebug()) {
                Log.e(TAG, "SendUncaughtException, Exception" + e.toString());
            }
        }
    }

    @Override
    public String getSDKVersion() {
        return "";
    }
}
