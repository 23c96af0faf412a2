package com.cynorix.msdk.iap;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

/**
 * What GoogleBillingManager reports to the purchase module.
 */
public interface MSDKGoogleBillingListener {
    void onQuerySuccess(List<ProductDetails> skuList);

    void onQuerySkuSuccess(List<SkuDetails> skuList);

    /**
     * @param productDetails null when the product's details were not queried before
     */
    void onPurchaseSuccess(Purchase purchase, ProductDetails productDetails);

    void onSetupSuccess();

    void onSetupFailed(String errorMsg);

    void onBillingServiceDisconnected();

    void onConsumeSuccess(String purchaseToken);

    void onFail(GoogleBillingManager.GoogleBillingTag tag, int responseCode, String errorMsg);

    /**
     * A failure with no Play response code.
     */
    void onError(GoogleBillingManager.GoogleBillingTag tag, String errorMsg);
}
