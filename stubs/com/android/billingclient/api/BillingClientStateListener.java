package com.android.billingclient.api;

/**
 * Stand-in for Google Play Billing's BillingClientStateListener (com.android.billingclient:billing).
 */
public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
