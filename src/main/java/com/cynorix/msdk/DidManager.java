/*
 * Gets a device id (did) from the server, either alone or with an account id and id token, and
 * hands the results to NetworkManager, ShareDeviceUtils, native code and SharedPreferences. Each
 * fetch posts device facts from generatePostParam or generatePostParamAndAccount, either to the
 * configured API domain or to an IP from the domain-IP config. The callbacks then parse did,
 * account_id, id_token and epoch from the JSON reply. A separate race, begun by
 * startParallelRetry, runs rounds on a main-looper Handler, and each round walks the configured
 * targets on its own thread. The race ends when checkParallelResult sees all three values, when
 * the round cap is passed, or when a 15 second deadline fires. init sets the domain, the round
 * handler and the stored did and epoch before any fetch.
 */
package com.cynorix.msdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.cynorix.msdk.core.config.AppConfigManager;
import com.cynorix.msdk.core.config.ParallelTarget;
import com.cynorix.msdk.core.network.Callback;
import com.cynorix.msdk.core.network.IPHost;
import com.cynorix.msdk.core.network.NetworkManager;
import com.cynorix.msdk.core.platform.ShareDeviceUtils;
import com.cynorix.msdk.core.trace.MSDKTrace;
import com.cynorix.msdk.core.util.BaseUtil;
import com.cynorix.msdk.core.xlog.CustomLog;
import com.cynorix.msdk.core.xlog.XLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A process-wide singleton whose instance fields are shared by main-looper handlers, race threads
 * and network callbacks. Only the creation and clearing of mHandler are guarded by the instance
 * lock.
 */
public class DidManager {

    private static final String TAG = "DidManager";
    //SP SETTING
    public static final String MSDK_DID_DEVICE_INFO = "msdk_did_device_info";
    /**
     * Key under which setDidDeviceInfo stores the concatenated device ids, read back by
     * getDidDeviceInfo.
     */
    public static final String SP_KEY_DID_DEVICE_INFO = "__Did_Device_Info__";
    /**
     * Key of the server epoch written by setDidEpoch and read by getDidEpoch, in the same
     * preferences file.
     */
    public static final String SP_KEY_DID_EPOCH = "__Did_EPOCH__";
    /**
     * Event name passed to trackAttributionEvent, with the error message, when a plain did request
     * or an upload fails.
     */
    public static final String MSDK_CURL_ERROR = "msdk_curl_error";
    /**
     * Opened lazily by whichever of the four preference methods runs first, and reused by the
     * rest.
     */
    private SharedPreferences preferences;

    //API URL
    private static final String API_GET_DID = "/api/v1/getDid";
    /**
     * Returns did together with account_id, id_token and epoch; used by the account paths and by
     * the race.
     */
    private static final String API_GET_DID_ACCOUNT = "/api/v1/get-did-and-aid";
    /**
     * Upload endpoint; its reply is expected to carry a did as well.
     */
    private static final String API_UPLOAD_DID = "/api/v1/upDeviceInfo";

    /**
     * Static and empty until init reads the domain config. getDidNormal and getDidAccount reload
     * it while it is empty, but uploadDid uses it as it stands.
     */
    private static String API_DOMAIN = "";

    /**
     * Filled only from account replies, so after a plain getDid it stays empty and
     * checkParallelResult cannot succeed.
     */
    private String initAccountID = "";
    private String initAccountToken = "";
    /**
     * Set from each did reply, plain or account, and then passed to setDidEpoch.
     */
    private String initAccountEpoch = "";
    //Request Lock
    private long LAST_GET_DID = 0;  //获取DID时间戳

    /**
     * Drives the race rounds: every message starts another startParallelRequestInit. It is set to
     * null by clearHandler once a result is held.
     */
    private Handler mHandler;

    /**
     * Rounds started since the last reset; it is raised before being compared with
     * parallelTaskCountMax.
     */
    public int parallelTaskCount = 0; // 获取DID竞速task的次数
    /**
     * Starts at 3 and is recomputed from the heartbeat every round, never above 3. It is not reset
     * between races.
     */
    public int parallelTaskCountMax = 3; // 获取DID竞速最大task的次数
    /**
     * Static. It is set true when a round is scheduled and false by completeParallelRetry or at
     * the round cap; while true, a second startParallelRetry returns at once.
     */
    public static boolean isParallelingDidAccount = false; // 是否正在竞速登录
    /**
     * Renewed for each race and sent as login_traceparent with every race request, so all rounds
     * of one race share it.
     */
    public String UUID_LOGIN_TRACE = ""; //每次登录生成的唯一trace_parent;
    public static ArrayList<ParallelTarget> parallelTargets; //竞速的URL
    /**
     * Created for each race by startParallelRetry and nulled by completeParallelRetry. The race
     * callbacks read null as race over and drop their reply.
     */
    private Handler mRetryHandler;

    private DidManager() {
    }

    /**
     * Holder idiom: the class loader builds INSTANCE once, on the first getInstance call.
     */
    private static class DidSingletonHolder {
        private static DidManager INSTANCE = new DidManager();
    }

    public static DidManager getInstance() {
        return DidSingletonHolder.INSTANCE;
    }


    /**
     * Call before the fetch methods, so the first requests already carry the saved did and epoch
     * and the domain is known.
     */
    public void init() {
        initHandler();
        API_DOMAIN = String.valueOf(AppConfigManager.getAppConfig("domain"));
        initParams();
    }

