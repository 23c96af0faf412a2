/*
 * Stand-in for Google Play Billing (com.android.billingclient.api), the billing service of this
 * device: only the members the SDK calls.
 */
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list);
}
