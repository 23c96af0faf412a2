/*
 * Runs an on-demand network diagnosis and hands back a JSON summary. checkNetworkStatus queues one
 * background job on the pool that init creates. That job probes every valid caller URL, the SDK
 * domain's /ping and one direct-IP /ping. It waits on a latch until all of them report, then
 * builds the result. The callback gets the JSON, and when a callback is given the same data is
 * sent through DataReportManager. parseRes turns each raw ping response into one entry of the
 * shared result arrays.
 */
package com.cynorix.msdk.core.network;

import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import com.cynorix.msdk.core.config.AppConfigManager;
import com.cynorix.msdk.core.datareport.DataReportManager;
import com.cynorix.msdk.core.platform.ShareDeviceUtils;
import com.cynorix.msdk.core.util.BaseUtil;
import com.cynorix.msdk.core.xlog.CustomLog;
import com.cynorix.msdk.core.xlog.XLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 网络检测管理类
 */
public class NetworkCheckManager {
    private static final String TAG = "NetworkCheckManager";

    public static NetworkCheckManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Created by init. init must run before checkNetworkStatus, which submits all of its work to
     * this pool.
     */
    private ExecutorService pingTask;
    /**
     * Static and shared by all callers. It is filled from the app config key "domain" on the first
     * init that finds it empty, and later init calls keep the value.
     */
    private static String API_DOMAIN = "";
    private static final String API_PING = "/ping";

    private NetworkCheckManager() {
    }

    /**
     * 初始化
     */
    public void init() {
        if (TextUtils.isEmpty(API_DOMAIN)) {
            API_DOMAIN = String.valueOf(AppConfigManager.getAppConfig("domain"));
        }
        // Each init call replaces the pool with a new cached pool. A cached pool starts threads on
        // demand, so a check that is blocked in await does not hold up a later check.
        pingTask = Executors.newCachedThreadPool();
    }