    private void initParams() {
        ShareDeviceUtils.getInstance().GetGoogleAdId();
        ShareDeviceUtils.getInstance().GetGoogleAsId();
        // Copies the epoch persisted by setDidEpoch into ShareDeviceUtils, where
        // generatePostParamAndAccount reads it back as epoch.
        ShareDeviceUtils.getInstance().setDidEpoch(this.getDidEpoch());
        // Seeds NetworkManager with the did saved earlier through ShareDeviceUtils;
        // generatePostParamAndAccount sends it as did.
        NetworkManager.getInstance().setDid(ShareDeviceUtils.getInstance().GetDid());
    }

    //region 竞速处理
    //初始化竞速登录
    public void initParallelRequest() {
        // Resets only the counter and the trace. It schedules no round and leaves
        // isParallelingDidAccount as it is.
        parallelTaskCount = 0;
        UUID_LOGIN_TRACE = NetworkManager.generateTraceParent();
    }

    /**
     * 开始『DID&AccountID的http请求』重试流程
     */
    public void startParallelRetry() {
        //如果已经拿到了有效的DidAccount不用执行竞速
        if (checkParallelResult()) {
            // Values already held end the race at once, and they are still posted to MSDKManager
            // through completeParallelRetry.
            completeParallelRetry(MSDKManager.getInstance().getDid(), getInitAccountID(), getInitAccountToken());
            return;
        }
        //如果之前已经发起竞速任务,直接return,不在重复发起,以第一次竞速为最终结果
        if (isParallelingDidAccount) {
            BaseUtil.MSDKLogD(TAG, "DidAccount竞速循环任务正在进行中!");
            return;
        }

        BaseUtil.MSDKLogD(TAG, "DidAccount竞速循环任务Retry开启!");
        // Each race counts rounds from zero and gets a fresh trace shared by all of its requests.
        parallelTaskCount = 0;
        UUID_LOGIN_TRACE = NetworkManager.generateTraceParent();
        // The retry handler must exist before the first round starts, because race callbacks drop
        // every reply while it is null.
        initHandlerRetry();
        startParallelRequestInit();
        if (mRetryHandler != null) {
            // Hard deadline: after 15000 ms the retry handler closes the race with whatever did,
            // account id and token are held, even empty ones.
            mRetryHandler.sendEmptyMessageDelayed(0, 15000);
        }

    }
    //endregion

    /**
     * 获取Did-Api
     */
    public void getDid() {
        long now = System.currentTimeMillis();
        // Throttle against bursts. If a call is accepted at 10000 ms, a call at 13000 ms is
        // rejected, and a call at 15000 ms passes because 5000 is not below 5000. LAST_GET_DID
        // starts at 0, so the first call always passes.
        if (now - LAST_GET_DID < 5000L) {
            BaseUtil.MSDKLogD(TAG, "local rejected");
            //请求被拒绝
            return;
        }
        // Only accepted calls move the window, so rejected calls never extend it.
        LAST_GET_DID = now;
        // Always takes the plain endpoint, whatever isInitDidAccount says.
        getDidNormal();
    }

    /**
     * Picks the account endpoint or the plain one by MSDKManager's isInitDidAccount flag, without
     * the throttle that getDid applies.
     */
    public void getDidJava(){
        if (MSDKManager.getInstance().isInitDidAccount) {
            getDidAccount();
        } else {
            getDidNormal();
        }
    }

    /**
     * Makes the same choice as getDidJava, but the request goes to an IP from the domain-IP config
     * instead of the API domain.
     */
    public void getDidFromIP() {
        if (MSDKManager.getInstance().isInitDidAccount) {
            getDidAccountFromIP();
        } else {
            getDidFromIPNormal();
        }
    }

    /**
     * 获取Did方法
     */

    public void getDidNormal() {
        BaseUtil.MSDKLogD(TAG, "start request getDidNormal");
        // The MSDKGetDID trace started here is ended as a success or failure in the success
        // callback.
        MSDKTrace.getInstance().startTrace("MSDKGetDID");
        // Reloads the domain for callers that run before init. If the config still gives an empty
        // domain, it returns without a request and without notifying native code.
        if(TextUtils.isEmpty(API_DOMAIN)) {
            XLogger.w(new CustomLog(CustomLog.CL_GET_DID_ERR, "API domain is empty"));
            try{
                API_DOMAIN = String.valueOf(AppConfigManager.getAppConfig("domain"));
                BaseUtil.MSDKLogD(TAG, "API_DOMAIN: " + API_DOMAIN);
                if(TextUtils.isEmpty(API_DOMAIN)) {
                    return;
                }
            }catch (Exception e) {
                BaseUtil.MSDKLogD(TAG, "API_DOMAIN Exception: " + e);
            }

            if(!TextUtils.isEmpty(API_DOMAIN)) {
                XLogger.w(new CustomLog(CustomLog.CL_GET_DID_ERR, "API domain is reloaded"));
            }
        }
        // 获取DID接口
        NetworkManager.getInstance().requestPost(generatePostParam(), API_DOMAIN, API_GET_DID, false, new Callback() {
            @Override
            public void onSuccess(int code, String msg, String data, String reqId, int costMs, String traceParent) {
                BaseUtil.MSDKLogD(TAG, "onSuccess: " + msg + data);
                try {
                    // 获取did
                    JSONObject json = new JSONObject(data);
                    // getString throws when did is absent. The catch then still notifies native
                    // code and ends the trace as failed.
                    String did = json.getString("did");
                    // optString yields an empty string when epoch is absent, and setDidEpoch then
                    // keeps the stored epoch.
                    DidManager.this.initAccountEpoch = json.optString("epoch");
                    // An empty did skips storage and the native notice, yet the trace still ends
                    // as a success.
                    if (!TextUtils.isEmpty(did)) {
                        NetworkManager.getInstance().setDid(did);
                        // saveLocalDid passes the did to native code and ShareDeviceUtils before
                        // nativeOnGetDid signals that the fetch is done.
                        DidManager.this.saveLocalDid(did);
                        DidManager.this.nativeOnGetDid();
                        DidManager.this.setDidEpoch(DidManager.this.initAccountEpoch);
                    }
                    MSDKTrace.getInstance().endTrace("MSDKGetDID", true);
                    XLogger.d("get_did", "success:" + did, traceParent);
                } catch (Throwable e) {
                    XLogger.e(new CustomLog(CustomLog.CL_GET_DID_ERR, "failed:" + e), traceParent);
                    DidManager.this.nativeOnGetDid();
                    MSDKTrace.getInstance().endTrace("MSDKGetDID", false);
                }
            }

            @Override
            public void onFailed(int code, String msg, String reqId, String traceParent) {
                BaseUtil.MSDKLogD(TAG, "onFailed: " + msg);
                // Native code is notified on failure as well, so each finished request reaches it
                // except a success with an empty did.
                DidManager.this.nativeOnGetDid();
                MSDKManager.getInstance().trackAttributionEvent(MSDK_CURL_ERROR, msg);
                XLogger.e(new CustomLog(CustomLog.CL_GET_DID_ERR, "failed:" + msg), traceParent);
            }
        });
    }


