/*
 * Builds one HTTP call through chained setters, then runs it on the client's shared pool through
 * execute or executeForPing. The worker builds the URL or the body, signs and encrypts the body
 * when asked, and sends it. It then turns the reply into a code, a message and data for the
 * Callback: code 0 goes to onSuccess and anything else to onFailed. run reads the fields later on
 * a pool thread, so setter calls made after execute may or may not affect that run.
 */
package com.cynorix.msdk.core.network;

import android.text.TextUtils;

import com.cynorix.msdk.core.util.BaseUtil;
import com.cynorix.msdk.tools.HEX;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * One HTTP request to base + path. POST bodies are JSON of the params (or the raw request data),
 * signed with "sign" when needSign is on and AES encrypted when needEncode is on; GET params go
 * into the query. The server answers {"code","msg","data"}.
 */
public class Request {
    private static final String TAG = "MSDKRequest";
    /**
     * Tells the server that the body is hex of the AES-encrypted JSON.
     */
    public static final String HEADER_ENCODE = "X-Msdk-Encode";

    private final HttpClientUtils client;
    private final String method;
    private final String base;
    private String path = "";
    /**
     * setParams replaces this map rather than merging into it. A GET puts these pairs into the
     * query, and a POST sends their JSON when no raw request data is set.
     */
    private Map<String, Object> params = new HashMap<>();
    /**
     * When set, a POST sends this text as it is, neither built from the params nor signed, though
     * it is still encrypted when needEncode applies.
     */
    private String requestData;
    /**
     * Used for both the connect timeout and the read timeout, each converted to ms; 15 gives 15000
     * ms for each.
     */
    private long timeoutSeconds = 15;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private boolean needSign = false;
    private String signatureKey = "";
    private List<String> unSignParams = new ArrayList<>();
    private String encryptKey = "";
    private boolean needEncode = false;

    Request(HttpClientUtils client, String method, String base) {
        this.client = client;
        this.method = method;
        this.base = base;
    }

    public Request setRequestPath(String path) {
        this.path = path;
        return this;
    }

    public Request setParams(Map<String, Object> params) {
        this.params = params;
        return this;
    }

    public Request setRequestData(String requestData) {
        this.requestData = requestData;
        return this;
    }

    /**
     * In seconds.
     */
    public Request setTimeout(long timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
        return this;
    }

    /**
     * A null value (a request without login trace) adds no header.
     */
    public Request setHeaders(String name, String value) {
        if (value != null) {
            headers.put(name, value);
        }
        return this;
    }

    public Request needSign(boolean needSign) {
        this.needSign = needSign;
        return this;
    }

    public Request setSignatureKey(String signatureKey) {
        this.signatureKey = signatureKey;
        return this;
    }

    public Request setUnSignParams(List<String> unSignParams) {
        this.unSignParams = unSignParams;
        return this;
    }

    public Request setEncryptKey(String encryptKey) {
        this.encryptKey = encryptKey;
        return this;
    }

    public Request setNeedEncode(boolean needEncode) {
        this.needEncode = needEncode;
        return this;
    }

