package com.cynorix.msdk.iap;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

/**
 * Result of the SkuDetails query of one product before its purchase.
 */
public interface MQuerySkuDetailListener {
    void onQuerySuccess(List<SkuDetails> skuDetailList);

    void onQueryFailed();
}
