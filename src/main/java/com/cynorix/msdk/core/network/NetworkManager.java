/*
 * Singleton that holds the request identity (app name, encryption key, signature key, did) and
 * wraps HttpClientUtils. Each request method builds a GET, POST or report request with shared
 * headers and a fresh traceparent, then passes the caller's Callback to execute. It also keeps a
 * list of IP and host pairs, loaded by initIPDomain from domain config or app config.
 * getIPHostForDomain picks one of them for direct-IP pings. init or the setters should run before
 * requests so that headers and keys are filled.
 */
package com.cynorix.msdk.core.network;

import android.text.TextUtils;

import com.cynorix.msdk.core.config.AppConfigManager;
import com.cynorix.msdk.core.util.BaseUtil;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 管理请求端的数据及操作
 * 单例模式
 */
public class NetworkManager {
    private static final String TAG = "NetworkManager";
    private String appName;
    private String encryptKey;
    private String signatureKey;
    /**
     * Stays null until setDid gets a non-empty value. getDid turns null into "".
     */
    private String did;

    /**
     * Null or empty input is ignored, so once a did is set it cannot be cleared through this
     * method.
     */
    public void setDid(String did) {
        if (TextUtils.isEmpty(did)) {
            return;
        }
        this.did = did;
    }

    public String getDid() {
        return did == null ? "" : did;
    }

    public static NetworkManager getInstance() {
        return NetworkManager.SingletonHolder.INSTANCE;
    }

    private NetworkManager() {
    }

    /**
     * 初始化方法
     *
     * @param appName    App的名称
     * @param encryptKey 加密的密钥
     */
    public void init(String appName, String encryptKey) {
        // This overload always resets signatureKey to "". Null or empty arguments are stored as
        // "", so the getters never return null after init.
        this.appName = appName;
        this.encryptKey = encryptKey;
        signatureKey = "";
        this.appName = TextUtils.isEmpty(this.appName) ? "" : this.appName;
        this.encryptKey = TextUtils.isEmpty(this.encryptKey) ? "" : this.encryptKey;
    }

    /**
     * 初始化
     *
     * @param appName      App的名称
     * @param encryptKey   加密的密钥
     * @param signatureKey 签名的密钥
     */
    public void init(String appName, String encryptKey, String signatureKey) {
        // Unlike the setters below, init overwrites all three fields, storing "" for any null or
        // empty argument.
        this.appName = appName;
        this.encryptKey = encryptKey;
        this.signatureKey = signatureKey;

        this.appName = TextUtils.isEmpty(this.appName) ? "" : this.appName;
        this.encryptKey = TextUtils.isEmpty(this.encryptKey) ? "" : this.encryptKey;
        this.signatureKey = TextUtils.isEmpty(this.signatureKey) ? "" : this.signatureKey;
    }

    /***
     * 设置加密秘钥
     * @param encryptKey 加密秘钥
     */
    public void setEncryptKey(String encryptKey) {
        // An empty value is ignored, so the key set earlier by init stays in place.
        if (TextUtils.isEmpty(encryptKey)) {
            return;
        }
        this.encryptKey = encryptKey;
    }

    /**
     * 获取加密key
     * @return 加密key
     */
    private String getEncryptKey() {
        return encryptKey;
    }

    ////////////////////////////////////////////////////////////////////////////
    /**
     * 设置APP名称
     * @param appName app 名称
     */
    public void setAppName(String appName) {
        if (TextUtils.isEmpty(appName)) {
            return;
        }
        this.appName = appName;
    }

    /**
     * 获取appName
     * @return App的名称
     */
    private String getAppName() {
        return appName;
    }

    /**
     * 设置接口签名校验秘钥
     * @param signatureKey 接口签名校验秘钥
     */
    public void setSignatureKey(String signatureKey) {
        if (TextUtils.isEmpty(signatureKey)) {
            return;
        }
        this.signatureKey = signatureKey;
    }

