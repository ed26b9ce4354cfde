// Stand-in for Google Play Billing 3.x (not served; 4.x dropped Purchase.getSku): told how a consume ended.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
