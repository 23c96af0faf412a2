/*
 * Stand-in for the game's server: an HTTP server on 127.0.0.1, at the port of the settings'
 * domain, answering each path the SDK calls with {"code","msg","data","request_id"}. It checks
 * signatures and decrypts encrypted bodies with the keys of the same settings; what fails gets an
 * error envelope. Tests and the example start it in-process.
 */
package com.solnoren.wefly.server;

import com.cynorix.msdk.core.network.Request;
import com.cynorix.msdk.tools.HEX;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameServer {
    public static final int SIGN_ERROR = 1001;
    public static final int DECRYPT_ERROR = 1002;
    public static final int UNKNOWN_PAY_ID = 5001;
    public static final int NOT_FOUND = 404;

    private final HttpServer server;
    private final String msdkKey;
    private final String signKey;
    private final String reportPath;
    private final String reportKey;
    private volatile String config;
    private final AtomicInteger serial = new AtomicInteger();
    private final Map<String, String> didByDevice = new ConcurrentHashMap<>();
    private final Map<String, String> accountByDid = new ConcurrentHashMap<>();
    private final Map<String, Boolean> payIds = new ConcurrentHashMap<>();

    /**
     * Each request as "METHOD path @host" followed by its decrypted body.
     */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /**
     * Each report event received, with the common fields merged in.
     */
    public final List<JSONObject> events = Collections.synchronizedList(new ArrayList<>());

    public GameServer(String appInfoJson, String configJson) throws Exception {
        JSONObject appInfo = new JSONObject(appInfoJson);
        JSONObject report = new JSONObject(configJson).getJSONObject("report");
        URI domain = URI.create(appInfo.getString("domain"));
        URI reportUrl = URI.create(report.optString("sdk_report_compact_url").isEmpty()
                ? report.getString("sdk_report_url") : report.getString("sdk_report_compact_url"));
        msdkKey = appInfo.getString("msdk_key");
        signKey = appInfo.getString("payment_sign_key");
        reportPath = reportUrl.getPath();
        reportKey = report.getString("sdk_report_key");
        config = configJson;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", domain.getPort()), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The config that /config/v1/download hands out; its "version" tells it from the client's.
     */
    public void setConfig(String configJson) {
        config = configJson;
    }

    private void handle(HttpExchange exchange) {
        long start = System.currentTimeMillis();
        JSONObject answer = new JSONObject();
        try {
            String path = exchange.getRequestURI().getPath();
            String body = read(exchange.getRequestBody());
            if (exchange.getRequestHeaders().containsKey(Request.HEADER_ENCODE)) {
                try {
                    body = new String(Request.cipher(Cipher.DECRYPT_MODE, msdkKey).doFinal(HEX.hex2Byte(body)), StandardCharsets.UTF_8);
                } catch (Exception e) {
                    reply(exchange, answer.put("code", DECRYPT_ERROR).put("msg", "decrypt error"));
                    return;
                }
            }
            requests.add(exchange.getRequestMethod() + " " + path + " @" + exchange.getRequestHeaders().getFirst("Host") + " " + body);
            if (path.equals(reportPath)) {
                report(exchange.getRequestURI().getQuery(), body, answer);
            } else {
                JSONObject params = body.isEmpty() ? new JSONObject() : new JSONObject(body);
                if ((params.has("sign") || path.startsWith("/payment/")) && !signed(params)) {
                    answer.put("code", SIGN_ERROR).put("msg", "sign error");
                } else {
                    route(path, params, exchange, answer, start);
                }
            }
        } catch (Exception e) {
            answer = new JSONObject(Map.of("code", 500, "msg", e.toString()));
        }
        reply(exchange, answer);
    }

    private boolean signed(JSONObject params) throws Exception {
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, params.get(key));
        }
        return Request.sign(map, Collections.emptyList(), signKey).equals(params.optString("sign"));
    }

    private void route(String path, JSONObject params, HttpExchange exchange, JSONObject answer, long start) throws Exception {
        JSONObject data = new JSONObject();
        String epoch = String.valueOf(System.currentTimeMillis() / 1000);
        switch (path) {
            case "/ping":
                data.put("cost_total", System.currentTimeMillis() - start);
                data.put("target_ret", new JSONObject().put("host", exchange.getRequestHeaders().getFirst("Host"))
                        .put("client", exchange.getRemoteAddress().getAddress().getHostAddress()));
                break;
            case "/config/v1/download":
                JSONObject current = new JSONObject(config);
                if (!current.optString("version").equals(params.optString("config_version"))) {
                    data = current;
                }
                break;
            case "/api/v1/getDid":
            case "/api/v1/upDeviceInfo":
                data.put("did", deviceDid(params.optString("drm_id")));
                data.put("epoch", epoch);
                break;
            case "/api/v1/get-did-and-aid":
                String did = params.optString("did");
                if (did.isEmpty()) {
                    did = deviceDid(params.optString("drm_id"));
                }
                data.put("did", did);
                data.put("account_id", accountByDid.computeIfAbsent(did, d -> "aid-" + serial.incrementAndGet()));
                data.put("id_token", "token-" + serial.incrementAndGet());
                data.put("epoch", epoch);
                break;
            case "/payment/v1/request-buy":
                String payId = "pay-" + serial.incrementAndGet();
                payIds.put(payId, false);
                data.put("pay_id", payId);
                break;
            case "/payment/v1/upload-receipt":
                String receiptPayId = params.optString("pay_id");
                if (!Boolean.FALSE.equals(payIds.replace(receiptPayId, true))) {
                    answer.put("code", UNKNOWN_PAY_ID).put("msg", "unknown pay id");
                    return;
                }
                data.put("pay_id", receiptPayId);
                break;
            default:
                answer.put("code", NOT_FOUND).put("msg", "no such path " + path);
                return;
        }
        answer.put("code", 0).put("msg", "success").put("data", data);
    }

    /**
     * A device without a DRM id gets a new DID each time.
     */
    private String deviceDid(String deviceId) {
        String did = "did-" + serial.incrementAndGet();
        return deviceId.isEmpty() ? did : didByDevice.computeIfAbsent(deviceId, d -> did);
    }

    private void report(String query, String body, JSONObject answer) throws Exception {
        if (query == null || !query.equals("token=" + reportKey)) {
            answer.put("code", SIGN_ERROR).put("msg", "bad token");
            return;
        }
        JSONArray list;
        JSONObject common = new JSONObject();
        if (body.trim().startsWith("[")) {
            list = new JSONArray(body);
        } else {
            JSONObject compact = new JSONObject(body);
            list = compact.getJSONArray("events");
            common = compact.getJSONObject("common");
        }
        for (int i = 0; i < list.length(); i++) {
            JSONObject event = list.getJSONObject(i);
            for (Iterator<String> keys = common.keys(); keys.hasNext(); ) {
                String key = keys.next();
                event.put(key, common.get(key));
            }
            events.add(event);
        }
        answer.put("code", 0).put("msg", "success").put("data", new JSONObject().put("count", list.length()));
    }

    private void reply(HttpExchange exchange, JSONObject answer) {
        try {
            answer.put("request_id", "req-" + serial.incrementAndGet());
            byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (Exception e) {
            exchange.close();
        }
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toString("UTF-8");
    }
}