    /**
     * HMAC-SHA256, hex, over "k=v" pairs of the params sorted by key and joined by "&", leaving
     * out "sign" and the unsigned keys.
     */
    public static String sign(Map<String, Object> params, List<String> unSignParams, String key) throws Exception {
        StringBuilder text = new StringBuilder();
        // The TreeMap orders the keys by String order, so the signature does not depend on the
        // caller's map order. Values enter through their string form, so {b=2, a=1} signs the text
        // a=1&b=2.
        for (Map.Entry<String, Object> entry : new TreeMap<>(params).entrySet()) {
            if ("sign".equals(entry.getKey()) || unSignParams.contains(entry.getKey())) {
                continue;
            }
            text.append(text.length() == 0 ? "" : "&").append(entry.getKey()).append('=').append(entry.getValue());
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return HEX.byte2Hex(mac.doFinal(text.toString().getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * AES/ECB/PKCS5Padding with the first 16 bytes of the key's SHA-256.
     */
    public static Cipher cipher(int mode, String key) throws Exception {
        // Hashing the key gives 32 bytes whatever the key's length, and taking the first 16 of
        // them selects AES-128.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        // PKCS5 padding rounds the ciphertext up to the next 16-byte block, adding a full block
        // when the input is already aligned: 20 bytes encrypt to 32, and 32 bytes to 48.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(digest, 0, 16, "AES"));
        return cipher;
    }

    public void execute(Callback callback) {
        client.pool.execute(() -> run(callback, false));
    }

    /**
     * Times the call; data is {"cost_total": ms, "target_ret": {"http_code", "url"}}.
     */
    public void executeForPing(Callback callback) {
        client.pool.execute(() -> run(callback, true));
    }

    private void run(Callback callback, boolean ping) {
        // Read before the call, so even a transport failure reports the traceparent the request
        // carried, or null when none was set.
        String traceParent = headers.get(NetworkManager.OS_TRACE_PARENT);
        String url = base + path;
        long start = System.nanoTime();
        int code;
        String msg;
        String data = "";
        String reqId = "";
        try {
            String body = null;
            if ("GET".equals(method)) {
                // A GET sends no body, so requestData, signing and encryption have no effect on
                // it.
                url += query(url);
            } else if (requestData != null) {
                body = requestData;
            } else {
                // The sign is added to the JSON only after it is computed, so the signed text
                // never contains it; the params map itself is left unchanged.
                JSONObject json = new JSONObject(params);
                if (needSign) {
                    json.put("sign", sign(params, unSignParams, signatureKey));
                }
                body = json.toString();
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            if (connection instanceof HttpsURLConnection && headers.containsKey("Host")) {
                // Sent to an address that stands in for the host: the certificate must be the host's.
                ((HttpsURLConnection) connection).setHostnameVerifier((name, session) ->
                        HttpsURLConnection.getDefaultHostnameVerifier().verify(headers.get("Host"), session));
            }
            connection.setConnectTimeout((int) (timeoutSeconds * 1000));
            connection.setReadTimeout((int) (timeoutSeconds * 1000));
            // Caller headers are set first, so the Content-Type and encode headers set later
            // replace any same-named ones the caller gave.
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (body != null) {
                // Encryption runs after signing, so the sign travels inside the encrypted body.
                // With a null or empty key the body goes out unencrypted and without the encode
                // header.
                if (needEncode && !TextUtils.isEmpty(encryptKey)) {
                    body = HEX.byte2Hex(cipher(Cipher.ENCRYPT_MODE, encryptKey).doFinal(body.getBytes(StandardCharsets.UTF_8)));
                    connection.setRequestProperty(HEADER_ENCODE, "1");
                }
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // getResponseCode sends the request and waits for the status; a timeout or connection
            // failure throws here or earlier and ends as code -1.
            int status = connection.getResponseCode();
            // For statuses of 400 and above the body sits in the error stream; read turns a
            // missing stream into an empty answer.
            String answer = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
            int cost = (int) ((System.nanoTime() - start) / 1000000);
            if (ping) {
                // A ping succeeds on any status below 400 and never parses the body. The cost put
                // in data is taken here, but onSuccess gets a cost measured again just before it
                // is called.
                code = status < 400 ? 0 : status;
                msg = connection.getResponseMessage();
                data = new JSONObject().put("cost_total", cost)
                        .put("target_ret", new JSONObject().put("http_code", status).put("url", url)).toString();
            } else if (status != HttpURLConnection.HTTP_OK) {
                // Outside ping mode any status other than 200, 204 included, fails with the status
                // itself as the code.
                code = status;
                msg = TextUtils.isEmpty(answer) ? connection.getResponseMessage() : answer;
            } else {
                // A 200 whose body is not a JSON object throws here and ends as code -1, with the
                // parse error as the message.
                JSONObject envelope = new JSONObject(answer);
                // A missing code counts as -1, so only an explicit 0 reaches onSuccess.
                code = envelope.optInt("code", -1);
                msg = envelope.optString("msg");
                reqId = envelope.optString("request_id");
                Object value = envelope.opt("data");
                // data may be an object, an array or a scalar, passed on as text.
                // {"code":0,"data":{"a":1}} hands over {"a":1}, while a missing key or JSON null
                // gives "".
                data = value == null || value == JSONObject.NULL ? "" : value.toString();
            }
        } catch (Throwable e) {
            // Throwable is caught so that errors, and not only exceptions, reach the callback as
            // code -1, with the exception's text as the message.
            BaseUtil.MSDKLogE(TAG, "request " + url + ", Throwable: " + e);
            code = -1;
            msg = e.toString();
        }
        // Exactly one callback method runs, on this pool thread.
        if (code == 0) {
            callback.onSuccess(code, msg, data, reqId, (int) ((System.nanoTime() - start) / 1000000), traceParent);
        } else {
            callback.onFailed(code, msg, reqId, traceParent);
        }
    }

    private String query(String url) throws Exception {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            // The first pair starts with ? or, when the URL already has a query, with &: url
            // /a?x=1 and params {b=2} give /a?x=1&b=2. With a HashMap the order of the pairs is
            // unspecified.
            query.append(query.length() == 0 ? (url.contains("?") ? "&" : "?") : "&")
                    .append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
        }
        return query.toString();
    }

    /**
     * The stream is closed once reading ends, and the bytes are decoded as UTF-8 whatever charset
     * the response declares.
     */
    private static String read(InputStream in) throws Exception {
        if (in == null) {
            return "";
        }
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = input.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toString("UTF-8");
        }
    }
}