    /**
     * 网络检测
     *
     * @param urls       自定义URL
     * @param timeOut    超时时间
     * @param customInfo 自定义参数
     * @param callback   结果回调
     */
    public void checkNetworkStatus(String[] urls, int timeOut, String customInfo, NetworkCheckCallback callback) {
        // The caller returns at once. The result arrives later through the callback on a pool
        // thread.
        pingTask.execute(() -> {
            // With null or empty urls nothing happens: no SDK pings, no callback and no report.
            if (urls == null || urls.length <= 0) {
                return;
            }

            // The full traceparent string is used as "trace_id" in both the callback result and
            // the report, not only its trace-id field.
            String traceId = NetworkManager.generateTraceParent();
            JSONObject resultJson = new JSONObject();

            // There is one count per caller URL plus two for the domain and IP pings. For example,
            // 3 URLs give a count of 5. Invalid URLs count down at once below, so the total can
            // still reach zero.
            final CountDownLatch countDownLatch = new CountDownLatch(urls.length + 2);
            final JSONArray resultCustom = new JSONArray();
            final JSONArray resultSDK = new JSONArray();

            for (final String url : urls) {
                if (TextUtils.isEmpty(url) || !Patterns.WEB_URL.matcher(url).matches()) {
                    Log.i(TAG, "checkNetworkStatus:not matches: " + url);
                    // 非法 url 不发起请求，直接计数
                    countDownLatch.countDown();
                    continue;
                }
                Log.i(TAG, "checkNetworkStatus: matches: " + url);

                // The caller's URL is the base and the path is empty, so the URL is requested as
                // given, with the caller's timeOut.
                NetworkManager.getInstance().requestGetPing(url, "", timeOut, new Callback() {
                    @Override
                    public void onSuccess(int code, String msg, String data, String reqId, int costMs, String traceParent) {
                        Log.i(TAG, "onSuccess: " + data);
                        parseRes(resultCustom, url, data);
                        countDownLatch.countDown();
                    }

                    @Override
                    public void onFailed(int code, String msg, String reqId, String traceParent) {
                        Log.i(TAG, "onFailed: " + msg);
                        parseRes(resultCustom, url, "");
                        countDownLatch.countDown();
                    }
                });
            }

            // The SDK domain ping uses empty params and the default app headers. Both outcomes add
            // an entry to resultSDK keyed by domain plus "/ping".
            NetworkManager.getInstance().requestGet(new HashMap<>(), API_DOMAIN, API_PING, new Callback() {
                @Override
                public void onSuccess(int code, String msg, String data, String reqId, int costMs, String traceParent) {
                    BaseUtil.MSDKLogD(TAG, "ping success" + data);
                    XLogger.d(new CustomLog(CustomLog.CL_PING, "ping success"));
                    parseRes(resultSDK, API_DOMAIN + API_PING, data);
                    countDownLatch.countDown();
                }

                @Override
                public void onFailed(int code, String msg, String reqId, String traceParent) {
                    BaseUtil.MSDKLogD(TAG, "ping failed");
                    XLogger.d(new CustomLog(CustomLog.CL_PING, "ping failed"));
                    parseRes(resultSDK, API_DOMAIN + API_PING, "");
                    countDownLatch.countDown();
                }
            });

            // The IP is picked by NetworkManager from its loaded IP list. The Host header carries
            // the real host name while the connection goes straight to the IP.
            IPHost ipHost = NetworkManager.getInstance().getIPHostForDomain();
            Map<String, String> headers = new HashMap<>();
            headers.put("Host", ipHost.host);

            XLogger.d(new CustomLog(CustomLog.CL_PING, "start ping ip"));
            NetworkManager.getInstance().requestGetForPing("http://", (ipHost.ip + API_PING), headers, new Callback() {
                @Override
                public void onSuccess(int code, String msg, String data, String reqId, int costMs, String traceParent) {
                    BaseUtil.MSDKLogD(TAG, "onSuccess: ping ip");
                    XLogger.d(new CustomLog(CustomLog.CL_PING, "ping ip success"));
                    parseRes(resultSDK, "http://" + ipHost.ip + API_PING, data);
                    countDownLatch.countDown();
                }

                @Override
                public void onFailed(int code, String msg, String reqId, String traceParent) {
                    BaseUtil.MSDKLogD(TAG, "onFailed: ping ip");
                    XLogger.d(new CustomLog(CustomLog.CL_PING, "ping ip failed"));
                    parseRes(resultSDK, "http://" + ipHost.ip + API_PING, "");
                    countDownLatch.countDown();
                }
            });
            Log.i(TAG, "checkNetworkStatus: countdown");

            // await has no timeout, so this worker waits until every URL and both SDK pings have
            // counted down. If it is interrupted, it goes straight on to build the result from
            // whatever entries are present.
            try {
                // 阻塞等待所有请求完成
                countDownLatch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            Log.i(TAG, "checkNetworkStatus: res: " + resultCustom.toString());

            try {
                resultJson.put("did", NetworkManager.getInstance().getDid());
                resultJson.put("trace_id", traceId);
                // result_code is always 1 here. The outcome of each target is in its entry, where
                // cost_total is -1 for a failed request.
                resultJson.put("result_code", 1);
                resultJson.put("result_sdk", resultSDK);
                resultJson.put("result_custom", resultCustom);
                resultJson.put("network_type", ShareDeviceUtils.getInstance().GetNetworkType());
                // 结果回调
                if (null != callback) {
                    callback.onFinished(resultJson.toString());
                    // 自动上报
                    JSONObject extraData = new JSONObject();
                    extraData.put("trace_id", traceId);
                    extraData.put("result_sdk", resultSDK);
                    extraData.put("result_custom", resultCustom);
                    extraData.put("time_out", timeOut);
                    extraData.put("custom_info", customInfo);
                    DataReportManager.getInstance().trackEvent("__network_analytics__", extraData.toString());
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Appends one {url, cost_total, target_ret} object to result. An empty response means the
     * request failed and is recorded with cost_total -1 and an empty target_ret. Otherwise the
     * response must be JSON such as {"cost_total":"35","target_ret":{...}}, which yields an entry
     * with cost_total "35" and that target_ret object.
     */
    private void parseRes(JSONArray result, String url, String response) {
        if (result == null) {
            return;
        }
        try {
            JSONObject object = new JSONObject();
            if (TextUtils.isEmpty(response)) {
                object.put("url", url);
                object.put("cost_total", -1);
                object.put("target_ret", "");
            } else {
                JSONObject resultJson = new JSONObject(response);
                // If cost_total or target_ret is missing or the body is not JSON, the exception is
                // swallowed and no entry is added. The result arrays can therefore hold fewer
                // entries than requests made.
                String costTotal = resultJson.getString("cost_total");
                JSONObject targetRet = resultJson.getJSONObject("target_ret");
                object.put("url", url);
                object.put("cost_total", costTotal);
                object.put("target_ret", targetRet);
            }
            result.put(object);
        } catch (Throwable e) {
        }
    }


    /**
     * 结果监听接口
     */
    public interface NetworkCheckCallback {
        /**
         * 检测结果
         * @param res 1.did  2.trace_id  3.result_code:状态码  4.result_sdk:SDK检测结果  5.result_custom:自定义URL检测结果  6.network_type:网络类型
         */
        void onFinished(String res);
    }

    /**
     * Holder idiom: the instance is created on the first getInstance call, when the class is
     * loaded.
     */
    private static class SingletonHolder {
        private static NetworkCheckManager INSTANCE = new NetworkCheckManager();
    }

}
