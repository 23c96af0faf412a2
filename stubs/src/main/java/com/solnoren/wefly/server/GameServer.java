/*
 * Stand-in for the game's server: an HTTP server on 127.0.0.1, at the port of the settings'
 * domain, answering each path the SDK calls with {"code","msg","data","request_id"}. It checks
 * signatures and decrypts encrypted bodies with the keys of the same settings; what fails gets an
 * error envelope. Tests and the example start it in-process.
 */
package com.solnoren.wefly.server;

import com.cynorix.msdk.core.network.Request;
import com.cynorix.msdk.tools.HEX;
import com.cynorix.msdk.tools.JsonUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
    public static final int ALREADY_BOUND = 6001001;
    public static final int NOT_BOUND = 6001002;
    public static final int NO_ACCOUNT = 6001004;
    public static final int NOT_COOLING = 6001005;
    private static final long COOLING_SECONDS = 7 * 24 * 3600;

    private final int port;
    private HttpServer server;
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
     * Accounts by id: account_id, id_token, create_time, the cancellation fields and an info_*
     * entry {third_type, open_id} per bound provider user.
     */
    private final Map<String, JSONObject> accounts = new ConcurrentHashMap<>();
    private final Map<String, Long> coolingEnds = new ConcurrentHashMap<>();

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
        port = domain.getPort();
        start();
    }

    /**
     * Starts answering again after stop, with what it knew before.
     */
    public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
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
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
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
        return Request.sign(JsonUtil.jsonToHashMap(params), Collections.emptyList(), signKey).equals(params.optString("sign"));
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
                data.put("did", deviceDid(params));
                data.put("epoch", epoch);
                break;
            case "/api/v1/get-did-and-aid":
                String did = params.optString("did");
                if (did.isEmpty()) {
                    did = deviceDid(params);
                }
                data.put("did", did);
                data.put("account_id", didAccount(did).getString("account_id"));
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
                if (path.startsWith("/account")) {
                    account(path, params, answer);
                } else {
                    answer.put("code", NOT_FOUND).put("msg", "no such path " + path);
                }
                return;
        }
        answer.put("code", 0).put("msg", "success").put("data", data);
    }

    private JSONObject newAccount() throws Exception {
        JSONObject account = new JSONObject().put("account_id", "aid-" + serial.incrementAndGet())
                .put("id_token", "token-" + serial.incrementAndGet())
                .put("create_time", System.currentTimeMillis() / 1000)
                .put("cancelation_state", 0).put("cancelation_revoke_times", 0);
        accounts.put(account.getString("account_id"), account);
        return account;
    }

    private JSONObject didAccount(String did) throws Exception {
        String id = accountByDid.get(did);
        if (id == null) {
            id = newAccount().getString("account_id");
            accountByDid.put(did, id);
        }
        return accounts.get(id);
    }

    /**
     * The account that a provider's user is bound to, or null.
     */
    private JSONObject boundAccount(String key, String user) {
        for (JSONObject account : accounts.values()) {
            JSONObject info = account.optJSONObject(key);
            if (info != null && info.optString("open_id").equals(user)) {
                return account;
            }
        }
        return null;
    }

    /**
     * The account paths: by DID, switch-to and bind per provider (an account per provider user,
     * made on first sight), unbind, detail, cancellation and Facebook friends.
     */
    private void account(String path, JSONObject params, JSONObject answer) throws Exception {
        String provider = path.substring(path.lastIndexOf('/') + 1);
        String[] providers = {"facebook", "google", "tiktok", "discord"};
        int type = Arrays.asList(providers).indexOf(provider) + 2;
        String key = "info_" + provider;
        String user = provider.equals("google") ? params.optString("google_account_id")
                : provider.equals("facebook") ? params.optString("open_id")
                : (provider.equals("tiktok") ? "tt-" : "dc-") + params.optString("auth_code");
        JSONObject account = accounts.get(params.optString("account_id"));
        JSONObject data = account;
        if (path.equals("/account/v1/account-id")) {
            data = didAccount(params.getString("did"));
        } else if (path.startsWith("/account/v2/switch-to/") && type > 1) {
            data = boundAccount(key, user);
            if (data == null) {
                data = newAccount().put(key, new JSONObject().put("third_type", type).put("open_id", user));
            }
            data.put("id_token", "token-" + serial.incrementAndGet());
        } else if (path.startsWith("/account-support/v1/friends/")) {
            if (account == null) {
                answer.put("code", NO_ACCOUNT).put("msg", "no such account");
                return;
            }
            if (path.endsWith("update")) {
                account.put("info_facebook", new JSONObject().put("third_type", 2).put("open_id", params.getString("open_id")));
            }
            JSONArray friends = new JSONArray();
            for (JSONObject other : accounts.values()) {
                if (other != account && other.has("info_facebook")) {
                    friends.put(new JSONObject().put("account_id", other.getString("account_id"))
                            .put("info_facebook", other.getJSONObject("info_facebook")));
                }
            }
            data = new JSONObject().put("friends", friends);
        } else if (account == null) {
            answer.put("code", NO_ACCOUNT).put("msg", "no such account");
            return;
        } else if (path.startsWith("/account/v2/bind/") && type > 1) {
            JSONObject bound = boundAccount(key, user);
            if (bound != null && bound != account) {
                answer.put("code", ALREADY_BOUND).put("msg", provider + " user is bound to another account");
                return;
            }
            account.put(key, new JSONObject().put("third_type", type).put("open_id", user));
            account.put("third_party_user_info", account.get(key));
        } else if (path.startsWith("/account/v1/unbind/") && type > 1) {
            if (account.optJSONObject(key) == null || !account.getJSONObject(key).getString("open_id").equals(user)) {
                answer.put("code", NOT_BOUND).put("msg", provider + " user is not bound to this account");
                return;
            }
            account.remove(key);
        } else if (path.equals("/account/v1/submit-cancelation")) {
            account.put("cancelation_state", 1);
            coolingEnds.put(account.getString("account_id"), System.currentTimeMillis() / 1000 + COOLING_SECONDS);
        } else if (path.equals("/account/v1/revoke-cancelation")) {
            if (account.getInt("cancelation_state") != 1) {
                answer.put("code", NOT_COOLING).put("msg", "account is not cooling off");
                return;
            }
            account.put("cancelation_state", 0).put("cancelation_revoke_times", account.getInt("cancelation_revoke_times") + 1);
            coolingEnds.remove(account.getString("account_id"));
        } else if (path.equals("/account/v1/cooling-status")) {
            long end = coolingEnds.getOrDefault(account.getString("account_id"), 0L);
            account.put("cancelation_cooling_period_left", Math.max(0, end - System.currentTimeMillis() / 1000));
        } else if (!path.equals("/account/v2/detail")) {
            answer.put("code", NOT_FOUND).put("msg", "no such path " + path);
            return;
        }
        answer.put("code", 0).put("msg", "success").put("data", data);
    }

    /**
     * The device's own DID, made on first sight: a device is known by its DRM id, or, without
     * one, by the device facts that the request carries.
     */
    private String deviceDid(JSONObject params) {
        String device = params.optString("drm_id");
        if (device.isEmpty()) {
            for (String fact : new String[]{"system_language", "system_disk", "system_memory", "screen_height",
                    "screen_width", "cpu_type", "cpu_cores", "firebase_instance_id"}) {
                device += "|" + params.optString(fact);
            }
        }
        return didByDevice.computeIfAbsent(device, d -> "did-" + serial.incrementAndGet());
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
}