    /**
     * 获取接口签名校验秘钥
     * @return signatureKey
     */
    private String getSignatureKey() {
        return signatureKey;
    }

    ////////////////////////////////////////////////////////////////////////////
    /**
     * 基础请求（POST）
     *
     * @param params     请求数据
     * @param domain     域名
     * @param path       路径
     * @param needSign   是否需要签名
     * @param resultCall 结果回调接口变量
     */
    public void requestPost(Map<String, Object> params,
                            String domain,
                            String path,
                            boolean needSign,
                            Callback resultCall) {
        // The timeout comes from AppConfigManager.config_report_timeout. Signing and encryption
        // are left to the request builder with the current keys. params must not be null, because
        // login_traceparent is read from it and sent as a header.
        HttpClientUtils.getInstance().doPost(domain)
                .setRequestPath(path)
                .setParams(params)
                .setTimeout(AppConfigManager.config_report_timeout)
                .setHeaders(APP_NAME, getAppName())
                .setHeaders(APP_OS, OS_ANDROID)
                .setHeaders(OS_TRACE_PARENT, generateTraceParent())
                .setHeaders(OS_LOGIN_TRACE_PARENT, (String) params.get(OS_LOGIN_TRACE_PARENT))
                .needSign(needSign)
                .setSignatureKey(getSignatureKey())
                .setEncryptKey(getEncryptKey())
                .execute(resultCall);
    }

    /**
     * 基础请求（POST）----- IP请求
     *
     * @param params     请求数据
     * @param domain     域名
     * @param path       路径
     * @param host       Host 请求头
     * @param needSign   是否需要签名
     * @param resultCall 结果回调接口变量
     */
    public void requestPostForIP(Map<String, Object> params,
                                 String domain,
                                 String path,
                                 String host,
                                 boolean needSign,
                                 Callback resultCall) {
        // Same as the first requestPost, plus an explicit Host header. This lets the request go to
        // an IP-based domain while still naming the real host.
        HttpClientUtils.getInstance().doPost(domain)
                .setRequestPath(path)
                .setParams(params)
                .setTimeout(AppConfigManager.config_report_timeout)
                .setHeaders(APP_NAME, getAppName())
                .setHeaders("Host", host)
                .setHeaders(APP_OS, OS_ANDROID)
                .setHeaders(OS_TRACE_PARENT, generateTraceParent())
                .setHeaders(OS_LOGIN_TRACE_PARENT, (String) params.get(OS_LOGIN_TRACE_PARENT))
                .needSign(needSign)
                .setSignatureKey(getSignatureKey())
                .setEncryptKey(getEncryptKey())
                .execute(resultCall);
    }

    /**
     * 基础请求（POST）
     * 始终签名，可指定不参与签名的字段
     *
     * @param params       请求数据
     * @param domain       域名
     * @param path         路径
     * @param unSignParams 不参与签名的字段
     * @param needEncode   是否需要进行加密
     * @param resultCall   结果回调接口变量
     */
    public void requestPost(Map<String, Object> params,
                            String domain,
                            String path,
                            List<String> unSignParams,
                            boolean needEncode,
                            Callback resultCall) {
        // Signing is always on. The fields listed in unSignParams are left out of the signature,
        // and needEncode decides encryption. No login_traceparent header is set here, so params
        // may lack it.
        HttpClientUtils.getInstance().doPost(domain)
                .setRequestPath(path)
                .setParams(params)
                .setTimeout(AppConfigManager.config_report_timeout)
                .setHeaders(APP_NAME, getAppName())
                .setHeaders(APP_OS, OS_ANDROID)
                .setHeaders(OS_TRACE_PARENT, generateTraceParent())
                .needSign(true)
                .setSignatureKey(signatureKey)
                .setUnSignParams(unSignParams)
                .setEncryptKey(getEncryptKey())
                .setNeedEncode(needEncode)
                .execute(resultCall);
    }

