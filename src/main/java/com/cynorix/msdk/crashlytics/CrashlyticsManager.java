package com.cynorix.msdk.crashlytics;

import com.cynorix.msdk.core.util.BaseUtil;
import com.cynorix.msdk.crashlytics.base.CrashlyticsBase;
import com.cynorix.msdk.crashlytics.bugly.ShareCrashlyticsBugly;
import com.cynorix.msdk.crashlytics.gpm.ShareCrashlyticsGPM;
import com.cynorix.msdk.tools.JsonUtil;

import org.json.JSONObject;

/**
 * Starts the crash backend that a "crash" entry names ("bugly" or "gpm") with the entry's values,
 * on the default activity. AppConfigManager loads it by name.
 */
public class CrashlyticsManager {
    private static final String TAG = "CrashlyticsManager";
    private static final CrashlyticsManager INSTANCE = new CrashlyticsManager();

    public static CrashlyticsManager getInstance() {
        return INSTANCE;
    }

    /**
     * An unknown key or a value that is no JSON object starts nothing.
     */
    public void init(String key, String val) {
        CrashlyticsBase backend = "bugly".equals(key) ? ShareCrashlyticsBugly.getInstance()
                : "gpm".equals(key) ? ShareCrashlyticsGPM.getInstance() : null;
        try {
            if (backend != null) {
                backend.init(BaseUtil.getDefaultActivity(), JsonUtil.jsonToHashMap(new JSONObject(val)));
            }
        } catch (Exception e) {
            BaseUtil.MSDKLogE(TAG, "init " + key + ", Exception: " + e);
        }
    }
}
