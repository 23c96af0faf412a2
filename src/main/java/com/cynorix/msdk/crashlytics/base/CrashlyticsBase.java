package com.cynorix.msdk.crashlytics.base;

import android.content.Context;

import com.cynorix.msdk.core.util.BaseUtil;

import java.util.HashMap;

/**
 * A crash-reporting backend, started from one entry of the settings' "crash" section.
 */
public abstract class CrashlyticsBase {
    private Context context;

    public abstract void init(Context context, HashMap<String, Object> params);

    public abstract void SendUncaughtException(Thread thread, Throwable ex);

    public abstract String getSDKVersion();

    /**
     * Backends that report a user override this.
     */
    public void setUserInfo(HashMap<String, Object> userInfoMap) {
    }

    /**
     * Backends that report the DID override this.
     */
    public void setDid(String did) {
    }

    /**
     * Debug output follows the SDK's log switch.
     */
    public boolean isDebug() {
        return BaseUtil.isShowLog;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
