// Stand-in for Google Play Billing 3.x (not served; 4.x dropped Purchase.getSku): told how a billing flow ended.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