    //region 获取DID Domain方式
    /**
     * 获取从ipDomain 获取 Did方法
     */
    public void getDidFromIPNormal() {
        //如果ipDomain为空不处理
        if (!AppConfigManager.getDomainIPConfig().isValid()) {
            // Without a valid domain-IP config, it returns without a request and without notifying
            // native code.
            XLogger.d("get_did", "ipDomain read failed!");
            return;
        }
        BaseUtil.MSDKLogD(TAG, "getDidFromIPNormal start");
        XLogger.d("get_did", "start request getDid from ip");

        // The request goes to the bare IP, using the scheme of the API domain, while ipHost.host
        // is passed separately to requestPostForIP as the host name.
        IPHost ipHost = NetworkManager.getInstance().getIPHostForDomain();
        //拼接http请求地址
        String ipUrl = ipScheme() + ipHost.ip;
        BaseUtil.MSDKLogD(TAG, "start request getDid from ip:" + ipHost.toString());
        // 获取DID接口
        NetworkManager.getInstance().requestPostForIP(generatePostParam(), ipUrl, API_GET_DID, ipHost.host, false, new Callback() {
            @Override
            public void onSuccess(int code, String msg, String data, String reqId, int costMs, String traceParent) {
                BaseUtil.MSDKLogD(TAG, "onSuccess: requestPostForIP " + msg + data);
                try {
                    // 获取did
                    JSONObject json = new JSONObject(data);
                    String did = json.getString("did");
                    DidManager.this.initAccountEpoch = json.optString("epoch");
                    if (!TextUtils.isEmpty(did)) {
                        NetworkManager.getInstance().setDid(did);
                        DidManager.this.saveLocalDid(did);
                        DidManager.this.nativeOnGetDid();
                        DidManager.this.setDidEpoch(DidManager.this.initAccountEpoch);

                    }
                    MSDKTrace.getInstance().endTrace("MSDKGetDID", true);
                    XLogger.d("get_did", "success from ipDomain:" + did, traceParent);
                } catch (Throwable e) {
                    XLogger.e(new CustomLog(CustomLog.CL_GET_DID_ERR, "failed from ipDomain:" + e), traceParent);
                    DidManager.this.nativeOnGetDid();
                    MSDKTrace.getInstance().endTrace("MSDKGetDID", false);
                }
            }

            @Override
            public void onFailed(int code, String msg, String reqId, String traceParent) {
                BaseUtil.MSDKLogD(TAG, "onFailed: " + msg);
                // Unlike getDidNormal, no attribution event is tracked on failure here.
                DidManager.this.nativeOnGetDid();
                XLogger.e(new CustomLog(CustomLog.CL_GET_DID_ERR, "failed:" + msg), traceParent);
            }
        });
    }
    //endregion

