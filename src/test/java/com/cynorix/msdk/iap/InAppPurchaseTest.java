/*
 * Exercises the Google Play purchase flow through InAppPurchaseManager: init, product query, buy
 * with and without payment, receipt upload to the test server, consume, resending of stored
 * orders, and the retry after the first user info. Each result is checked through the JSON Unity
 * receives and through a listener that records what it hears. Before every test, setUp starts the
 * SDK, sets a user whose account, role and zone IDs end up in each stored order, and initialises
 * purchases. PlayBilling.setPaid decides whether a buy completes; tearDown turns it off again so
 * unpaid is the default.
 */
package com.cynorix.msdk.iap;

import android.content.SharedPreferences;

import com.android.billingclient.api.PlayBilling;
import com.cynorix.msdk.MSDKManager;
import com.cynorix.msdk.TestGame;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest {
    /**
     * Listener events as short strings such as "paid <id>" or "error <code>", so tests can check
     * which callbacks ran.
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * Unity's answer to the process's first initIAP; later ones reuse the connected client.
     */
    private static String initResult;

    @Before
    public void setUp() throws Exception {
        TestGame.startSdk("");
        MSDKManager.getInstance().init();
        HashMap<String, String> user = new HashMap<>();
        user.put("accountId", "acc-1");
        user.put("roleId", "role-2");
        user.put("zoneId", "3");
        MSDKManager.getInstance().setUserInfo(user);
        // Set anew before each test because heard belongs to the test instance that JUnit builds
        // per test.
        InAppPurchaseManager.setPurchaseListener(new InAppPurchaseListener() {
            public void onInitSuccess() {
                heard.add("init");
            }

            public void onQuerySuccess(List<ProductInfo> productInfos) {
                heard.add("query " + productInfos.size());
            }

            public void onPurchaseSuccess(String orderId) {
                heard.add("paid " + orderId);
            }

            public void onError(int errorCode, String errorMsg) {
                heard.add("error " + errorCode);
            }
        });
        int mark = TestGame.unityMark();
        InAppPurchaseManager.initIAP(TestGame.start());
        // initResult is static, so it survives into later test instances; only the first one waits
        // for the init message and checks the init callback.
        if (initResult == null) {
            initResult = TestGame.unityMessage("OnCallbackPaymentInit", mark);
            assertTrue(heard.contains("init"));
        }
        // Runs pending main-thread work so callbacks queued during setup are delivered before the
        // test body starts.
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        PlayBilling.setPaid(false);
    }

    @Test
    public void initConnectsToTheBillingService() {
        assertEquals("{\"status\":0,\"res\":\"success\"}", initResult);
    }

    @Test
    public void queryListsTheCatalogProductsOnly() throws Exception {
        int mark = TestGame.unityMark();
        // The middle ID is not in the catalog, so two products come back; the first entry is the
        // first ID asked for.
        InAppPurchaseManager.queryProductsDetail(Arrays.asList("wefly_gems_100", "wefly_no_such_product", "wefly_gems_500"));
        JSONObject result = new JSONObject(TestGame.unityMessage("OnCallbackPaymentQuery", mark));
        assertEquals(0, result.getInt("status"));
        JSONArray products = result.getJSONArray("productsList");
        assertEquals(2, products.length());
        JSONObject gems = products.getJSONObject(0);
        assertEquals("wefly_gems_100", gems.getString("productId"));
        // productPrice is in hundredths of the currency unit: USD 1.99 becomes 199.
        assertEquals(199, gems.getInt("productPrice"));
        assertEquals("USD", gems.getString("currency"));
        assertEquals("USD 1.99", gems.getString("formatPrice"));
        assertTrue(heard.contains("query 2"));
    }

    @Test
    public void unpaidBuyEndsCancelledWithTheOrderStored() throws Exception {
        int mark = TestGame.unityMark();
        InAppPurchaseManager.buy("wefly_gems_100", "");
        JSONObject result = new JSONObject(TestGame.unityMessage("OnCallbackPaymentBuy", mark));
        assertEquals(InAppPurchaseManager.Purchase_Code_PurchaseUserCancel, result.getInt("status"));
        assertEquals("1USER_CANCELED", result.getString("res"));
        assertTrue(heard.contains("error 3005"));
        SharedPreferences orders = orders();
        // Orders are keyed by the developer payload, a JSON of zone z, role r and pay ID p from
        // setUp's user; the key is found by prefix because the pay ID is generated.
        String devLoad = orders.getAll().keySet().stream().filter(k -> k.startsWith("{\"z\":\"3\",\"r\":\"role-2\",\"p\":\"pay-")).findFirst().orElse("");
        assertEquals("acc-1", new JSONObject(orders.getString(devLoad, "{}")).getString("accountId"));
        // The purchase event is expected to follow too, so the test waits until it is seen.
        TestGame.await(() -> TestGame.seen("__purchase_event__"));
    }

    /**
     * The orders that the purchase module stored, by developer payload.
     */
    private static SharedPreferences orders() throws Exception {
        // mPreference is private in GoogleBillingManager, so it is read by reflection.
        return (SharedPreferences) TestGame.field(GoogleBillingManager.getInstance(), "mPreference");
    }

    @Test
    public void paidBuyUploadsTheReceiptConsumesAndSucceeds() throws Exception {
        PlayBilling.setPaid(true);
        int mark = TestGame.unityMark();
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY); // Play shows "USD 8,99"
        JSONObject result;
        try {
            InAppPurchaseManager.buy("wefly_gems_500", "sub-1");
            // With a German default locale the local_price assertion below checks that the price
            // still reaches the receipt as 8.99 with a point.
            result = new JSONObject(TestGame.unityMessage("OnCallbackPaymentBuy", mark));
        } finally {
            // Restored even if buy fails, so other tests keep their own number format.
            Locale.setDefault(locale);
        }
        assertEquals(result.toString(), 0, result.getInt("status"));
        String payId = result.getString("orderId");
        assertTrue(payId.startsWith("pay-"));
        assertTrue(heard.contains("paid " + payId));
        String upload = TestGame.requests().stream().filter(r -> r.startsWith("POST /payment/v1/upload-receipt")).findFirst().get();
        // A recorded request is its request line followed by the body; the JSON body starts at the
        // first brace.
        JSONObject receipt = new JSONObject(upload.substring(upload.indexOf('{')));
        assertEquals(payId, receipt.getString("pay_id"));
        assertEquals("sub-1", receipt.getString("sub_product_id"));
        assertEquals("8.99", receipt.getString("local_price"));
        assertEquals("role-2", receipt.getString("role_id"));
        assertTrue(receipt.getString("third_pay_id").startsWith("GPA."));
        // Consuming happens later; the wait ends when Play holds no owned purchase.
        TestGame.await(() -> PlayBilling.ownedCount() == 0);
        JSONObject event = new JSONObject(TestGame.event("__purchase_event__", true).getString("event_desc"));
        assertEquals(payId, event.getString("pay_id"));
        assertEquals("wefly_gems_500", event.getString("product_id"));
    }

    @Test
    public void resentPurchasesReportTheirOwnProducts() throws Exception {
        PlayBilling.setPaid(true);
        SharedPreferences orders = orders();
        String[] bought = {"wefly_starter_pack", "wefly_gems_500"};
        // Each round stores one more paid order whose receipt upload fails, so the purchase stays
        // owned and stored; a later buy resends the stored ones, which is why the second round
        // expects two failures.
        for (int i = 0; i < bought.length; i++) {
            int stored = orders.getAll().size();
            int mark = TestGame.unityMark();
            InAppPurchaseManager.buy(bought[i], "");
            // Polls storage every 10 ms, failing after 20 s, until the new order is stored; only
            // then is the server stopped.
            for (long end = System.currentTimeMillis() + 20000; orders.getAll().size() == stored; Thread.sleep(10)) {
                assertTrue("timed out", System.currentTimeMillis() < end);
            }
            TestGame.server.stop(); // ordered; the receipt uploads that follow find no server
            try {
                int failures = i + 1; // this purchase, and the earlier ones that buy resends
                TestGame.await(() -> {
                    synchronized (UnityPlayer.messages) {
                        return UnityPlayer.messages.subList(mark, UnityPlayer.messages.size()).stream()
                                .filter(m -> m.contains("OnCallbackPaymentBuy({\"status\":3004")).count() == failures;
                    }
                });
            } finally {
                // Restarted even if the wait fails, so later tests still have a server.
                TestGame.server.start();
            }
        }
        // Cleared so only the uploads made by the retry below are read.
        TestGame.server.requests.clear();
        // With the server back, retryPurchase resends both stored purchases; each upload and its
        // purchase event must name that purchase's own product.
        InAppPurchaseManager.instance().retryPurchase();
        TestGame.await(() -> PlayBilling.ownedCount() == 0);
        List<String> products = new ArrayList<>();
        for (String upload : TestGame.requests()) {
            if (upload.startsWith("POST /payment/v1/upload-receipt")) {
                JSONObject receipt = new JSONObject(upload.substring(upload.indexOf('{')));
                String payId = receipt.getString("pay_id");
                // The event is found by its pay ID and code 300, which ties each receipt to the
                // event of the same purchase.
                JSONObject event = new JSONObject(TestGame.event("__purchase_event__", "\"pay_id\":\"" + payId + "\",\"code\":300", true).getString("event_desc"));
                assertEquals(receipt.getString("product_id"), event.getString("product_id"));
                products.add(event.getString("product_id"));
            }
        }
        // Sorted so the check does not depend on the order the uploads were made in.
        products.sort(null);
        assertEquals(Arrays.asList("wefly_gems_500", "wefly_starter_pack"), products);
    }

    @Test
    public void refusedReceiptAndEmptySkuFail() throws Exception {
        int mark = TestGame.unityMark();
        JSONObject purchase = new JSONObject().put("sku", "wefly_gems_100").put("developerPayload", "{\"z\":\"3\",\"r\":\"role-2\",\"p\":\"pay-unknown\"}")
                .put("orderId", "GPA.x").put("originalJson", "{}").put("signature", "s");
        // Fed in directly as a purchase event; the server refuses the unknown pay ID and its
        // reason comes back to Unity as an upload failure.
        InAppPurchaseManager.nativeInAppPurchaseEvent_Java(300, 0, purchase.toString());
        JSONObject result = new JSONObject(TestGame.unityMessage("OnCallbackPaymentBuy", mark));
        assertEquals(InAppPurchaseManager.Purchase_Code_PurchaseUploadFailed, result.getInt("status"));
        assertEquals("unknown pay id", result.getString("res"));

        TestGame.server.requests.clear();
        mark = TestGame.unityMark();
        InAppPurchaseManager.buy("", "");
        // An empty product ID is expected to stop the buy before any payment request or Unity
        // answer; the sleep and the looper run give a wrongly started buy time to show up.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertFalse(TestGame.server.requests.toString().contains("/payment/"));
        synchronized (UnityPlayer.messages) {
            assertFalse(UnityPlayer.messages.subList(mark, UnityPlayer.messages.size()).toString().contains("OnCallbackPaymentBuy"));
        }
    }

    @Test
    public void firstUserInfoRetriesThePurchasesOnce() throws Exception {
        InAppPurchaseManager.queryProductsDetail(Arrays.asList("wefly_gems_100"));
        // Reads from the last message already sent, so this query's answer is consumed before the
        // mark taken below.
        TestGame.unityMessage("OnCallbackPaymentQuery", TestGame.unityMark() - 1);
        Field flag = MSDKManager.class.getDeclaredField("isSetUserInfo");
        flag.setAccessible(true);
        // setUp already set user info, so the flag is reset by reflection to make the next call
        // count as the first.
        flag.set(MSDKManager.getInstance(), false);
        HashMap<String, String> user = new HashMap<>();
        user.put("accountId", "acc-9");
        int mark = TestGame.unityMark();
        // The first user info is expected to retry purchases, which shows up here as a new query
        // answer.
        MSDKManager.getInstance().setUserInfo(user);
        TestGame.unityMessage("OnCallbackPaymentQuery", mark);
        mark = TestGame.unityMark();
        MSDKManager.getInstance().setUserInfo(user);
        // The second call must not retry again: after waiting and running the looper, no query
        // answer follows the mark.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        synchronized (UnityPlayer.messages) {
            assertFalse(UnityPlayer.messages.subList(mark, UnityPlayer.messages.size()).toString().contains("OnCallbackPaymentQuery"));
        }
    }
}
