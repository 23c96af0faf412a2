/*
 * Stand-in for Google Play Billing (com.android.billingclient.api), the billing service of this
 * device: only the members the SDK calls.
 */
package com.android.billingclient.api;

/**
 * A one-time product of the catalog.
 */
public final class ProductDetails {
    private final String productId;
    private final String name;
    private final String description;
    private final OneTimePurchaseOfferDetails offer;

    ProductDetails(String productId, String name, String description, long priceAmountMicros, String currency) {
        this.productId = productId;
        this.name = name;
        this.description = description;
        this.offer = new OneTimePurchaseOfferDetails(priceAmountMicros, currency);
    }

    public String getProductId() {
        return productId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return offer;
    }

    public static final class OneTimePurchaseOfferDetails {
        private final long priceAmountMicros;
        private final String currency;

        OneTimePurchaseOfferDetails(long priceAmountMicros, String currency) {
            this.priceAmountMicros = priceAmountMicros;
            this.currency = currency;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        /**
         * The currency code and the amount with two decimals in the user's locale, e.g. "USD 1.99"
         * in English and "USD 1,99" in German.
         */
        public String getFormattedPrice() {
            return String.format("%s %.2f", currency, priceAmountMicros / 1000000.0);
        }

        public String getPriceCurrencyCode() {
            return currency;
        }
    }
}