    //region 获取DidAccount方式
    public void getDidAccount() {
        BaseUtil.MSDKLogD(TAG, "start request getDidAndAccount");
        // Reloads the domain the same way as getDidNormal; an empty result returns without a
        // request.
        if(TextUtils.isEmpty(API_DOMAIN)) {
            XLogger.w(new CustomLog(CustomLog.CL_GET_DID_ERR, "API domain is empty"));
            try{
                API_DOMAIN = String.valueOf(AppConfigManager.getAppConfig("domain"));
                BaseUtil.MSDKLogD(TAG, "API_DOMAIN: " + API_DOMAIN);
                if(TextUtils.isEmpty(API_DOMAIN)) {
                    return;
                }
            }catch (Exception e) {
                BaseUtil.MSDKLogD(TAG, "API_DOMAIN Exception: " + e);
            }

            if(!TextUtils.isEmpty(API_DOMAIN)) {
                XLogger.w(new CustomLog(CustomLog.CL_GET_DID_ERR, "API domain is reloaded"));
            }
        }

        // 获取DID+Account接口
        NetworkManager.getInstance().requestPost(generatePostParamAndAccount(), API_DOMAIN, API_GET_DID_ACCOUNT, false, new Callback() {
            @Override
            public void onSuccess(int code, String msg, String data, String reqId, int costMs, String traceParent) {
                BaseUtil.MSDKLogD(TAG, "onSuccess: " + msg + data);
                try {
                    // 获取did
                    JSONObject json = new JSONObject(data);
                    // Strict parsing: all four keys must be present. A missing key throws after
                    // the earlier fields are assigned, so a reply without id_token leaves the new
                    // initAccountID next to the old token.
                    String did = json.getString("did");
                    DidManager.this.initAccountID = json.getString("account_id");
                    DidManager.this.initAccountToken = json.getString("id_token");
                    // Unlike the plain path, getString makes a missing epoch a parse failure here.
                    DidManager.this.initAccountEpoch = json.getString("epoch");
                    // Posted before the empty-did check, so MSDKManager gets the values even when
                    // did is empty.
                    MSDKManager.getInstance().postInitDidAccount(did, DidManager.this.initAccountID, DidManager.this.initAccountToken);


                    if (!TextUtils.isEmpty(did)) {
                        NetworkManager.getInstance().setDid(did);
                        DidManager.this.saveLocalDid(did);
                        DidManager.this.nativeOnGetDid();
                        DidManager.this.setDidEpoch(DidManager.this.initAccountEpoch);
                    }
                    MSDKTrace.getInstance().endTrace("MSDKGetDID", true);
                    XLogger.d("get_did", "success:" + did, traceParent);
                } catch (Throwable e) {
                    // Only logs the error; a parse failure here sends no native notice, unlike
                    // getDidNormal.
                    XLogger.e(new CustomLog(CustomLog.CL_GET_DID_ERR, "failed:" + e), traceParent);
                }
            }

            @Override
            public void onFailed(int code, String msg, String reqId, String traceParent) {
                BaseUtil.MSDKLogD(TAG, "onFailed: " + msg);
                DidManager.this.nativeOnGetDid();
                MSDKManager.getInstance().trackAttributionEvent(MSDK_CURL_ERROR, msg);
                XLogger.e(new CustomLog(CustomLog.CL_GET_DID_ERR, "failed:" + msg), traceParent);
            }
        });
    }

    /**
     * Same flow as getDidFromIPNormal, but against the account endpoint, with the strict four-key
     * parsing of getDidAccount.
     */
    public void getDidAccountFromIP() {
        //如果ipDomain为空不处理
        if (!AppConfigManager.getDomainIPConfig().isValid()) {
            XLogger.d("get_did", "ipDomain read failed!");
            return;
        }
        BaseUtil.MSDKLogD(TAG, "getDidAccountFromIP start");
        XLogger.d("get_did", "start request getDid from ip");
        IPHost ipHost = NetworkManager.getInstance().getIPHostForDomain();
        //拼接http请求地址
        String ipUrl = ipScheme() + ipHost.ip;
        BaseUtil.MSDKLogD(TAG, "start request getDid from ip:" + ipHost.toString());
        // 获取DID接口
        NetworkManager.getInstance().requestPostForIP(generatePostParamAndAccount(), ipUrl, API_GET_DID_ACCOUNT, ipHost.host, false, new Callback() {
            @Override
            public void onSuccess(int code, String msg, String data, String reqId, int costMs, String traceParent) {
                BaseUtil.MSDKLogD(TAG, "onSuccess: requestPostForIP " + msg + data);
                try {
                    // 获取did
                    JSONObject json = new JSONObject(data);
                    String did = json.getString("did");
                    DidManager.this.initAccountID = json.getString("account_id");
                    DidManager.this.initAccountToken = json.getString("id_token");
                    DidManager.this.initAccountEpoch = json.getString("epoch");
                    // MSDKManager receives the parsed values before the did is stored, as in
                    // getDidAccount.
                    MSDKManager.getInstance().postInitDidAccount(did, DidManager.this.initAccountID, DidManager.this.initAccountToken);
                    if (!TextUtils.isEmpty(did)) {
                        NetworkManager.getInstance().setDid(did);
                        DidManager.this.saveLocalDid(did);
                        DidManager.this.nativeOnGetDid();
                        DidManager.this.setDidEpoch(DidManager.this.initAccountEpoch);
                    }
                    MSDKTrace.getInstance().endTrace("MSDKGetDID", true);
                    XLogger.d("get_did", "success from ipDomain:" + did, traceParent);
                } catch (Throwable e) {
                    // As in getDidAccount, a parse failure is only logged, with no native notice.
                    XLogger.e(new CustomLog(CustomLog.CL_GET_DID_ERR, "failed from ipDomain:" + e), traceParent);
                }
            }

            @Override
            public void onFailed(int code, String msg, String reqId, String traceParent) {
                BaseUtil.MSDKLogD(TAG, "onFailed: " + msg);
                DidManager.this.nativeOnGetDid();
                XLogger.e(new CustomLog(CustomLog.CL_GET_DID_ERR, "failed:" + msg), traceParent);
            }
        });
    }

    //endregion


