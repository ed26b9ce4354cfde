// Stand-in for Google Play Billing 3.x (not served; 4.x dropped Purchase.getSku). It answers unpaid: a small
// in-memory catalogue of products (addProduct), and no purchase exists until a test's own call approves the next
// billing flow (approveNextPurchase); an unapproved flow ends with USER_CANCELED. An approved flow makes a purchase
// that stays owned (queryPurchases) until consumed. State is static; listener callbacks are posted to the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";

        private SkuType() {
        }
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds without any checks. The real Play Billing 3.x build() throws
         * IllegalArgumentException when no listener was set or when enablePendingPurchases() was
         * not called; here enablePendingPurchases does nothing.
         */
        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    // Static state: sku -> {price micros, currency}; purchase token -> owned purchase.
    private static final Map<String, Object[]> CATALOGUE = new LinkedHashMap<>();
    private static final Map<String, Purchase> OWNED = new LinkedHashMap<>();
    private static int approvals;
    private static int purchaseCount;

    static {
        reset();
    }

    private final String packageName;
    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean connected;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.packageName = context.getPackageName();
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        // The connection always succeeds with OK after one turn of the main looper. The real
        // client binds to the Play service and can report a failure, and
        // onBillingServiceDisconnected is never called here.
        mainHandler.post(() -> {
            connected = true;
            stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
        });
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!connected) {
            // When not connected, the stub returns a null list and nothing else. Unlike the real
            // PurchasesResult, this one has no response code to say why.
            return new Purchase.PurchasesResult(null);
        }
        List<Purchase> list = new ArrayList<>();
        if (SkuType.INAPP.equals(skuType)) {
            synchronized (BillingClient.class) {
                list.addAll(OWNED.values());
            }
        }
        return new Purchase.PurchasesResult(list);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> found = new ArrayList<>();
        final BillingResult result;
        if (!connected) {
            result = new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
        } else {
            result = new BillingResult(BillingResponseCode.OK, "");
            if (SkuType.INAPP.equals(params.type)) {
                synchronized (BillingClient.class) {
                    for (String sku : params.skus) {
                        Object[] product = CATALOGUE.get(sku);
                        if (product != null) {
                            found.add(new SkuDetails(sku, SkuType.INAPP, (Long) product[0], (String) product[1]));
                        }
                    }
                }
            }
        }
        mainHandler.post(() -> responseListener.onSkuDetailsResponse(result, found));
    }

    /**
     * No purchase screen is shown. The outcome depends only on whether the item is owned and on
     * the approvals that tests added; every approved flow consumes one approval.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!connected) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
        }
        if (params.skuDetails == null) {
            return new BillingResult(BillingResponseCode.DEVELOPER_ERROR, "SKU details are missing");
        }
        final String sku = params.skuDetails.getSku();
        final BillingResult result;
        final List<Purchase> purchases;
        synchronized (BillingClient.class) {
            boolean owned = false;
            for (Purchase p : OWNED.values()) {
                owned |= p.getSku().equals(sku);
            }
            if (owned) {
                result = new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned.");
                purchases = null;
            } else if (approvals == 0) {
                result = new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled the purchase.");
                purchases = null;
            } else {
                approvals--;
                Purchase purchase = newPurchase(sku, params.obfuscatedAccountId, params.obfuscatedProfileId);
                OWNED.put(purchase.getPurchaseToken(), purchase);
                result = new BillingResult(BillingResponseCode.OK, "");
                purchases = Collections.singletonList(purchase);
            }
        }
        mainHandler.post(() -> {
            if (listener != null) {
                listener.onPurchasesUpdated(result, purchases);
            }
        });
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener consumeListener) {
        final BillingResult result;
        synchronized (BillingClient.class) {
            result = OWNED.remove(params.purchaseToken) != null
                    ? new BillingResult(BillingResponseCode.OK, "")
                    : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned.");
        }
        mainHandler.post(() -> consumeListener.onConsumeResponse(result, params.purchaseToken));
    }

    private Purchase newPurchase(String sku, String accountId, String profileId) {
        int n = ++purchaseCount;
        String orderId = String.format("GPA.3300-0000-0000-%05d", n);
        String token = "purchase-token-" + n + "-" + sku;
        JSONObject json = new JSONObject();
        try {
            json.put("orderId", orderId);
            json.put("packageName", packageName);
            json.put("productId", sku);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 0);
            json.put("purchaseToken", token);
            json.put("quantity", 1);
            json.putOpt("obfuscatedAccountId", accountId);
            json.putOpt("obfuscatedProfileId", profileId);
            json.put("acknowledged", false);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        String originalJson = json.toString();
        return new Purchase(sku, orderId, token, originalJson, digest(originalJson), profileId);
    }

    private static String digest(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(hash);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Test hook: the next billing flow (one per call) is paid instead of cancelled. */
    public static synchronized void approveNextPurchase() {
        approvals++;
    }

    /** Test hook: adds (or reprices) an in-app product; currency is an ISO 4217 code such as "KRW". */
    public static synchronized void addProduct(String sku, long priceAmountMicros, String currencyCode) {
        Currency.getInstance(currencyCode);
        CATALOGUE.put(sku, new Object[] {priceAmountMicros, currencyCode});
    }

    /** Test hook: the purchases owned now (bought, not yet consumed), oldest first. */
    public static synchronized List<Purchase> getOwnedPurchases() {
        return new ArrayList<>(OWNED.values());
    }

    /** Test hook: no purchases or approvals, and the default catalogue. */
    public static synchronized void reset() {
        OWNED.clear();
        approvals = 0;
        CATALOGUE.clear();
        addProduct("lom_kr_1", 1_100_000_000L, "KRW");
        addProduct("lom_kr_2", 5_500_000_000L, "KRW");
        addProduct("lom_kr_3", 11_000_000_000L, "KRW");
        addProduct("lom_kr_4", 55_000_000_000L, "KRW");
    }
}
