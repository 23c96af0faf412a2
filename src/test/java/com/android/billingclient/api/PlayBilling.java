package com.android.billingclient.api;

/**
 * Test-only access to the billing stand-in: marks flows paid, and shows what the device owns.
 */
public final class PlayBilling {
    public static void setPaid(boolean paid) {
        BillingClient.paid = paid;
    }

    public static int ownedCount() {
        synchronized (BillingClient.owned) {
            return BillingClient.owned.size();
        }
    }
}