    /**
     * 上传DID信息给服务器
     */
    public void uploadDid() {
        // Sends the same nine device fields as a plain did request, using API_DOMAIN without
        // reloading it.
        XLogger.d("upload_did", "start request upload did");
        MSDKTrace.getInstance().startTrace("MSDKUpdateDID");
        NetworkManager.getInstance().requestPost(generatePostParam(), API_DOMAIN, API_UPLOAD_DID, false, new Callback() {
            @Override
            public void onSuccess(int code, String msg, String data, String reqId, int costMs, String traceParent) {
                BaseUtil.MSDKLogD(TAG, "onSuccess: uploadDid" + data);
                try {
                    //获取did
                    JSONObject json = new JSONObject(data);
                    // A did in the reply updates NetworkManager and snapshots the current device
                    // ids. It is not passed to saveLocalDid or to native code.
                    String did = json.getString("did");
                    if (!TextUtils.isEmpty(did)) {
                        NetworkManager.getInstance().setDid(did);
                        DidManager.this.setDidDeviceInfo();
                    }
                    MSDKTrace.getInstance().endTrace("MSDKUpdateDID", true);
                    XLogger.d("upload_did", "success:" + did, traceParent);
                } catch (Throwable e) {
                    XLogger.e("upload_did", "failed:" + e);
                    MSDKTrace.getInstance().endTrace("MSDKUpdateDID", false);
                }
            }

            @Override
            public void onFailed(int code, String msg, String reqId, String traceParent) {
                BaseUtil.MSDKLogD(TAG, "onFailed: " + msg);
                // A failure is tracked as an attribution event and ends the MSDKUpdateDID trace as
                // failed.
                MSDKManager.getInstance().trackAttributionEvent(MSDK_CURL_ERROR, msg);
                MSDKTrace.getInstance().endTrace("MSDKUpdateDID", false);
                XLogger.e("upload_did", "failed:meg:" + msg + " reqId:" + reqId, traceParent);
            }
        });
    }

    //sp Save Local Device Message
    private void setDidDeviceInfo() {
        // Every failure, such as a missing context, is swallowed, so the stored snapshot simply
        // stays as it was.
        try {
            Context context = BaseUtil.getContext();
            if (preferences == null) {
                preferences = context.getSharedPreferences(MSDK_DID_DEVICE_INFO, Context.MODE_PRIVATE);
            }
            // The four ids are concatenated in this order with no separator.
            String encoderInfo = ShareDeviceUtils.getInstance().GetGoogleAdId() + ShareDeviceUtils.getInstance().GetGoogleAsId() +
                    ShareDeviceUtils.getInstance().GetDrmId() + ShareDeviceUtils.getInstance().GetAndroidId();
            BaseUtil.MSDKLogD(TAG, encoderInfo);
            // apply writes to disk in the background, but a read through the same
            // SharedPreferences object sees the new value at once.
            preferences.edit().putString(SP_KEY_DID_DEVICE_INFO, encoderInfo).apply();
        } catch (Throwable e) {

        }
    }

    /**
     * Returns the stored snapshot, or an empty string when none is stored or any step throws.
     */
    public String getDidDeviceInfo() {
        try {
            Context context = BaseUtil.getContext();
            if (preferences == null) {
                preferences = context.getSharedPreferences(MSDK_DID_DEVICE_INFO, Context.MODE_PRIVATE);
            }
            return preferences.getString(SP_KEY_DID_DEVICE_INFO, "");
        } catch (Throwable e) {

        }
        return "";
    }

    //save LocalEpoch
    private void setDidEpoch(String epoch) {
        try {
            // Empty epochs are ignored, so a reply without an epoch keeps the last stored one.
            if (TextUtils.isEmpty(epoch)) return;
            Context context = BaseUtil.getContext();
            if (preferences == null) {
                preferences = context.getSharedPreferences(MSDK_DID_DEVICE_INFO, Context.MODE_PRIVATE);
            }
            // Written both to preferences, for the next start through initParams, and to
            // ShareDeviceUtils, for requests in this run.
            preferences.edit().putString(SP_KEY_DID_EPOCH, epoch).apply();
            ShareDeviceUtils.getInstance().setDidEpoch(epoch);
            BaseUtil.MSDKLogD(TAG, "setDidEpoch:" + epoch);
        } catch (Throwable e) {
        }
    }

