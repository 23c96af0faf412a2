/*
 * Stand-in for Google Play Billing (com.android.billingclient.api), the billing service of this
 * device: only the members the SDK calls.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's billing service: products come from catalog.json beside this class (unknown ids are
 * left out), every billing flow ends with the buyer cancelling unless a test marks flows paid, and
 * the purchases it holds stay owned until consumed. Every answer comes later on the main thread.
 */
public class BillingClient {
    /**
     * Set only by code among the tests: billing flows end paid.
     */
    static boolean paid = false;
    /**
     * Owned purchases by token, kept for the device across clients.
     */
    static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private static int serial = 0;

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready = false;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing in this stub, where no purchase is ever pending.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    public static final class FeatureType {
        public static final String PRODUCT_DETAILS = "fff";
        public static final String SUBSCRIPTIONS = "subscriptions";
    }

    private static BillingResult result(int code) {
        return new BillingResult(code, "");
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Becomes ready at once and always reports OK, and never calls
        // onBillingServiceDisconnected, unlike the real service, which connects asynchronously.
        ready = true;
        main.post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public BillingResult isFeatureSupported(String feature) {
        return result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener detailsListener) {
        List<String> ids = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) {
            ids.add(product.productId);
        }
        List<ProductDetails> found = ready ? catalog(ids) : null;
        main.post(() -> detailsListener.onProductDetailsResponse(
                result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED), found));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener skuListener) {
        List<SkuDetails> found = new ArrayList<>();
        for (ProductDetails details : catalog(params.skus)) {
            found.add(new SkuDetails(details));
        }
        main.post(() -> skuListener.onSkuDetailsResponse(
                result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED), ready ? found : null));
    }

    /**
     * Ignores the product type in params and the ready flag, listing every owned purchase with OK.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener purchasesListener) {
        List<Purchase> list;
        synchronized (owned) {
            list = new ArrayList<>(owned.values());
        }
        main.post(() -> purchasesListener.onQueryPurchasesResponse(result(BillingResponseCode.OK), list));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // No purchase screen is shown in this stub: the flow ends at once as cancelled unless paid
        // is set, else it yields a PURCHASED purchase whose signature is a SHA-256 digest of its
        // JSON rather than a key signature.
        if (!paid) {
            main.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
            return result(BillingResponseCode.OK);
        }
        try {
            int n = ++serial;
            JSONObject json = new JSONObject()
                    .put("orderId", "GPA." + n)
                    .put("packageName", context.getPackageName())
                    .put("productId", params.productId)
                    .put("productIds", new JSONArray().put(params.productId))
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", Purchase.PurchaseState.PURCHASED)
                    .put("purchaseToken", "purchase-token-" + n)
                    .put("obfuscatedAccountId", params.obfuscatedAccountId)
                    .put("obfuscatedProfileId", params.obfuscatedProfileId);
            String originalJson = json.toString();
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(originalJson.getBytes(StandardCharsets.UTF_8));
            Purchase purchase = new Purchase(originalJson, Base64.encodeToString(digest, Base64.NO_WRAP));
            synchronized (owned) {
                owned.put(purchase.getPurchaseToken(), purchase);
            }
            List<Purchase> list = new ArrayList<>();
            list.add(purchase);
            main.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.OK), list));
            return result(BillingResponseCode.OK);
        } catch (Exception e) {
            return new BillingResult(6, e.toString());
        }
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        boolean removed;
        synchronized (owned) {
            removed = owned.remove(params.purchaseToken) != null;
        }
        main.post(() -> consumeListener.onConsumeResponse(
                result(removed ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED), params.purchaseToken));
    }

    /**
     * The catalog entries of the ids asked for, in the order asked.
     */
    private static List<ProductDetails> catalog(List<String> ids) {
        List<ProductDetails> found = new ArrayList<>();
        try (InputStream in = BillingClient.class.getResourceAsStream("catalog.json")) {
            JSONArray products = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (String id : ids) {
                for (int i = 0; i < products.length(); i++) {
                    JSONObject product = products.getJSONObject(i);
                    if (product.getString("id").equals(id)) {
                        found.add(new ProductDetails(id, product.getString("title"), product.getString("description"),
                                product.getLong("price_micros"), product.getString("currency")));
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("billing catalog", e);
        }
        return found;
    }
}
