// Stand-in for Google Play Billing 3.x (not served; 4.x dropped Purchase.getSku): a purchase made by an approved billing flow.
// It stays owned until consumed. Its original JSON is computed from the product, the order id, the token and the
// obfuscated ids; the signature is a digest of that JSON (nothing signs it here).
package com.android.billingclient.api;

import java.util.List;

public final class Purchase {

    private final String sku;
    private final String orderId;
    private final String purchaseToken;
    private final String originalJson;
    private final String signature;
    private final AccountIdentifiers accountIdentifiers;

    Purchase(String sku, String orderId, String purchaseToken, String originalJson, String signature,
            String obfuscatedProfileId) {
        this.sku = sku;
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
        this.originalJson = originalJson;
        this.signature = signature;
        this.accountIdentifiers = new AccountIdentifiers(obfuscatedProfileId);
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    /** Nothing sets a developer payload in 3.x flows: always "". */
    public String getDeveloperPayload() {
        return "";
    }

    public AccountIdentifiers getAccountIdentifiers() {
        return accountIdentifiers;
    }

    public static final class PurchasesResult {
        private final List<Purchase> purchases;

        PurchasesResult(List<Purchase> purchases) {
            this.purchases = purchases;
        }

        /** null when the client is not connected. */
        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }
}
