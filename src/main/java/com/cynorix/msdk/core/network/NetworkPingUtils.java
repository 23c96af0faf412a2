/*
 * Static helpers for network probing. msdkPing fires the same two SDK pings as
 * NetworkCheckManager, one to the configured domain and one to a direct IP with a Host header. The
 * outcome is only written to the debug log and XLogger, and nothing is returned.
 * checkNetworkStatus here only checks caller URLs with Patterns.WEB_URL and logs each verdict,
 * without sending requests.
 */
package com.cynorix.msdk.core.network;

import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import com.cynorix.msdk.core.config.AppConfigManager;
import com.cynorix.msdk.core.util.BaseUtil;
import com.cynorix.msdk.core.xlog.CustomLog;
import com.cynorix.msdk.core.xlog.XLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * 网络质量检测工具类
 */
public class NetworkPingUtils {
    private static final String TAG = "NetworkPingUtils";
    /**
     * A separate copy from NetworkCheckManager's field. It is filled on the first msdkPing that
     * finds it empty.
     */
    private static String API_DOMAIN = "";
    private static final String API_PING = "/ping";

    public static void msdkPing() {
        try {
            if (TextUtils.isEmpty(API_DOMAIN)) {
                API_DOMAIN = String.valueOf(AppConfigManager.getAppConfig("domain"));
            }
            XLogger.d(new CustomLog(CustomLog.CL_PING, "start ping"));
            // Fire and forget: both callbacks only log. msdkPing does not wait for either request.
            NetworkManager.getInstance().requestGet(new HashMap<>(), API_DOMAIN, API_PING, new Callback() {
                @Override
                public void onSuccess(int code, String msg, String data, String reqId, int costMs, String traceParent) {
                    BaseUtil.MSDKLogD(TAG, "ping success");
                    XLogger.d(new CustomLog(CustomLog.CL_PING, "ping success"));
                }

                @Override
                public void onFailed(int code, String msg, String reqId, String traceParent) {
                    BaseUtil.MSDKLogD(TAG, "ping failed");
                    XLogger.d(new CustomLog(CustomLog.CL_PING, "ping failed"));
                }
            });

            // Ping IP
            IPHost ipHost = NetworkManager.getInstance().getIPHostForDomain();
            // The IP host comes from NetworkManager's loaded list. The Host header names the real
            // host while the connection goes to the IP over plain http.
            Map<String, String> headers = new HashMap<>();
            headers.put("Host", ipHost.host);

            XLogger.d(new CustomLog(CustomLog.CL_PING, "start ping ip"));
            NetworkManager.getInstance().requestGetForPing("http://", (ipHost.ip + API_PING), headers, new Callback() {
                @Override
                public void onSuccess(int code, String msg, String data, String reqId, int costMs, String traceParent) {
                    BaseUtil.MSDKLogD(TAG, "onSuccess: ping ip");
                    XLogger.d(new CustomLog(CustomLog.CL_PING, "ping ip success"));
                }

                @Override
                public void onFailed(int code, String msg, String reqId, String traceParent) {
                    BaseUtil.MSDKLogD(TAG, "onFailed: ping ip");
                    XLogger.d(new CustomLog(CustomLog.CL_PING, "ping ip failed"));
                }
            });
        } catch (Throwable e) {
            // Any Throwable thrown while starting either ping is logged to both logs and not
            // passed on to the caller.
            Log.i(TAG, "msdkPing: " + e.getMessage());
            XLogger.d(new CustomLog(CustomLog.CL_PING, "ping error" + e.getMessage()));
        }
    }

    /**
     * 网络检测
     * @param urls 自定义URL
     * @param timeOut 超时时间
     * @param customInfo 自定义参数
     */
    public static void checkNetworkStatus(String[] urls, int timeOut, String customInfo) {
        //校验 url 地址并输出日志
        if (urls != null && urls.length > 0) {
            // Only logs whether each URL matches Patterns.WEB_URL. Null and empty entries are
            // reported as not matching.
            for (String url : urls) {
                if (TextUtils.isEmpty(url) || !Patterns.WEB_URL.matcher(url).matches()) {
                    Log.i(TAG, "checkNetworkStatus: not matches:" + url);
                } else {
                    Log.i(TAG, "checkNetworkStatus: matches:" + url);

                }
            }
        }
    }

}
