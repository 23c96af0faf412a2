package com.cynorix.msdk.core;

import com.cynorix.msdk.TestGame;
import com.cynorix.msdk.core.config.AppConfigManager;
import com.cynorix.msdk.core.network.NetworkCheckManager;
import com.cynorix.msdk.core.network.NetworkManager;
import com.solnoren.wefly.server.GameServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    private static final String DOMAIN = "http://127.0.0.1:18630";

    @Before
    public void setUp() throws Exception {
        TestGame.start();
        AppConfigManager.getMSDKAppConfig();
        NetworkManager.getInstance().init("wefly", "wefly-msdk-key", "wefly-payment-sign-key");
    }

    private static Map<String, Object> params() {
        Map<String, Object> params = new HashMap<>();
        params.put("product_id", "gems_100");
        params.put("timestamp", "1700000000000");
        return params;
    }

    @Test
    public void signedRequestGetsTheServersData() throws Exception {
        TestGame.Result result = new TestGame.Result();
        NetworkManager.getInstance().requestPost(params(), DOMAIN, "/api/v1/getDid", true, result);
        String answer = result.result();
        assertTrue(answer, answer.startsWith("ok:0:"));
        assertTrue(new JSONObject(answer.substring(5)).getString("did").startsWith("did-"));
    }

    @Test
    public void encryptedSignedRequestIsDecryptedAndAnswered() throws Exception {
        TestGame.Result result = new TestGame.Result();
        NetworkManager.getInstance().requestPost(params(), DOMAIN, "/payment/v1/request-buy",
                Arrays.asList("android_id", "model"), true, result);
        String answer = result.result();
        assertTrue(answer, answer.startsWith("ok:0:"));
        assertTrue(new JSONObject(answer.substring(5)).getString("pay_id").startsWith("pay-"));
        assertTrue(TestGame.requests().stream().anyMatch(r -> r.startsWith("POST /payment/v1/request-buy") && r.contains("\"product_id\":\"gems_100\"")));
    }

    @Test
    public void badSignatureAndUnknownPathFail() throws Exception {
        NetworkManager.getInstance().init("wefly", "wefly-msdk-key", "not-the-key");
        TestGame.Result signed = new TestGame.Result();
        NetworkManager.getInstance().requestPost(params(), DOMAIN, "/api/v1/getDid", true, signed);
        assertEquals("failed:" + GameServer.SIGN_ERROR + ":sign error", signed.result());

        NetworkManager.getInstance().init("wefly", "not-the-key", "wefly-payment-sign-key");
        TestGame.Result encrypted = new TestGame.Result();
        NetworkManager.getInstance().requestPost(params(), DOMAIN, "/payment/v1/request-buy", Arrays.asList("model"), true, encrypted);
        assertEquals("failed:" + GameServer.DECRYPT_ERROR + ":decrypt error", encrypted.result());

        TestGame.Result missing = new TestGame.Result();
        NetworkManager.getInstance().requestGet(new HashMap<>(), DOMAIN, "/nothing", missing);
        assertTrue(missing.result().startsWith("failed:" + GameServer.NOT_FOUND));

        TestGame.Result refused = new TestGame.Result();
        NetworkManager.getInstance().requestGet(new HashMap<>(), "http://127.0.0.1:1", "/ping", refused);
        assertTrue(refused.result().startsWith("failed:-1:"));
    }

    @Test
    public void networkCheckReportsEachUrlAndBothSdkPings() throws Exception {
        NetworkManager.getInstance().initIPDomain();
        NetworkCheckManager.getInstance().init();
        CompletableFuture<String> done = new CompletableFuture<>();
        NetworkCheckManager.getInstance().checkNetworkStatus(
                new String[]{DOMAIN + "/ping", DOMAIN + "/missing", "not a url"}, 5, "wefly", done::complete);
        JSONObject result = new JSONObject(done.get(20, TimeUnit.SECONDS));
        assertEquals(1, result.getInt("result_code"));
        JSONArray custom = result.getJSONArray("result_custom");
        assertEquals(2, custom.length());
        JSONArray sdk = result.getJSONArray("result_sdk");
        assertEquals(2, sdk.length());
        for (int i = 0; i < sdk.length(); i++) {
            assertTrue(sdk.getJSONObject(i).toString(), sdk.getJSONObject(i).getJSONObject("target_ret").has("client"));
        }
    }
}
