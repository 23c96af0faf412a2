package com.cynorix.msdk.iap;

import com.android.billingclient.api.ProductDetails;

import java.util.List;

/**
 * Result of the details query of one product before its purchase.
 */
public interface MQueryProductDetailListener {
    void onQuerySuccess(List<ProductDetails> productDetailsList);

    void onQueryFailed();
}
