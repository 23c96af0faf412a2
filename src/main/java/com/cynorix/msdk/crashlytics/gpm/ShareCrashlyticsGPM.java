/*
 * Sets up the CrashService crash SDK from a parameter map, then passes a device id, custom crash
 * events, custom parameters and tags to it, through one lazily created instance. Every method
 * after init calls CrashService.getInstance() directly. The string overloads of addCustomParam and
 * addTags parse a JSON object into a string map and hand it to the map overloads. Those overloads
 * drop null or empty maps.
 */
package com.cynorix.msdk.crashlytics.gpm;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.bytedance.ttgame.module.crash.CrashInitConfig;
import com.bytedance.ttgame.module.crash.CrashService;
import com.cynorix.msdk.crashlytics.base.CrashlyticsBase;
import com.cynorix.msdk.tools.JsonUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ShareCrashlyticsGPM extends CrashlyticsBase {


    private static final String TAG = "ShareCrashlyticsGPM";
    static private ShareCrashlyticsGPM mInstance = null;
    private WeakReference<Activity> sCurrentActivityWeakRef;


    private ShareCrashlyticsGPM() {
    }

    /**
     * 单例模式，获取instance实例
     */
    public static ShareCrashlyticsGPM getInstance() {

        if (mInstance == null) {
            synchronized (ShareCrashlyticsGPM.class) {
                if (mInstance == null) {
                    mInstance = new ShareCrashlyticsGPM();
                }
            }
        }
        return mInstance;
    }

    @Override
    public void SendUncaughtException(Thread thread, Throwable ex) {

    }

    @Override
    public String getSDKVersion() {
        return null;
    }


    /**
     * Each key is optional: an absent one leaves an empty string, or 0 for server_region, in the
     * config. Any throwable, for example from a present key whose value is null, is logged and
     * leaves CrashService uninitialised.
     */
    @Override
    public void init(Context context, HashMap<String, Object> params) {
        if (params == null) {
            return;
        }
        try {
            String mAppID = "";
            String mAppChannel = "";
            String mGameActivityName = "";
            int mServerRegion = 0;
            String mAppName = "";
            if (params.containsKey("app_id")) {
                mAppID = params.get("app_id").toString();
            }
            if (params.containsKey("channel")) {
                mAppChannel = params.get("channel").toString();
            }
            if (params.containsKey("game_activity_name")) {
                mGameActivityName = params.get("game_activity_name").toString();
            }
            if (params.containsKey("server_region")) {
                // server_region must parse as an int. A non-numeric value throws, is logged
                // below, and CrashService is not initialised.
                mServerRegion = Integer.valueOf(params.get("server_region").toString());
            }

            if (params.containsKey("app_name")) {
                mAppName = params.get("app_name").toString();
            }


            // The config always asks CrashService to use its default device id; setDid adds this
            // SDK's own id separately as a parameter.
            CrashInitConfig crashInitConfig = new CrashInitConfig.Builder()
                    .aid(mAppID)
                    .channel(mAppChannel)
                    .serverRegion(mServerRegion)
                    .gameActivityName(mGameActivityName)
                    .appName(mAppName)
                    .useDefaultDeviceId(true)
                    .build();

            CrashService.getInstance().init(getApplication(), crashInitConfig);
        }catch (Throwable throwable){
            Log.e(TAG, "init, Throwable: " + throwable);
        }
    }


    @Override
    public void setDid(String did) {
        HashMap<String, String> registerMap = new HashMap<>();
        registerMap.put("msdk_did",did);
        CrashService.getInstance().setParams(registerMap);
    }

    public void setCustomCrash(String category, String eventName, String eventDetail) {
        // All three strings must be non-empty; otherwise the event is dropped without any log.
        if (TextUtils.isEmpty(category) || TextUtils.isEmpty(eventName) ||
                TextUtils.isEmpty(eventDetail)){
            return;
        }
        CrashService.getInstance().reportCrash(category, eventName, eventDetail);
    }

    public void addCustomParam(Map<String, String> headers) {
        if (headers != null && headers.size() > 0) {
            CrashService.getInstance().addCustomParams(headers);
        }
    }

    /**
     * Malformed JSON, or any value in the parsed map that is not a String, throws and is swallowed
     * silently. The map is handed on only after the loop, so a single bad value means no parameter
     * at all is added.
     */
    public void addCustomParam(String param) {
        if (TextUtils.isEmpty(param))
            return;
        Map<String, String> headers = new HashMap<>();
        try {
            JSONObject jsonObjectOfheaders = new JSONObject(param);
            HashMap<String,Object> tmpMap = JsonUtil.jsonToHashMap(jsonObjectOfheaders);
            for (Map.Entry<String, Object> entry : tmpMap.entrySet()) {
                headers.put(entry.getKey(),(String) entry.getValue());
            }
            addCustomParam(headers);
        } catch (Throwable t) {
        }
    }

    public void addTags(Map<String, String> headers) {
        if (headers != null && headers.size() > 0) {
            CrashService.getInstance().addTags(headers);
        }
    }

    /**
     * Same parsing rules as the string addCustomParam: on any failure no tag is added and nothing
     * is logged.
     */
    public void addTags(String param) {
        if (TextUtils.isEmpty(param))
            return;
        Map<String, String> headers = new HashMap<>();
        try {
            JSONObject jsonObjectOfheaders = new JSONObject(param);
            HashMap<String,Object> tmpMap = JsonUtil.jsonToHashMap(jsonObjectOfheaders);
            for (Map.Entry<String, Object> entry : tmpMap.entrySet()) {
                headers.put(entry.getKey(),(String) entry.getValue());
            }
            addTags(headers);
        } catch (Throwable t) {
        }
    }


    /**
     * Gets the process Application by reflection on
     * ActivityThread.currentActivityThread().getApplication(), so no Context is needed; any
     * failure returns null, which init passes to CrashService as is.
     */
    private static Application getApplication() {
        Application application = null;
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            Object thread = activityThread.getMethod("currentActivityThread").invoke(null);
            application = (Application) activityThread.getMethod("getApplication").invoke(thread);
        } catch (Throwable e) {
        }
        return application;
    }

}