    /**
     * 基础请求（GET）
     *
     * @param params     请求数据
     * @param domain     域名
     * @param path       路径
     * @param resultCall 结果回调接口变量
     */
    public void requestGet(Map<String, Object> params,
                           String domain,
                           String path,
                           Callback resultCall) {
        // No timeout, signature key or encryption key is set. Only the app name, OS and a new
        // traceparent are added as headers.
        HttpClientUtils.getInstance().doGet(domain)
                .setRequestPath(path)
                .setParams(params)
                .setHeaders(APP_NAME, getAppName())
                .setHeaders(APP_OS, OS_ANDROID)
                .setHeaders(OS_TRACE_PARENT, generateTraceParent())
                .execute(resultCall);
    }

    /**
     * 基础请求（GET）：ping检测
     *
     * @param baseDomain 域名
     * @param path       路径
     * @param headers    headers
     * @param callback   callback
     */
    public void requestGetForPing(String baseDomain, String path, Map<String, String> headers, Callback callback) {
        // The default headers are set first and the caller's headers are applied after them. A
        // null map means only the defaults are sent.
        Request req = HttpClientUtils.getInstance()
                .doGet(baseDomain)
                .setRequestPath(path)
                .setHeaders(APP_NAME, getAppName())
                .setHeaders(APP_OS, OS_ANDROID)
                .setHeaders(OS_TRACE_PARENT, generateTraceParent());
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                req.setHeaders(entry.getKey(), entry.getValue());
            }
        }
        req.execute(callback);
    }

    /**
     * 基础请求（GET）：ping检测（网络质量检测）
     *
     * @param baseDomain URL
     * @param path       路径
     * @param timeout    超时时间
     * @param callback   callback
     */
    public void requestGetPing(String baseDomain, String path, long timeout, Callback callback) {
        // None of the app headers are added. The call goes through executeForPing with the
        // caller's timeout. The raw response data is what NetworkCheckManager.parseRes expects to
        // hold cost_total and target_ret.
        HttpClientUtils.getInstance().doGet(baseDomain)
                .setRequestPath(path)
                .setParams(new HashMap<>())
                .setTimeout(timeout)
                .executeForPing(callback);
    }

    /**
     * 数据上报
     *
     * @param requestData   上报的数据
     * @param baseDomain    域名
     * @param path          路径
     * @param resultCall    结果回调接口变量
     */
    public void requestDataReport(String requestData,
                                  String baseDomain,
                                  String path,
                                  Callback resultCall) {
        // The body is an already serialized string rather than a params map. It is encrypted with
        // the current key, and no signing is set up.
        HttpClientUtils.getInstance().doDataReport(baseDomain)
                .setRequestPath(path)
                .setRequestData(requestData)
                .setTimeout(AppConfigManager.config_report_timeout)
                .setHeaders(APP_NAME, getAppName())
                .setHeaders(APP_OS, OS_ANDROID)
                .setHeaders(OS_TRACE_PARENT, generateTraceParent())
                .setEncryptKey(getEncryptKey())
                .execute(resultCall);
    }

    /**
     * 直连IP相关
     */
    private ArrayList<IPHost> ipHosts;

    /**
     * 初始化IP+域名
     */
    public void initIPDomain() {
        try {
            // The list is replaced before reading. An exception part way through leaves only the
            // entries added so far, and the earlier list is gone.
            ipHosts = new ArrayList<>();
            // A valid cached domain IP config is preferred, and its IP hosts are copied one by one
            // into the new list.
            if (AppConfigManager.getDomainIPConfig() != null && AppConfigManager.getDomainIPConfig().isValid()) {
                ArrayList<IPHost> cachedIPHosts = AppConfigManager.getDomainIPConfig().getIPHosts();
                for (int index = 0; index < cachedIPHosts.size(); index++) {
                    ipHosts.add(cachedIPHosts.get(index));
                }
                BaseUtil.isShowLog = true;
                BaseUtil.MSDKLogD(TAG, "initIPDomain read from domainConfig true");
            } else {
                // Fallback to the app config array "ips". Entries that are not JSON objects are
                // skipped. An entry without "ip" or "host" throws, which ends the loop in the
                // catch below.
                Object ips = AppConfigManager.getAppConfig("ips");
                if (ips != null && ips instanceof JSONArray) {
                    for (int index = 0; index < ((JSONArray) ips).length(); index++) {
                        Object ipObj = ((JSONArray) ips).get(index);
                        if (ipObj != null && ipObj instanceof JSONObject) {
                            String ip = ((JSONObject) ipObj).getString("ip");
                            String host = ((JSONObject) ipObj).getString("host");
                            IPHost ipHost = new IPHost(ip, host);
                            ipHosts.add(ipHost);
                        }
                    }
                }
                BaseUtil.isShowLog = true;
                BaseUtil.MSDKLogD(TAG, "initIPDomain read from domainConfig false");
            }

            BaseUtil.MSDKLogD(TAG, "IPHost:" + ipHosts.size());
        } catch (Exception e) {
            BaseUtil.MSDKLogD("initIPDomain", "e:" + e.toString());
        }
    }

    /**
     * 获取本地IP+域名
     *
     * @return IPHost
     */
    public IPHost getIPHostForDomain() {
        try {
            // The index is the current time in milliseconds modulo the list size. For example,
            // 1000 ms with 3 entries picks index 1000 % 3 = 1. The result is null before
            // initIPDomain has run or when the list is empty.
            if (ipHosts != null && ipHosts.size() > 0) {
                long time = System.currentTimeMillis();
                return ipHosts.get((int) (time % ipHosts.size()));
            }
        } catch (Exception ignore) {
        }
        return null;
    }

    /**
     * 获取上报的域名 IP
     *
     * @return IPHost
     */
    public IPHost getIPHostForReport() {
        return AppConfigManager.getIPHostForReport();
    }

    public static final String OS_TRACE_PARENT = "traceparent";
    public static final String OS_LOGIN_TRACE_PARENT = "login_traceparent";
    private static final String APP_OS = "os";
    private static final String OS_ANDROID = "Android";
    private static final String APP_NAME = "App-Name";

    /**
     * 生成TraceParent
     * @return 返回 traceParent
     */
    public static String generateTraceParent() {
        // Builds a W3C Trace Context header value: version 00, a random 16-byte trace id, a random
        // 8-byte span id and flags 01 (sampled).
        SecureRandom secureRandom = new SecureRandom();

        byte[] traceId = new byte[16];
        secureRandom.nextBytes(traceId);
        String traceIdHex = bytesToHexString(traceId);

        byte[] spanId = new byte[8];
        secureRandom.nextBytes(spanId);
        String spanIdHex = bytesToHexString(spanId);

        // 2 + 1 + 32 + 1 + 16 + 1 + 2 gives a string of 55 characters.
        String traceParent = "00-" + traceIdHex + "-" + spanIdHex + "-01";
        // Lowercasing is needed because bytesToHexString returns uppercase hex digits.
        traceParent = traceParent.toLowerCase();
        BaseUtil.MSDKLogD(TAG, "TraceParent:" + traceParent);
        return traceParent;
    }

    /**
     * 字节转16进制字符串
     *
     * @param bytes 字节数组
     * @return 16进制字符串
     */
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // %02X prints a byte as two hex digits, with negative bytes taken as unsigned. For
            // example, {0x0A, -1} gives "0AFF". An empty array gives "".
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    /**
     * SingletonHolder
     */
    private static class SingletonHolder {
        /**
         * Holder idiom: the single instance is created when getInstance first touches this class.
         */
        private static NetworkManager INSTANCE = new NetworkManager();
    }
}
