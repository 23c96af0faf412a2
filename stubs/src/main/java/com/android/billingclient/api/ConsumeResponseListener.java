/*
 * Stand-in for Google Play Billing (com.android.billingclient.api), the billing service of this
 * device: only the members the SDK calls.
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
