/*
 * Singleton entry point that loads the native libraries on first access and then drives SDK
 * startup. init() runs each subsystem in a fixed order on the calling thread: DID setup, tracing,
 * data reporting, network, native init, logging, pinging, network checks, config refresh,
 * heartbeat, push, DID fallback and help. After that it marks the SDK as initialized and replays
 * any push click that arrived early. The other public methods pass game calls (events, user info,
 * client version) to native code and to Java-side stores, and send results back as JSON through
 * UnityBridge.UnitySendMessage. Optional modules (in-app purchase, push, help) are reached only by
 * reflection, and any failure to find them is swallowed. Shared state: isInitDidAccount picks the
 * DID path, and isInited decides whether a push click is reported at once or buffered.
 */
package com.cynorix.msdk;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.cynorix.msdk.bean.InitAccountResult;
import com.cynorix.msdk.bean.MSDKDidAccount;
import com.cynorix.msdk.bean.ModuleInitResult;
import com.cynorix.msdk.bean.PushItemResult;
import com.cynorix.msdk.bean.PushResult;
import com.cynorix.msdk.core.config.AIHelpConfig;
import com.cynorix.msdk.core.config.AppConfigManager;
import com.cynorix.msdk.core.datareport.DataReportManager;
import com.cynorix.msdk.core.heartbeat.HeartbeatManager;
import com.cynorix.msdk.core.network.Callback;
import com.cynorix.msdk.core.network.NetworkCheckManager;
import com.cynorix.msdk.core.network.NetworkManager;
import com.cynorix.msdk.core.network.NetworkPingUtils;
import com.cynorix.msdk.core.platform.ShareDeviceUtils;
import com.cynorix.msdk.core.trace.MSDKTrace;
import com.cynorix.msdk.core.util.BaseUtil;
import com.cynorix.msdk.core.xlog.XLogger;