    //get LocalEpoch
    public String getDidEpoch() {
        // Returns an empty string when nothing was stored or reading fails; initParams forwards
        // the result to ShareDeviceUtils.
        try {
            Context context = BaseUtil.getContext();
            if (preferences == null) {
                preferences = context.getSharedPreferences(MSDK_DID_DEVICE_INFO, Context.MODE_PRIVATE);
            }
            String epoch = preferences.getString(SP_KEY_DID_EPOCH, "");
            BaseUtil.MSDKLogD(TAG, "getDidEpoch:" + epoch);
            return epoch;
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * 设置请求的参数
     *
     * @return 参数
     */
    private Map<String, Object> generatePostParam() {
        // The nine device fields sent by the plain did request and by the upload.
        Map<String, Object> obj = new HashMap<>();
        obj.put("system_language", ShareDeviceUtils.getInstance().GetSystemLanguage());
        obj.put("system_disk", ShareDeviceUtils.getInstance().GetSystemDisk());
        obj.put("system_memory", ShareDeviceUtils.getInstance().GetSystemMemory());
        obj.put("screen_height", ShareDeviceUtils.getInstance().GetScreenHeight());
        obj.put("screen_width", ShareDeviceUtils.getInstance().GetScreenWidth());
        obj.put("cpu_type", ShareDeviceUtils.getInstance().GetCpuType());
        obj.put("cpu_cores", ShareDeviceUtils.getInstance().GetCpuCores());
        obj.put("firebase_instance_id", ShareDeviceUtils.getInstance().GetFirebaseId());
        obj.put("drm_id", ShareDeviceUtils.getInstance().GetDrmId());
        return obj;
    }

    //获取Did And Account 时上传参数
    private Map<String, Object> generatePostParamAndAccount() {
        // The same nine fields plus app_id, region_id and store_id from config, the did currently
        // in NetworkManager and the epoch held by ShareDeviceUtils.
        Map<String, Object> obj = new HashMap<>();
        obj.put("system_language", ShareDeviceUtils.getInstance().GetSystemLanguage());
        obj.put("system_disk", ShareDeviceUtils.getInstance().GetSystemDisk());
        obj.put("system_memory", ShareDeviceUtils.getInstance().GetSystemMemory());
        obj.put("screen_height", ShareDeviceUtils.getInstance().GetScreenHeight());
        obj.put("screen_width", ShareDeviceUtils.getInstance().GetScreenWidth());
        obj.put("cpu_type", ShareDeviceUtils.getInstance().GetCpuType());
        obj.put("cpu_cores", ShareDeviceUtils.getInstance().GetCpuCores());
        obj.put("firebase_instance_id", ShareDeviceUtils.getInstance().GetFirebaseId());
        obj.put("drm_id", ShareDeviceUtils.getInstance().GetDrmId());
        obj.put("app_id", AppConfigManager.getAppConfig("app_id"));
        obj.put("region_id", AppConfigManager.getAppConfig("region_id"));
        obj.put("store_id", AppConfigManager.getAppConfig("store_id"));
        obj.put("did", NetworkManager.getInstance().getDid());
        obj.put("epoch", ShareDeviceUtils.getInstance().getDidEpoch());
        return obj;
    }

    /**
     * Race variant: it adds login_traceparent, so the server sees which race a request belongs to.
     */
    private Map<String, Object> generatePostParamAndAccount(String uuid) {
        Map<String, Object> obj = new HashMap<>();
        obj.put("system_language", ShareDeviceUtils.getInstance().GetSystemLanguage());
        obj.put("system_disk", ShareDeviceUtils.getInstance().GetSystemDisk());
        obj.put("system_memory", ShareDeviceUtils.getInstance().GetSystemMemory());
        obj.put("screen_height", ShareDeviceUtils.getInstance().GetScreenHeight());
        obj.put("screen_width", ShareDeviceUtils.getInstance().GetScreenWidth());
        obj.put("cpu_type", ShareDeviceUtils.getInstance().GetCpuType());
        obj.put("cpu_cores", ShareDeviceUtils.getInstance().GetCpuCores());
        obj.put("firebase_instance_id", ShareDeviceUtils.getInstance().GetFirebaseId());
        obj.put("drm_id", ShareDeviceUtils.getInstance().GetDrmId());
        obj.put("app_id", AppConfigManager.getAppConfig("app_id"));
        obj.put("region_id", AppConfigManager.getAppConfig("region_id"));
        obj.put("store_id", AppConfigManager.getAppConfig("store_id"));
        obj.put("did", NetworkManager.getInstance().getDid());
        obj.put("epoch", ShareDeviceUtils.getInstance().getDidEpoch());
        obj.put("login_traceparent", uuid);
        return obj;
    }


    public String getInitAccountID() {
        // Logs the account id itself on every read, and checkParallelResult reads it on each
        // check.
        Log.d("MSDKManager", "initAccountID:" + initAccountID);
        return initAccountID;
    }

    public String getInitAccountToken() {
        // Logs only whether a token is held, not the token.
        Log.d("MSDKManager", "initAccountToken set:" + !TextUtils.isEmpty(initAccountToken));
        return initAccountToken;
    }

    //sp Save Local Did Message
    public void saveLocalDid(String did) {
        // An empty did is only logged; nothing is stored and nothing reaches native code.
        if (!TextUtils.isEmpty(did)) {
            // Native code gets the did before ShareDeviceUtils saves it.
            nativeOnGetDidCallback(did);
            ShareDeviceUtils.getInstance().SaveDid(did);
        } else {
            Log.e(TAG, "saveLocalDid error: did is empty");
        }
    }

    //竞速
    public void startParallelRequestInit() {
        // Each round first checks for a result. When one is held, that check also clears mHandler,
        // so no further round is scheduled.
        if (!checkParallelResult()) {
            parallelTaskCount++;
            // The counter rises before the check against the cap computed in the previous round.
            // With the cap at 3, rounds 1 to 3 run and the fourth call stops.
            if (parallelTaskCount > parallelTaskCountMax) {
                BaseUtil.MSDKLogD(TAG, "已达到最大竞速任务次数：" + parallelTaskCountMax);
                // The cap clears only the flag, and no new round is scheduled. The retry handler
                // still closes the race at its 15 second deadline.
                isParallelingDidAccount = false;
                return;
            }
            BaseUtil.MSDKLogD(TAG, "开启竞速任务 第 " + parallelTaskCount + " 次");
        } else {
            return; // a target has answered: no further round
        }

        //拿到每次任务的时间间隔时间
        int parallelHeartBeatTime = AppConfigManager.getParallelRequestConfig().getParallelHeartBeatTime();
        try {
            // The number of heartbeats that fit into 15 s, plus one, capped at 3. A 5000 ms
            // heartbeat gives 15000/5000+1 = 4, cut to 3; 10000 ms gives 2; 20000 ms gives 1. A
            // heartbeat of 0 throws ArithmeticException, and the cap falls back to 3.
            parallelTaskCountMax = 15 * 1000 / parallelHeartBeatTime + 1;
            if (parallelTaskCountMax > 3) {
                parallelTaskCountMax = 3;
            }
        } catch (Exception e) {
            parallelTaskCountMax = 3;
        }
        BaseUtil.MSDKLogD(TAG, "计算最大竞速次数:" + parallelTaskCountMax);
        // 启动handler
        synchronized (this) { // a worker's checkParallelResult may clear the handler meanwhile
            // mHandler is null after a result was seen or after completeParallelRetry, so it is
            // rebuilt for the new round.
            if (mHandler == null) {
                initHandler();
            }
            isParallelingDidAccount = true;
            // The next round is scheduled before this round's requests start, so rounds follow
            // each heartbeat however long the requests take.
            mHandler.sendEmptyMessageDelayed(0, parallelHeartBeatTime);
        }
        BaseUtil.MSDKLogD(TAG, "startParallelRequestInit 竞速登录任务开启：" + UUID_LOGIN_TRACE);
        // The pause in ms between two targets within one round.
        final int timeout = AppConfigManager.getParallelRequestConfig().getParallelIntervalTime();
        // Re-read every round and stored in the shared static field, so a config change applies
        // from the next round.
        parallelTargets = AppConfigManager.getParallelRequestConfig().getParallelTargets();
        BaseUtil.MSDKLogD(TAG, "parallelTargets size = " + parallelTargets.size() + " IntervalTime = " + timeout);
        // Each round walks the targets on its own thread. With a heartbeat shorter than a walk, a
        // new round can start while an earlier thread is still walking.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The size is read once from the shared static list at the start of the walk.
                    int size = parallelTargets.size();
                    //遍历URL轮询请求
                    for (int i = 0; i < size; i++) {
                        getDidAccountByParallel(parallelTargets.get(i), UUID_LOGIN_TRACE);
                        // Checked after each target, so the walk stops as soon as all three values
                        // are held. Without a result, the thread also sleeps after the last
                        // target.
                        if (checkParallelResult()) {
                            BaseUtil.MSDKLogD(TAG, "竞速成功，线程提前结束");
                            return;
                        } else {
                            // 每个URL休息timeout停留一段时间
                            BaseUtil.MSDKLogD(TAG, "Parallel Request 等待毫秒: " + timeout);
                            Thread.sleep(timeout);
                        }
                    }
                    BaseUtil.MSDKLogD(TAG, "竞速结束，线程正常结束");
                } catch (Exception e) {
                    // An interrupt during sleep, or any other exception, ends only this round's
                    // walk; mHandler still schedules the later rounds.
                    BaseUtil.MSDKLogD(TAG, "Parallel Request e: " + e.toString());
                }

            }
        }).start();
    }

    /**
     * Success needs did, account id and token all non-empty. The did is read from MSDKManager, not
     * from this class.
     */
    public boolean checkParallelResult() {
        //did、AccountID、AccountToken均不为空时竞速成功
        if (!TextUtils.isEmpty(MSDKManager.getInstance().getDid()) && !TextUtils.isEmpty(getInitAccountID())
                && !TextUtils.isEmpty(getInitAccountToken())) {
            BaseUtil.MSDKLogD(TAG, "checkParallelResult is true,登录成功，结束竞速任务!");
            // Clears only the round handler; the retry handler and its deadline stay until
            // completeParallelRetry runs.
            clearHandler();
            return true;
        }
        return false;
    }

    public void getDidAccountByParallel(ParallelTarget target, String uuid) {
        // A target reached after a result is held is skipped without a request.
        if (checkParallelResult()) {
            return;
        }
        BaseUtil.MSDKLogD(TAG, " 竞速:getDidAccountByParallel" + target.toString() + ",login_traceparent:" + uuid);

        // Null and IPv6 targets send nothing; only domain and IPv4 targets make a request.
        if (target == null || target.isIPV6()) {

        } else if (target.isDomain()) { //Domain
            //region Domain
            String paralletUrl = target.getRandomIP();
            // For a domain target, the value from getRandomIP is passed as the request domain,
            // with the race trace as login_traceparent.
            NetworkManager.getInstance().requestPost(generatePostParamAndAccount(uuid), paralletUrl, API_GET_DID_ACCOUNT, false, new Callback() {
                @Override
                public void onSuccess(int code, String msg, String data, String reqId, int costMs, String traceParent) {
                    BaseUtil.MSDKLogD(TAG, "onSuccess: " + msg + data);
                    try {
                        if (mRetryHandler == null) {
                            return; // the race has ended: an earlier answer was posted
                        }
                        // 获取did
                        JSONObject json = new JSONObject(data);
                        // A reply missing any of the four keys throws before
                        // completeParallelRetry, so the race keeps running.
                        String did = json.getString("did");
                        DidManager.this.initAccountID = json.getString("account_id");
                        DidManager.this.initAccountToken = json.getString("id_token");
                        DidManager.this.initAccountEpoch = json.getString("epoch");
                        // MSDKManager first gets the init result, then completeParallelRetry
                        // clears both handlers and posts the final result. Clearing the retry
                        // handler makes later replies return at the null check above.
                        MSDKManager.getInstance().postInitDidAccount(did, DidManager.this.initAccountID, DidManager.this.initAccountToken);
                        //竞速登录结束
                        completeParallelRetry(did, DidManager.this.initAccountID, DidManager.this.initAccountToken);


                        // The did is stored only after the race has been closed.
                        if (!TextUtils.isEmpty(did)) {
                            NetworkManager.getInstance().setDid(did);
                            DidManager.this.saveLocalDid(did);
                            DidManager.this.nativeOnGetDid();
                            DidManager.this.setDidEpoch(DidManager.this.initAccountEpoch);
                        }
                        XLogger.d("get_did", "success:did=" + did + " aid=" + DidManager.this.initAccountID, traceParent);
                    } catch (Throwable e) {
                        XLogger.e(new CustomLog(CustomLog.CL_GET_DID_ERR, "failed:" + e), traceParent);
                    }
                }

                @Override
                public void onFailed(int code, String msg, String reqId, String traceParent) {
                    BaseUtil.MSDKLogD(TAG, "onFailed: " + msg);
                    // A failed target notifies native code but does not stop the race; the next
                    // target or round asks again.
                    DidManager.this.nativeOnGetDid();
                    XLogger.e(new CustomLog(CustomLog.CL_GET_DID_ERR, "failed:" + msg), traceParent);
                }
            });
            //endregion
        } else if (target.isIPV4()) {
            //region IPV4-Ip

            String ipUrl = ipScheme() + target.getRandomIP();
            // IPv4 targets are reached at the scheme plus a random IP, with paralletHost sent as
            // the host name through requestPostForIP.
            String paralletHost = target.paralletHost;

            // 获取DID接口
            NetworkManager.getInstance().requestPostForIP(generatePostParamAndAccount(uuid), ipUrl, API_GET_DID_ACCOUNT, paralletHost, false, new Callback() {
                @Override
                public void onSuccess(int code, String msg, String data, String reqId, int costMs, String traceParent) {
                    BaseUtil.MSDKLogD(TAG, "onSuccess: requestPostForIP " + msg + data);
                    try {
                        if (mRetryHandler == null) {
                            return; // the race has ended: an earlier answer was posted
                        }
                        // 获取did
                        JSONObject json = new JSONObject(data);
                        String did = json.getString("did");
                        DidManager.this.initAccountID = json.getString("account_id");
                        DidManager.this.initAccountToken = json.getString("id_token");
                        DidManager.this.initAccountEpoch = json.getString("epoch");
                        MSDKManager.getInstance().postInitDidAccount(did, DidManager.this.initAccountID, DidManager.this.initAccountToken);
                        //竞速登录结束
                        completeParallelRetry(did, DidManager.this.initAccountID, DidManager.this.initAccountToken);
                        if (!TextUtils.isEmpty(did)) {
                            NetworkManager.getInstance().setDid(did);
                            DidManager.this.saveLocalDid(did);
                            DidManager.this.nativeOnGetDid();
                            DidManager.this.setDidEpoch(DidManager.this.initAccountEpoch);
                        }
                        // Of the two race branches, only the IPv4 one ends the MSDKGetDID trace.
                        MSDKTrace.getInstance().endTrace("MSDKGetDID", true);
                        XLogger.d("get_did", "success from ipDomain:" + did, traceParent);
                    } catch (Throwable e) {
                        XLogger.e(new CustomLog(CustomLog.CL_GET_DID_ERR, "failed from ipDomain:" + e), traceParent);
                    }
                }

                @Override
                public void onFailed(int code, String msg, String reqId, String traceParent) {
                    BaseUtil.MSDKLogD(TAG, "onFailed: " + msg);
                    DidManager.this.nativeOnGetDid();
                    XLogger.e(new CustomLog(CustomLog.CL_GET_DID_ERR, "failed:" + msg), traceParent);
                }
            });
            //endregion
        }
    }

    /**
     * An address stands in for the API domain, so it is asked over the domain's scheme: https,
     * unless the domain itself is plain http.
     */
    private static String ipScheme() {
        return String.valueOf(AppConfigManager.getAppConfig("domain")).startsWith("http://") ? "http://" : "https://";
    }

    //region 竞速Handler
    public void initHandler() {
        // Bound to the main looper: every message, whatever its content, starts another round. The
        // round logic runs on the main thread, and its requests run on a worker thread.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                startParallelRequestInit();
            }
        };
    }

    public void initHandlerRetry() {
        // Its only message is the 15 second deadline; handling it closes the race with the current
        // values, which may be empty.
        mRetryHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                completeParallelRetry(MSDKManager.getInstance().getDid(), getInitAccountID(), getInitAccountToken());
            }
        };
    }

    public void clearHandlerRetry() {
        if (mRetryHandler != null) {
            // Drops the pending deadline. The null reference then tells race callbacks to ignore
            // late replies.
            mRetryHandler.removeCallbacksAndMessages(null);
            mRetryHandler = null;
        }
    }


    /**
     * Synchronized with the handler creation in startParallelRequestInit, so a round cannot
     * schedule on a handler that another thread clears at the same moment.
     */
    public synchronized void clearHandler() {
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
    }
    //endregion

    //竞速结束
    public void completeParallelRetry(String did, String accountID, String accountToken) {
        // The flag is cleared first, so a new startParallelRetry is allowed again. Both handlers
        // are cleared next, so no round or deadline fires after the post. It is reached from the
        // early check in startParallelRetry, from the deadline, and from successful race replies.
        isParallelingDidAccount = false;
        clearHandlerRetry();
        clearHandler();
        MSDKManager.getInstance().postDidAccount(did, accountID, accountToken);
        BaseUtil.MSDKLogD(TAG, "竞速任务结束~！");
    }

    //预留开关
    public static boolean isSupportDidAndAccount() {
        // Fixed to true; no config is consulted.
        return true;
    }

    //预留开关
    public static boolean isSupportDidAccountParallel() {
        // Fixed to true; no config is consulted.
        return true;
    }

    //call Native
    private native void nativeOnGetDid();   //回调getDid方法

    private native void nativeOnUploadDidCallback(String did); //回调UploadDid方法

    /**
     * Receives each non-empty did passed to saveLocalDid.
     */
    private native void nativeOnGetDidCallback(String did); //保存本地DID

}
