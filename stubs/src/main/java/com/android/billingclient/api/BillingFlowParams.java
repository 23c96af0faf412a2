/*
 * Stand-in for Google Play Billing (com.android.billingclient.api), the billing service of this
 * device: only the members the SDK calls.
 */
package com.android.billingclient.api;

import java.util.List;

public final class BillingFlowParams {
    final String productId;
    final String obfuscatedAccountId;
    final String obfuscatedProfileId;

    private BillingFlowParams(String productId, String obfuscatedAccountId, String obfuscatedProfileId) {
        this.productId = productId;
        this.obfuscatedAccountId = obfuscatedAccountId;
        this.obfuscatedProfileId = obfuscatedProfileId;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String productId;
        private String obfuscatedAccountId = "";
        private String obfuscatedProfileId = "";

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> list) {
            // Only the first entry's product id is kept, and an empty list throws
            // IndexOutOfBoundsException here; the real builder keeps the whole list.
            productId = list.get(0).productDetails.getProductId();
            return this;
        }

        public Builder setSkuDetails(SkuDetails skuDetails) {
            productId = skuDetails.getSku();
            return this;
        }

        public Builder setObfuscatedAccountId(String obfuscatedAccountId) {
            this.obfuscatedAccountId = obfuscatedAccountId;
            return this;
        }

        public Builder setObfuscatedProfileId(String obfuscatedProfileId) {
            this.obfuscatedProfileId = obfuscatedProfileId;
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(productId, obfuscatedAccountId, obfuscatedProfileId);
        }
    }

    public static final class ProductDetailsParams {
        final ProductDetails productDetails;

        private ProductDetailsParams(ProductDetails productDetails) {
            this.productDetails = productDetails;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private ProductDetails productDetails;

            public Builder setProductDetails(ProductDetails productDetails) {
                this.productDetails = productDetails;
                return this;
            }

            public ProductDetailsParams build() {
                return new ProductDetailsParams(productDetails);
            }
        }
    }
}