import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class MSDKManager {

    /**
     * Guards retryPurchase so it runs only on the first setUserInfo call that gets through both
     * the native and the Java save in this process.
     */
    private boolean isSetUserInfo = false;
    /**
     * Set by initWithAccount before init runs. While true, lazyGetDID may start a parallel retry,
     * and isNeedLazyGetDid also requires an account ID and token, not just a DID.
     */
    public boolean isInitDidAccount = false;

    /**
     * Holder idiom: the JVM creates INSTANCE once, the first time getInstance touches this class,
     * so the native libraries load at that moment and not when MSDKManager is first referenced.
     */
    private static class MSDKManagerHolder {
        private static MSDKManager INSTANCE = new MSDKManager();
    }

    private MSDKManager() {
        // The shared C++ runtime is loaded before marsxlog so that libraries depending on it can
        // resolve its symbols. This group has its own try so that a logging-library failure does
        // not stop the MSDK library from loading.
        try {
            System.loadLibrary("c++_shared");
            System.loadLibrary("marsxlog");
        } catch (Throwable e) {
            BaseUtil.MSDKLogE(TAG, "loadLibrary, XLog'so, Throwable: " + e.toString());
        }
        // A failure here is only logged. Any later call to one of the native methods below would
        // then throw UnsatisfiedLinkError, which the callers' Throwable catches absorb.
        try {
            System.loadLibrary("MSDK");
        } catch (Throwable e) {
            BaseUtil.MSDKLogE(TAG, "loadLibrary, MufSDK, Throwable: " + e.toString());
        }
    }

    public static MSDKManager getInstance() {
        return MSDKManagerHolder.INSTANCE;
    }

    /**
     * The flag must be set before init(), because lazyGetDID, called inside init, reads it to
     * choose the account-mode path.
     */
    public void initWithAccount() {
        isInitDidAccount = true;
        init();
    }
    public void requestParallel(){
        BaseUtil.MSDKLogD(TAG,"requestParallel");
        DidManager.getInstance().startParallelRetry();
    }

    /**
     * All steps run in order on the caller's thread. A Throwable in any step skips every later
     * one, including setting isInited and replaying a buffered push click. PerformIntent then
     * keeps buffering clicks.
     */
    public void init() {
        try {
            DidManager.getInstance().initParallelRequest();
            MSDKTrace.getInstance().initTraceLog();
            DataReportManager.getInstance().init();
            // Sets up NetworkManager keys and the stored DID before the ping, network-check and
            // config-refresh steps that follow issue requests.
            initNetwork();
            nativeInit();
            AppConfigManager.checkMSDKEnvironment();
            initXLog();

            ///对各个域名进行测速
            NetworkPingUtils.msdkPing();

            NetworkCheckManager.getInstance().init();
            //热更新配置表
            updateAppConfig();

            startHeartService();
            //推送初始化
            initPushManager();

            // DID
            lazyGetDID();
            initAIHelp();
            // Reported as success unconditionally, because reaching this line means none of the
            // earlier steps threw.
            getInstance().postModuleInitResult(MSDKManager.MSDK_MODULE_DATA_REPORT, true);
            BaseUtil.MSDKLogD(TAG, "isInited set to true");
            // Set before checkPushClickEvent, so a PerformIntent arriving from here on reports its
            // click directly instead of buffering it.
            isInited = true;
            checkPushClickEvent();
        } catch (Throwable e) {
            BaseUtil.MSDKLogE(TAG, "MSDK init, Throwable " + e.toString());
        }
    }


    /**
     * Lightweight start-up for crash reporting only. It sets the activity, trace logging and the
     * local config, but starts no network, native, push or DID work.
     */
    public void initForCrashlytics(Activity activity){
        BaseUtil.setDefaultActivity(activity);
        MSDKTrace.getInstance().initTraceLog();
        AppConfigManager.GetLocalAppConfigForCrashlytics();
    }

    public void init(Activity activity) {
        BaseUtil.setDefaultActivity(activity);
        init();
    }

    /**
     * Pause and resume calls reach the native side one at a time, in the order they were made.
     */
    private final ExecutorService pauseTask = Executors.newSingleThreadExecutor();

    /**
     * Returns at once. The native call runs later on the single pauseTask thread. A rejected
     * submission is caught and logged.
     */
    public void onApplicationPause(final boolean paused){
        try{
            pauseTask.execute( new Runnable() {
                @Override
                public void run() {
                    nativeOnApplicationPause(paused);
                }
            });
        }catch(Throwable e){
            BaseUtil.MSDKLogE(TAG, "onApplicationPause, Throwable: " + e.toString());
        }
    }

    public void trackEvent(String eventName,String eventParams){
        // A null or empty name is rejected before reaching DataReportManager. The params string is
        // passed on unchanged and may be null.
        if (TextUtils.isEmpty(eventName)) {
            BaseUtil.MSDKLogE(TAG, "trackEvent eventName is null or empty");
            return;
        }
        try{
            DataReportManager.getInstance().trackEvent(eventName,eventParams);
        }catch (Throwable e){
            BaseUtil.MSDKLogE(TAG, "MSDKManager trackEvent error, Throwable: " + e.toString());
        }
    }

    /********************** 数据上报相关 *********************/

    public void setPreEventEnable(boolean isEnable){
        DataReportManager.getInstance().setPreEventsEnable(isEnable);
    }

    public void flushRecords(){
        try{
            BaseUtil.MSDKLogD(TAG, "DataReport flush Records");
            DataReportManager.getInstance().flushRecords();
        }catch (Throwable e){
            BaseUtil.MSDKLogE(TAG, "MSDKManager flushRecords error, Throwable: " + e.toString());
        }
    }

    /**
     * Attribution events go straight to the native side, not through DataReportManager like
     * trackEvent.
     */
    public void trackAttributionEvent(String eventName,String eventParams){
        if (TextUtils.isEmpty(eventName)) {
            BaseUtil.MSDKLogE(TAG, "trackAttributionEvent eventName is null or empty");
            return;
        }
        try{
            nativeTrackAttributionEvent(eventName,eventParams);
        }catch (Throwable e){
            BaseUtil.MSDKLogE(TAG, "MSDKManager trackAttributionEvent error, Throwable: " + e.toString());
        }
    }

    /**
     * Returns "" only when the lookup throws. Otherwise it returns whatever ShareDeviceUtils
     * stores, which callers test with TextUtils.isEmpty.
     */
    public String getDid(){
        String did = "";
        try{
            //使用本地保存的did
            did = ShareDeviceUtils.getInstance().GetDid();
        }catch (Throwable e){
            BaseUtil.MSDKLogE(TAG, "MSDKManager getDid error, Throwable: " + e.toString());
        }
        return did;
    }

    /*****************************接口调用，获取设备信息相关 **********************************/
    public String getInitAccountID() {
        return DidManager.getInstance().getInitAccountID();
    }

    public String getInitAccountToken() {
        return DidManager.getInstance().getInitAccountToken();
    }

    /**
     * Each known key defaults to "" when absent, but a key that is present with a null value
     * passes null through. For example, {"roleId":"7"} gives accountId "", roleId "7" and every
     * other field "". Unknown keys are ignored.
     */
    public void setUserInfo(HashMap<String, String> userInfo){
        if (userInfo == null || userInfo.isEmpty()){
            return;
        }
        String accountId = "";
        if(userInfo.containsKey("accountId")){
            accountId = userInfo.get("accountId");
        }

        String roleId = "";
        if(userInfo.containsKey("roleId")){
            roleId = userInfo.get("roleId");
        }

        String zoneId = "";
        if(userInfo.containsKey("zoneId")){
            zoneId = userInfo.get("zoneId");
        }

        String level = "";
        if(userInfo.containsKey("level")){
            level = userInfo.get("level");
        }

        String userCreateTime = "";
        if(userInfo.containsKey("userCreateTime")){
            userCreateTime = userInfo.get("userCreateTime");
        }

        String currentDiamond = "";
        if(userInfo.containsKey("currentDiamond")){
            currentDiamond = userInfo.get("currentDiamond");
        }

        String gameLanguage = "";
        if(userInfo.containsKey("gameLanguage")){
            gameLanguage = userInfo.get("gameLanguage");
        }

        String userCreateCountry = "";
        if(userInfo.containsKey("userCreateCountry")){
            userCreateCountry = userInfo.get("userCreateCountry");
            // The country is pushed to ShareDeviceUtils right away, even if the native call below
            // later throws.
            ShareDeviceUtils.getInstance().setUserCreateCountry(userCreateCountry);
        }

        try{
            // The native side is written first. If it throws, the Java copy is not updated, the
            // retry flag stays false, and the next call tries the purchase retry again.
            nativeSetUserDefault2(accountId, roleId,zoneId, level, userCreateTime,currentDiamond,gameLanguage,userCreateCountry);
            //保存到Java本地
            MSDKUserInfoManager.getInstance().setUserInfo2(accountId, roleId, zoneId, level, userCreateTime, currentDiamond, gameLanguage,userCreateCountry);
            //当用户信息可用时，执行一次Iap重试
            BaseUtil.MSDKLogD(TAG,"retryPurchase");
            if(!isSetUserInfo){
                retryPurchase();
                isSetUserInfo = true;
            }
        }catch (Throwable e){
            BaseUtil.MSDKLogE(TAG, "MSDKManager setUserInfo error, Throwable: " + e.toString());
        }
    }

    /**
     * Looks up the purchase manager by name so this class works without that module. A static
     * instance() is invoked (the receiver argument is ignored for static methods), then
     * retryPurchase() is called on the result. Any failure, including a missing class, is
     * swallowed silently.
     */
    private void retryPurchase(){
        try{
            Class<?> class_IAP = Class.forName("com.cynorix.msdk.iap.InAppPurchaseManager");
            //获取IAP对象
            Object iapManagerObject = null;
            Method methodIAP = class_IAP.getDeclaredMethod("instance");
            if (methodIAP != null) {
                iapManagerObject = methodIAP.invoke(class_IAP);
            }
            if (iapManagerObject != null) {
                Method methodRetryPurchase = class_IAP.getMethod("retryPurchase");
                if (methodRetryPurchase != null) {
                    methodRetryPurchase.invoke(iapManagerObject);
                }
            }
        }catch (Throwable e){

        }
    }

    public void updateClientVersion(String clientVersion){
        if (TextUtils.isEmpty(clientVersion)) {
            BaseUtil.MSDKLogE(TAG, "updateClientVersion clientVersion is null or empty");
            return;
        }
        try{
            nativeUpdateClientVersion(clientVersion);
            //保存到Java本地
            MSDKUserInfoManager.getInstance().setClientVersion(clientVersion);
        }catch (Throwable e){
            BaseUtil.MSDKLogE(TAG, "MSDKManager updateClientVersion error, Throwable: " + e.toString());
        }
    }

    /**
     * Returns "" when the native call fails or yields nothing, and reports the problem as an
     * attribution event. A native exception leaves callbackInfo empty, so two events are sent:
     * first the error, then "callback info is empty".
     */
    public String getCallbackInfo(){

        String callbackInfo = "";
        try {
            callbackInfo = nativeGetCallbackInfo();
        }catch(Throwable e){
            BaseUtil.MSDKLogE(TAG, "MSDKManager getCallbackInfo error, Throwable: " + e.toString());
            trackAttributionEvent("msdk_callback_info", "{\"msg\":\"native get callback info error\"}");
        }

        if (TextUtils.isEmpty(callbackInfo)) {
            trackAttributionEvent("msdk_callback_info", "{\"msg\":\"callback info is empty\"}");
        }

        return callbackInfo;
    }

    /**
     * Builds a flat JSON object of strings. Every value except the one under key "rank" is
     * form-encoded by URLEncoder, then "+" is turned into "%20". For example, "a b&c" becomes
     * "a%20b%26c". An entry that throws is skipped and the rest are kept. A null or empty map
     * gives "".
     */
    private String MapToJson(HashMap<String, String> map) {
        String jsonString = "";
        try {
            if (map != null && !map.isEmpty()) {
                JSONObject json = new JSONObject();
                Iterator<String> keys = map.keySet().iterator();
                while (keys.hasNext()) {
                    try {
                        String key = String.valueOf(keys.next());
                        String value = String.valueOf(map.get(key));

                        if (!key.contentEquals("rank")) {
                            String temp = URLEncoder.encode(value);
                            if (temp != null) {
                                value = temp.replace("+", "%20");
                            }
                        }

                        json.put(key, value);
                    } catch (Throwable e) {
                        BaseUtil.MSDKLogE("JsonUtil", "MapToJson, JSONString  Throwable: " + e.toString());
                    }
                }
                jsonString = json.toString();
            }
        } catch (Throwable e) {
            BaseUtil.MSDKLogE("JsonUtil", "MapToJson, Throwable: " + e.toString());
        }
        return jsonString != null ? jsonString : "";
    }


    public void updateAppConfig() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The 5-second wait lets the earlier init steps settle before the request. Any
                    // exception, including one from UpdateLocalAppConfig, is dropped.
                    Thread.sleep(5000);
                    UpdateLocalAppConfig("MSDKApp-Config.json");
                } catch (Exception e) {
                }
            }
        }).start();
    }

    /* 延时两秒，如果没有获取到数据，去进行手动获取 */
    public void lazyGetDID(){

        if(isInitDidAccount){
            if(AppConfigManager.isEnableParallelRequest()){
                DidManager.getInstance().startParallelRetry();
            }else{
                // 如果异步获取返回有did，就走did返回流程
                String did = getDid();
                // A DID already stored locally means the asynchronous fetch has answered, so the
                // Java-side DID flow is run with it.
                if (!TextUtils.isEmpty(did)){
                    DidManager.getInstance().getDidJava();
                }
            }
        }

        // This test is exactly the parallel-retry branch above, so the delayed fallback is skipped
        // only when that retry was started.
        if(AppConfigManager.isEnableParallelRequest() && isInitDidAccount){
            //并发请求已经处理
        }else{
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(2000);

                        /* 需要时才执行手动获取did */
                        if (isNeedLazyGetDid()){
                            BaseUtil.MSDKLogD(TAG, "lazyGetDID From IP");

                            BaseUtil.MSDKLogD(TAG, "isNeedLazyGetDid true");
                            DidManager.getInstance().getDidFromIP();
                        }else{
                            BaseUtil.MSDKLogD(TAG, "lazyGetDID did is " + getDid());
                        }
                    } catch (Exception e) {
                        BaseUtil.MSDKLogE(TAG, "lazyGetDID error " + e);
                    }
                }
            }).start();
        }
    }

    /* 判断是否需要手动获取did */
    public boolean isNeedLazyGetDid(){

        /* 账号初始化模式：did、accid、token任一为空，认为失败 */
        if (isInitDidAccount) {
            if(TextUtils.isEmpty(getDid()) || TextUtils.isEmpty(getInitAccountID()) || TextUtils.isEmpty(getInitAccountToken())){
                return true;
            }
            return false;
        }

        /* 其他渠道，只要判断did */
        if (TextUtils.isEmpty(getDid())){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Posts the store ID, region ID, stored config version and file name to /config/v1/download.
     * On a usable response it saves the raw body under the file name and the parsed version under
     * the name plus "_version", then applies the config immediately. The saved version is what the
     * next request sends.
     */
    public void UpdateLocalAppConfig(String configFileName) {

        XLogger.d("update_config","start request");

        BaseUtil.MSDKLogD(TAG,  "通过本地版本号去请求获取更新配置文件："+configFileName);
        MSDKTrace.getInstance().startTrace("MSDKGetConfig");

        // For example, "MSDKApp-Config.json" stores its version under
        // "MSDKApp-Config.json_version".
        String VERSION_CONFIG = configFileName + "_version";
        String domain = (String) AppConfigManager.getAppConfig("domain");
        Map map = new HashMap();
        // The casts need the config to hold Integer values. A missing value fails on unboxing with
        // NullPointerException and a different type throws ClassCastException, leaving this method
        // before any request. Under updateAppConfig that exception is swallowed.
        int storeId = (int) AppConfigManager.getAppConfig("store_id");
        int regionId = (int) AppConfigManager.getAppConfig("region_id");
        String version = AppConfigManager.getAppStringValue(VERSION_CONFIG);

        BaseUtil.MSDKLogD(TAG, "UpdateLocalAppConfig version:" + version);

        map.put("store_id", storeId);
        map.put("region_id", regionId);
        map.put("config_version", version);
        map.put("config_name", configFileName);

        NetworkManager.getInstance().requestPost(map, domain, "/config/v1/download", false, new Callback() {

            @Override
            public void onSuccess(int code, String msg, String data, String reqId, int costMs, String traceParent) {

                XLogger.d("update_config","success", traceParent);

                MSDKTrace.getInstance().endTrace("MSDKGetConfig", true);
                BaseUtil.MSDKLogD(TAG, "data="+data);
                // A body must be at least 11 characters to count. The raw body is saved before
                // parsing, so a body without a "version" field still replaces the stored config,
                // keeps the old version and is reported as failed.
                if (code == 0 && !TextUtils.isEmpty(data) && data.length() > 10) {
                    AppConfigManager.setAppStringValue(configFileName, data);
                    //解析version并保存
                    try{
                        JSONObject dataJson = new JSONObject(data);
                        String version = dataJson.getString("version");

                        if(!TextUtils.isEmpty(version)){
                            AppConfigManager.setAppStringValue(VERSION_CONFIG,version);
                        }
                        trackEventUpdateConfig(true,reqId,msg);
                    }catch (Exception e){
                        BaseUtil.MSDKLogD(TAG, "UpdateLocalAppConfig version error:" + e.toString());
                        trackEventUpdateConfig(false,reqId,e.toString());
                    }

                    // Runs even when version parsing failed, because the new body has already been
                    // saved.
                    AppConfigManager.configActionImmediately();
                }else{
                    // A non-zero code or too-short data is still reported with result code 1 and
                    // an empty message, and nothing is saved or applied.
                    trackEventUpdateConfig(true,reqId,msg);
                }
            }

            @Override
            public void onFailed(int code, String msg, String reqId, String traceParent) {
                trackEventUpdateConfig(false,reqId,msg);
                MSDKTrace.getInstance().endTrace("MSDKGetConfig", false);

                XLogger.e("update_config","failed"
                        + ":msg:" + msg + " reqId:" +
                        reqId
                        ,traceParent
                );
            }
        });

    }

    ///配置网络
    public void initNetwork() {

        // Uses the three-argument init when the payment key is present, the two-argument one when
        // only it is missing, and no init when the app name or key is empty. Setting the DID and
        // initIPDomain run in every case.
        try {
            String appName = (String) AppConfigManager.getAppConfig("app_name");
            String msdkKey = (String) AppConfigManager.getAppConfig("msdk_key");
            String paymentSignKey = (String) AppConfigManager.getAppConfig("payment_sign_key");
            String did = getDid();
            if (!TextUtils.isEmpty(appName) && !TextUtils.isEmpty(msdkKey) && !TextUtils.isEmpty(paymentSignKey)) {
                NetworkManager.getInstance().init(appName, msdkKey, paymentSignKey);
            } else if (!TextUtils.isEmpty(appName) && !TextUtils.isEmpty(msdkKey)) {
                NetworkManager.getInstance().init(appName, msdkKey);
            }
            if (!TextUtils.isEmpty(did)) {
                NetworkManager.getInstance().setDid(did);
            }

            BaseUtil.MSDKLogD(TAG, "MSDKManager initNetwork()");

            NetworkManager.getInstance().initIPDomain();
        } catch (Exception e) {
            BaseUtil.MSDKLogE(TAG,  "MSDKManager initNetwork error：" + e.toString());
        }
    }

    /**
     * Reports the config outcome as a tracked event. For example, (false, "r1", "timeout") gives
     * {"config_result_code":0,"config_result_message":"timeout reqID=r1"}. Success always carries
     * code 1 and an empty message, and any failure while building the event is dropped.
     */
    private void trackEventUpdateConfig(boolean isSuccess,String reqId,String msg ){
        try {
            String RESULT_CODE = "config_result_code";
            String RESULT_MESSAGE = "config_result_message";

            JSONObject jo = new JSONObject();
            jo.put(RESULT_CODE, isSuccess ? 1 : 0);
            jo.put(RESULT_MESSAGE, isSuccess ? "" : msg+" reqID="+reqId);

            trackEvent("__get_configuration_event__", jo.toString());
        } catch (Exception e) {

        }
    }

    private void startHeartService() {
        // The interval is read from the static config field at call time, so it reflects whatever
        // config was loaded before init reached this step.
        int intervalMS = AppConfigManager.config_heartbeat_interval;
        HeartbeatManager.getInstance().startHeartbeat(intervalMS);
    }

    private void initXLog() {
        XLogger.getInstance().initXLog();
    }

    public static final String MSDK_MODULE_ACCOUNT = "MSDK_MOUDLE_ACCOUNT";
    /**
     * These strings reach the receiver inside the module-init JSON. Within this class, only the
     * data-report one is posted.
     */
    public static final String MSDK_MODULE_DATA_REPORT = "MSDK_MOUDLE_DATA_REPORT";
    public static final String MSDK_MODULE_DATA_GPM = "MSDK_MOUDLE_DATA_GPM";
    public static final String MSDK_MODULE_DATA_AIHELP = "MSDK_MOUDLE_DATA_AIHELP";

    private static final String TAG = "MSDKManager_Android";
    /**
     * Buffer for one push click that arrived before init finished. A later click overwrites an
     * earlier one, and checkPushClickEvent clears all three fields.
     */
    private String push_event_desc = "";
    private String task_id = "";
    private String custom_extend = "";
    private boolean isInited = false;
    /**
     * Receiver object name and method names passed to UnityBridge.UnitySendMessage. The receiving
     * side matches on these exact strings.
     */
    private static final String MSDK_UNITY_GB_MANAGER = "MSDKManager";
    private static final String MSDK_UNITY_METHOD_MODULE_INIT = "OnCallbackModuleInit";
    private static final String MSDK_UNITY_METHOD_PUSH_CLICK = "OnCallbackPushModule";
    private static final String MSDK_UNITY_METHOD_GET_DID_ACCOUNT = "OnCallbackInitDidAccount";
    private static final String MSDK_UNITY_METHOD_PARALLEL_DID_ACCOUNT = "OnCallbackRequestDidAccount";
    private static final String MSDK_UNITY_METHOD_PING_RESULT = "CallBackPingResult";


    /**
     * In-memory copy of the last saved click JSON, mirrored in AppConfigManager under
     * LAST_PUSH_ITEM_CLICKED. loadPushItemClicked consumes both.
     */
    private String lastPushItem = "";
    /**
     * Bound to the libraries loaded in the constructor. Calling any of these after a failed load
     * throws UnsatisfiedLinkError.
     */
    private static native void nativeInit();
    private static native void nativeOnApplicationPause(boolean paused);
    private static native void nativeTracKEvent(String eventName,String eventParams);
    private static native void nativeTrackAttributionEvent(String eventName,String eventParams);
    private static native void nativeUpdateClientVersion(String clientVersion);
    private static native void nativeSetUserDefault(String accountId, String roleId,String zoneId, String level, String userCreateTime,String currentDiamond,String gameLanguage);
    // 带国家字段 userCreateCountry
    private static native void nativeSetUserDefault2(String accountId, String roleId,String zoneId, String level, String userCreateTime,String currentDiamond,String gameLanguage,String userCreateCountry);
    private static native String nativeGetCallbackInfo();
    private static native String nativeGetDid();

    public static String LAST_PUSH_ITEM_CLICKED = "last_push_item_clicked";

    /*********************************************推送**************************************************/
    private static Object pushManagerObject = null;

    /**
     * Gets the push manager through its static getInstance, or falls back to the no-argument
     * constructor if that returns null, then calls init(). A missing push module or any reflection
     * failure is swallowed silently.
     */
    public static void initPushManager(){
        try {
            Class<?> class_PushManager = Class.forName("com.cynorix.msdk.push.MSDKPushManager");
            if(pushManagerObject==null){
                Method method_PushGetInstance = class_PushManager.getDeclaredMethod("getInstance");//反射获取单例方法
                if (method_PushGetInstance != null) {
                    pushManagerObject = method_PushGetInstance.invoke(class_PushManager);
                }
                if(pushManagerObject==null){
                    pushManagerObject = class_PushManager.newInstance();
                }
            }
            if(pushManagerObject != null){
                Method methodSetPushInit = class_PushManager.getMethod("init");
                if(methodSetPushInit != null){
                    methodSetPushInit.invoke(pushManagerObject);
                }
            }

        } catch (Throwable e) { }


    }

    /**
     * A click is handled only when the extras carry msdk_task_id. A missing diy-params or
     * custom-extend value becomes "". Once isInited is true, the click is tracked and posted to
     * the game at once. Before that, it is buffered for checkPushClickEvent and saved so
     * loadPushItemClicked can return it. JSON errors are swallowed.
     */
    public void PerformIntent(Bundle extras) {
        if (extras != null) {
            try {
                String taskID = extras.getString( "msdk_task_id");
                String diyParams = extras.getString( "msdk_diy_params");
                String customExtend = extras.getString( "msdk_custom_extend");
                if(TextUtils.isEmpty(diyParams)){
                    diyParams = "";
                }if(TextUtils.isEmpty(customExtend)){
                    customExtend = "";
                }
                BaseUtil.MSDKLogD(TAG, "taskID" + taskID + " diyParams=" + diyParams+" customExtend="+customExtend);
                if (!TextUtils.isEmpty(taskID)){
                    String eventDesc = "";
                    BaseUtil.MSDKLogD(TAG, "PerformIntent msdk_task_id=" + taskID);

                    JSONObject eventJson = new JSONObject();
                    eventJson.put("msdk_task_id", taskID);
                    eventJson.put("msdk_diy_params", diyParams);
                    eventJson.put("msdk_custom_extend", customExtend);
                    eventDesc = eventJson.toString();

                    BaseUtil.MSDKLogD(TAG, "eventDesc=" + eventDesc);
                    if(isInited){
                        BaseUtil.MSDKLogD(TAG, "isInited check: true");
                        pushClickEvent(eventDesc);
                        postPushItemClick(taskID, customExtend);
                    }else {
                        BaseUtil.MSDKLogD(TAG, "isInited check: false");
                        push_event_desc = eventDesc;
                        task_id = taskID;
                        custom_extend = customExtend;
                        savePushItemClicked(taskID, customExtend);
                    }
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Sends the buffered click as a tracked event and saves it again. It does not post to the
     * game, which gets the click only through loadPushItemClicked. The fields are then nulled, and
     * since TextUtils.isEmpty treats null as empty, a second call does nothing.
     */
    private void checkPushClickEvent() {
        if (!TextUtils.isEmpty(push_event_desc)) {
            BaseUtil.MSDKLogD(TAG, "checkPushClickEvent true");
            getInstance().trackEvent("__push_click__", push_event_desc);
            savePushItemClicked(task_id, custom_extend);
            push_event_desc = null;
            task_id = null;
            custom_extend = null;
        } else {
            BaseUtil.MSDKLogD(TAG, "checkPushClickEvent false");
        }
    }

    private void pushClickEvent(final String eventDesc) {
        BaseUtil.MSDKLogD(TAG, "pushClickEvent eventDesc=" + eventDesc);
        getInstance().trackEvent("__push_click__", eventDesc);
    }

    /*********************************************Help**************************************/
    private static Object aiHelpManagerObject = null;

    /**
     * After a 3-second delay, initializes the help module only if a help config and a default
     * activity both exist. Otherwise it returns without logging. The module is found by
     * reflection, and its init takes the activity, app key, domain and app ID in that order.
     */
    private static void initAIHelp(){
        BaseUtil.MSDKLogD(TAG, "InitAIHelp" );
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    //延时3秒
                    Thread.sleep(3000);

                    AIHelpConfig aiHelpConfig = AppConfigManager.getAiHelpConfig();
                    Activity activity = BaseUtil.getDefaultActivity();
                    if(aiHelpConfig == null){
                        return;
                    }
                    if(activity != null){
                        try {
                            Class<?> class_ElvaManager = Class.forName("com.cynorix.msdk.elva.MSDKElvaManager");
                            if(aiHelpManagerObject==null){
                                Method method_ElvaGetInstance = class_ElvaManager.getDeclaredMethod("getInstance");//反射获取单例方法
                                if (method_ElvaGetInstance != null) {
                                    aiHelpManagerObject = method_ElvaGetInstance.invoke(class_ElvaManager);
                                }
                                if(aiHelpManagerObject==null){
                                    aiHelpManagerObject = class_ElvaManager.newInstance();
                                }
                            }
                            if(aiHelpManagerObject != null){
                                Method methodElvaInit = class_ElvaManager.getMethod("init",Activity.class,String.class,String.class,String.class);
                                if(methodElvaInit != null){
                                    // The activity is fetched again here rather than using the
                                    // checked local, so it is the default activity at the moment
                                    // of the call.
                                    methodElvaInit.invoke(aiHelpManagerObject,BaseUtil.getDefaultActivity(),aiHelpConfig.getAIHelpAppKey(),aiHelpConfig.getAIHelpAppDomain(),aiHelpConfig.getAIHelpAppID());
                                }
                            }

                        } catch (Throwable e) { e.printStackTrace();}
                    }
                } catch (Exception e) { }
            }
        }).start();
    }

    /*********************************Unity 回调*****************************************************/
    public void postModuleInitResult(String moduleId , boolean isSuccess){
        ModuleInitResult initResult = new ModuleInitResult(moduleId,isSuccess);
        String jsonString = initResult.toJson();
        UnityBridge.UnitySendMessage(MSDK_UNITY_GB_MANAGER,MSDK_UNITY_METHOD_MODULE_INIT,jsonString);
    }

    /**
     * A click with an empty task ID is dropped without posting.
     */
    public void postPushItemClick(String taskId, String customExtend){
        if(TextUtils.isEmpty(taskId)){
            return;
        }
        PushItemResult pushItemResult = new PushItemResult(taskId, customExtend);
        PushResult pushResult = new PushResult("CallbackClickPushItem",pushItemResult);
        String jsonString = pushResult.toJson();
        BaseUtil.MSDKLogD("postPushItemClick:", jsonString);
        UnityBridge.UnitySendMessage(MSDK_UNITY_GB_MANAGER, MSDK_UNITY_METHOD_PUSH_CLICK, jsonString);
    }

    public void setMSDKLogEnable(boolean isShowLog) {
        BaseUtil.setShowLog(isShowLog);
    }

    /**
     * Overwrites any earlier saved click, both in memory and in the config store.
     */
    public void savePushItemClicked(String taskID, String customExtend) {
        lastPushItem = new PushItemResult(taskID, customExtend).toJson();
        BaseUtil.MSDKLogE(TAG, "savePushItemClicked:lastPushItem:" + lastPushItem);
        AppConfigManager.setAppStringValue(LAST_PUSH_ITEM_CLICKED, lastPushItem);
    }

    /**
     * Consume-once read. It prefers the in-memory copy and falls back to the stored one, clearing
     * what it returns, so a second call gives "". Example: after savePushItemClicked("t1", ""),
     * the first call returns that JSON and the next returns "".
     */
    public String loadPushItemClicked() {
        BaseUtil.MSDKLogE(TAG, "loadPushItemClicked():" + lastPushItem);
        try {
            if (!TextUtils.isEmpty(lastPushItem)) {
                String toPushItem = lastPushItem;
                lastPushItem = "";
                AppConfigManager.setAppStringValue(LAST_PUSH_ITEM_CLICKED, "");

                return toPushItem;
            } else {
                // This local shadows the field. It is read from the store when the in-memory copy
                // is empty, for example when the field was never set in this process.
                final String lastPushItem = AppConfigManager.getAppStringValue(LAST_PUSH_ITEM_CLICKED);
                if (!TextUtils.isEmpty(lastPushItem)) {
                    AppConfigManager.setAppStringValue(LAST_PUSH_ITEM_CLICKED, "");
                    return lastPushItem;
                }
            }

        } catch (Exception e) {

        }

        return "";
    }

    /**
     * Dropped when the DID is empty. Otherwise the JSON is sent to the init-account callback.
     */
    public void postInitDidAccount(String did, String accountID, String token){
        if(TextUtils.isEmpty(did)){
            return;
        }
        InitAccountResult initResult = new InitAccountResult(did, accountID, token);
        String jsonString = initResult.toJson();
        BaseUtil.MSDKLogD("postInitDidAccount:", jsonString);
        UnityBridge.UnitySendMessage(MSDK_UNITY_GB_MANAGER, MSDK_UNITY_METHOD_GET_DID_ACCOUNT, jsonString);
    }

    /**
     * Unlike postInitDidAccount, this sends even with empty values, and it targets the
     * parallel-request callback.
     */
    public void postDidAccount(String did,String accountID,String token){
        MSDKDidAccount initResult = new MSDKDidAccount(did, accountID, token);
        String jsonString = initResult.toJson();
        BaseUtil.MSDKLogD("postDidAccount:", jsonString);
        UnityBridge.UnitySendMessage(MSDK_UNITY_GB_MANAGER, MSDK_UNITY_METHOD_PARALLEL_DID_ACCOUNT, jsonString);
    }

    /*********************************循环检测*****************************************************/

    public void networkCheck(String[] localHosts,int scheduledDuration,String appName,NetworkCheckManager.NetworkCheckCallback callback){
        NetworkCheckManager.getInstance().checkNetworkStatus(localHosts,scheduledDuration,appName,callback);
    }

    /**
     * Same check, but each result string is forwarded to the game's ping-result callback instead
     * of a caller-supplied callback.
     */
    public void networkCheck(String[] localHosts,int scheduledDuration,String appName){
        networkCheck(localHosts, scheduledDuration, appName,
                result -> UnityBridge.UnitySendMessage(MSDK_UNITY_GB_MANAGER,MSDK_UNITY_METHOD_PING_RESULT,result));
    }

}
