// Stand-in for Google Play Billing 3.x (not served; 4.x dropped Purchase.getSku): told when the billing connection is set up or lost.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
