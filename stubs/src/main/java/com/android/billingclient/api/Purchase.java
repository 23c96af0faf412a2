/*
 * Stand-in for Google Play Billing (com.android.billingclient.api), the billing service of this
 * device: only the members the SDK calls.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

/**
 * A purchase; everything it answers is read from its original JSON.
 */
public final class Purchase {
    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        this.json = new JSONObject(originalJson);
    }

    public List<String> getProducts() {
        // Reads only productId, one entry; Play Billing also reads a productIds array.
        return Collections.singletonList(json.optString("productId"));
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public String getOrderId() {
        return json.optString("orderId");
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public long getPurchaseTime() {
        return json.optLong("purchaseTime");
    }

    public int getPurchaseState() {
        return json.optInt("purchaseState");
    }

    public AccountIdentifiers getAccountIdentifiers() {
        return new AccountIdentifiers();
    }

    public final class AccountIdentifiers {
        public String getObfuscatedAccountId() {
            return json.optString("obfuscatedAccountId");
        }

        public String getObfuscatedProfileId() {
            return json.optString("obfuscatedProfileId");
        }
    }

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }
}
