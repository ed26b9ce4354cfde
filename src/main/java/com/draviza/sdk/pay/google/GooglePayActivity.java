/*
 * Runs one Google Play in-app purchase as a short-lived activity and reports the outcome through
 * EventPublisher. onCreate reads the caller's SDKParams, and initPay copies them into the fields
 * and connects a BillingClient. After setup, any purchases still held by the account are verified
 * first. Otherwise the product's SKU details are fetched, a server order is created, and the
 * billing flow is launched. A completed purchase comes back through onPurchasesUpdated, is
 * verified with the server and then consumed. Every end path (paySuccess, payError, payCancle,
 * payParamError) dismisses the loading dialog, publishes a ResultModel and finishes the activity.
 */
package com.draviza.sdk.pay.google;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.appsflyer.AppsFlyerLib;
import com.draviza.sdk.R;
import com.draviza.sdk.SDKManager;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.api.model.ResultModel;
import com.draviza.sdk.api.model.RoleInfo;
import com.draviza.sdk.common.callback.CreateOrderCallback;
import com.draviza.sdk.common.callback.PayCallback;
import com.draviza.sdk.service2.AccountManager;
import com.draviza.sdk.event.EventPublisher;
import com.draviza.sdk.log.Logger;
import com.draviza.sdk.pay.PayWay;
import com.draviza.sdk.util.AccountStore;
import com.draviza.sdk.util.DateUtil;
import com.draviza.sdk.util.SessionManager;
import com.draviza.sdk.param.SDKParams;
import com.facebook.appevents.AppEventsLogger;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registered as the BillingClient's PurchasesUpdatedListener, so results of the flow started in
 * launchGooglePurchaseFlow arrive at onPurchasesUpdated.
 */
public class GooglePayActivity extends FragmentActivity implements PurchasesUpdatedListener {

    /**
     * Built only in connectGooglePay. querySkuDetail, launchGooglePurchaseFlow, startConsume and
     * uploadAppsFlyer all use it, so they can run only after the connection step has run.
     */
    private BillingClient billingClient;

    /**
     * These fields are filled by initPay from SDKParams with an empty-string default, and are read
     * later by createOrder and uploadAppsFlyer.
     */
    private String mProductId;
    private String mCpOrderId;
    private String mCallbackInfo;
    private String notifyUrl;
    private String roleId;
    private String roleName;
    private String serverId;
    private String serverName;

    /**
     * enablePendingPurchases is set on the builder, and the activity itself is the purchase
     * listener. The setup result decides between finishing old purchases and starting a new one.
     */
    private void connectGooglePay() {
        billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                // A lost connection ends the whole payment as an error; no reconnect is attempted.
                payError(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, "error:onBillingServiceDisconnected");
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Reads the in-app purchases already owned by the account. If any are left
                    // here, they have not yet been consumed by this flow.
                    Purchase.PurchasesResult pur = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                    List<Purchase> list = pur.getPurchasesList();

                    // Unconsumed purchases are verified first; otherwise start a new purchase
                    if (list != null && list.size() > 0) {
                        for (Purchase purchase : list) {
                            // Each leftover purchase goes through server verification and
                            // consumption. In that case the requested product is not bought during
                            // this run.
                            verifyGooglePayResult(purchase);
                        }
                    } else {
                        querySkuDetail();
                    }
                } else {
                    // Every non-OK setup code is reported as SERVICE_UNAVAILABLE, and the
                    // library's own code survives only inside the debug message.
                    payError(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE,
                            "SERVICE_UNAVAILABLE:" + billingResult.getDebugMessage());
                }
            }
        });
    }

    /**
     * Creates the server-side order before any money moves; its order number is attached to the
     * billing flow so the purchase can later be matched back to it.
     */
    private void createOrder(final SkuDetails skuDetails) {
        SessionManager.getInstance().showLoading(this, getString(R.string.bbg_tips_order_creating));

        Map<String, String> params = new HashMap<>();
        params.put("attach", mCallbackInfo);
        params.put("cpOrderNum", mCpOrderId);
        params.put("notifyUrl", notifyUrl);
        params.put("productId", mProductId);
        params.put("productType", "inapp");
        // Uses the device clock formatted as local date and time, e.g. 2000-01-02 03:04:05.
        params.put("outCreateTime", DateUtil.format(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));

        params.put("payCurrency", skuDetails.getPriceCurrencyCode());
        // Converts micros to units, e.g. 1990000 becomes 1.99 and 1000000 becomes "1.0".
        params.put("payMoney", String.valueOf(skuDetails.getPriceAmountMicros() / 1000000.0));

         // If either the role id or the server id from the caller is empty, all four role fields
         // come from the stored RoleInfo. When none is stored, no role keys are sent at all.
         if ("".equals(roleId) || "".equals(serverId)) {
             RoleInfo roleInfo = AccountStore.getRoleInfo(this);
             if (roleInfo != null) {
                 params.put("roleId", roleInfo.getRoleId());
                 params.put("roleName", roleInfo.getRoleName());
                 params.put("serverId", roleInfo.getZoneId());
                 params.put("serverName", roleInfo.getZoneName());
             }
        } else {
             params.put("roleId", roleId);
             params.put("roleName", roleName);
             params.put("serverId", serverId);
             params.put("serverName", serverName);
        }

        // Continues to the billing flow only when the server returns a non-empty order number.
        AccountManager.getInstance().createOrder(this, params, new CreateOrderCallback() {
            @Override
            public void CreateOrderFail(int statusCode, String msg) {
                payError(statusCode, msg);
            }

            @Override
            public void CreateOrderSuccess(String orderNum) {
                // A null or empty order number counts as a failure even though the callback
                // reported success.
                if (orderNum == null || "".equals(orderNum)) {
                    payError(ResultModel.ORDER_IS_NOT_EXIST, "Create Order Exception");
                } else {
                    launchGooglePurchaseFlow(skuDetails, orderNum);
                }
            }
        });
    }

    /**
     * Requires pay_way, cp_order_id and product_id in that order. The first empty one is reported
     * as a PARAM_ERROR and ends the activity, before any field is set.
     */
    private void initPay(SDKParams sdkParams) {
        String payWay = sdkParams.get("pay_way", "");
        String cpOrderId = sdkParams.get("cp_order_id", "");
        String productId = sdkParams.get("product_id", "");

        if("".equals(payWay)){
            Logger.log("SDKParamKey.PAY_WAY can't be null");
            payParamError("SDKParamKey.PAY_WAY can't be null");
            finish();
            return;
        }
        if("".equals(cpOrderId)){
            Logger.log("SDKParamKey.CP_ORDER_ID can't be null");
            payParamError("SDKParamKey.CP_ORDER_ID can't be null");
            finish();
            return;
        }
        if("".equals(productId)){
            Logger.log("SDKParamKey.PRODUCT_ID can't be null");
            payParamError("SDKParamKey.PRODUCT_ID can't be null");
            finish();
            return;
        }

        // Optional values; a missing key leaves the field as an empty string, and createOrder's
        // role fallback depends on that.
        notifyUrl = sdkParams.get("notify_url", "");
        mCallbackInfo = sdkParams.get("callback_info", "");
        roleId = sdkParams.get("role_id", "");
        roleName = sdkParams.get("role_name", "");
        serverId = sdkParams.get("zone_id", "");
        serverName = sdkParams.get("zone_name", "");
        mCpOrderId = cpOrderId;
        mProductId = productId;

        // Only the google pay way starts a billing connection.
        if(payWay.equals(PayWay.PAY_WAY_GOOGLE)){
            connectGooglePay();
        }
    }

    /**
     * Hides the order-creation dialog, then hands the chosen SKU to Google Play's purchase screen.
     */
    private void launchGooglePurchaseFlow(SkuDetails skuDetails, String orderId){
        SessionManager.getInstance().dismissLoading();
        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder().setSkuDetails(skuDetails);

        // Stores the server order number in the purchase's profile id. verifyGooglePayResult reads
        // it back from getAccountIdentifiers to tell the server which order was paid.
        builder.setObfuscatedProfileId(orderId);
        MAPIUser user = AccountStore.getUser(this);
        if(user != null){
            // The account id is built from the game id and the stored user's uid, and is left
            // unset when no user is stored.
            builder.setObfuscatedAccountId(SDKManager.getInstance().getGameId() + user.getUid());
        }

        BillingFlowParams flowParams = builder.build();
        // The outcome is delivered asynchronously to onPurchasesUpdated, not returned here.
        billingClient.launchBillingFlow(this, flowParams);
    }

    /**
     * Same steps as payError but logged as a cancel. Both publish event 8 with the given status
     * code and message, then finish the activity.
     */
    private void payCancle(int statusCode, String msg){
        SessionManager.getInstance().dismissLoading();
        Log.d("BBGSDK", "Google in app billing cancel: " + msg);
        ResultModel resultModel = new ResultModel();
        resultModel.setStatusCode(statusCode);
        resultModel.setMsg(msg);

        EventPublisher.instance().publish(8, resultModel);
        finish();
    }

    private void payError(int statusCode, String msg){
        SessionManager.getInstance().dismissLoading();
        Log.d("BBGSDK", "Google in app billing Error: " + msg);
        ResultModel resultModel = new ResultModel();
        resultModel.setStatusCode(statusCode);
        resultModel.setMsg(msg);

        EventPublisher.instance().publish(8, resultModel);
        finish();
    }

    /**
     * Always uses ResultModel.PARAM_ERROR as the status code, for input that was missing before
     * billing started.
     */
    private void payParamError(String msg){
        SessionManager.getInstance().dismissLoading();
        Log.d("BBGSDK", "Google in app payParamError: " + msg);
        ResultModel resultModel = new ResultModel();
        resultModel.setStatusCode(ResultModel.PARAM_ERROR);
        resultModel.setMsg(msg);

        EventPublisher.instance().publish(8, resultModel);
        finish();
    }

    /**
     * The only path that publishes event 7. It is reached only after the server verified the
     * purchase and Google Play confirmed the consumption.
     */
    private void paySuccess() {
        SessionManager.getInstance().dismissLoading();
        ResultModel resultModel = new ResultModel();
        resultModel.setStatusCode(ResultModel.SUCCESS_CODE);
        resultModel.setMsg("Google Pay success");

        EventPublisher.instance().publish(7, resultModel);
        finish();
    }

    /**
     * Asks for details of the single requested product. The details carry the price and currency
     * that createOrder sends to the server.
     */
    private void querySkuDetail() {
        final List<String> skuList = new ArrayList<String>();
        skuList.add(mProductId);

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                // An OK code with an empty list is treated like a failure and reported as
                // ITEM_UNAVAILABLE.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList.size() > 0) {
                    for (SkuDetails skuDetails : skuDetailsList) {
                        // Each returned detail starts its own server order and billing flow.
                        createOrder(skuDetails);
                    }
                } else {
                    String errorInfo = billingResult.getDebugMessage();
                    payError(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, "onSkuDetailsResponse:" + errorInfo);
                }
            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The caller must pass an SDKParams object under the extra sdk_params. Without it the
        // activity reports a PARAM_ERROR and closes.
        SDKParams sdkParams = (SDKParams) intent.getSerializableExtra("sdk_params");
        if(sdkParams != null){
            initPay(sdkParams);
        }else{
            payParamError("sdkParams can't be null");
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null) {
            for (Purchase purchase : purchases) {
                verifyGooglePayResult(purchase);
                uploadAppsFlyer(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            payCancle(billingResult.getResponseCode(), billingResult.getDebugMessage());
            // finish only schedules the close, so this analytics call still runs after payCancle.
            uploadAppsFlyer(null);
        } else {
            payError(billingResult.getResponseCode(), billingResult.getDebugMessage());
            uploadAppsFlyer(null);
        }
    }

    /**
     * Posts the toast to the UI thread, so the billing and server callbacks can call it directly.
     */
    private void showToast(final String msg){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(GooglePayActivity.this, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Consuming marks the in-app item as used so it can be bought again. Success is reported only
     * once Google Play confirms the consumption.
     */
    private void startConsume(Purchase purchase){
        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String outToken) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    paySuccess();
                } else {
                    payError(billingResult.getResponseCode(), billingResult.getDebugMessage());
                }
            }
        });
    }

    /**
     * Sends the purchase's JSON, token, signature and Google order id to the server, keyed by the
     * order number stored in the profile id at launch. Only a successful verification leads to
     * consumption.
     */
    private void verifyGooglePayResult(final Purchase purchase){
        SessionManager.getInstance().showLoading(this, getString(R.string.bbg_tips_order_verify));

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("orderNum", purchase.getAccountIdentifiers().getObfuscatedProfileId());
        params.put("payResult", purchase.getOriginalJson());
        params.put("payToken", purchase.getPurchaseToken());
        params.put("signature", purchase.getSignature());
        params.put("channelOrderNum", purchase.getOrderId());

        AccountManager.getInstance().verifyOrder(this, purchase.getAccountIdentifiers().getObfuscatedProfileId(),
                params, new PayCallback() {

            @Override
            public void VerifyPayFail(int statusCode, String msg) {
                // Shows the status code to the user before the error event closes the activity.
                showToast(getString(R.string.bbg_tips_order_exception) + ":" + statusCode);
                payError(statusCode, "Error verify:" + msg);
            }

            @Override
            public void VerifyPaySuccess(String returnOrderNum) {
                // Any non-null order number, even an empty one, is enough to consume.
                if (returnOrderNum != null) {
                    startConsume(purchase);
                } else {
                    showToast(getString(R.string.bbg_tips_order_exception) + ":returnOrderNum is null");
                    payError(BillingClient.BillingResponseCode.ERROR, "Error while consuming: returnOrderNum is null");
                }
            }});
    }

    /**
     * A null purchase means the payment did not complete. It logs only a Facebook pay_cancel event
     * with the caller's order and product ids. For a real purchase it queries the SKU again to get
     * the price, then logs a Facebook purchase and an AppsFlyer af_purchase per returned detail.
     */
    private void uploadAppsFlyer(final Purchase purchase) {
        if (purchase == null) {
            Bundle params = new Bundle();
            params.putString("payChannel", "google play");
            params.putString("cpOrderNum", mCpOrderId);
            params.putString("productId", mProductId);
            AppEventsLogger.newLogger(this).logEvent("pay_cancel", params);
            return;
        }
        final List<String> skuList = new ArrayList<String>();
        skuList.add(purchase.getSku());
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                // When the details query fails or returns nothing, no analytics event is sent for
                // the purchase.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList.size() > 0) {
                    for (SkuDetails skuDetails : skuDetailsList) {
                        Map<String, Object> map = new HashMap<>();
                        map.put("price", skuDetails.getPrice());
                        map.put("title", skuDetails.getTitle());
                        map.put("description", skuDetails.getDescription());
                        map.put("priceCurrencyCode", skuDetails.getPriceCurrencyCode());
                        map.put("type", skuDetails.getType());
                        map.put("payChannel", "google play");
                        // Revenue in currency units from micros, e.g. 4990000 becomes 4.99.
                        map.put("af_revenue", skuDetails.getPriceAmountMicros() / 1000000.0);
                        map.put("af_currency", skuDetails.getPriceCurrencyCode());
                        map.put("af_content_type", skuDetails.getTitle());
                        map.put("af_content_id", purchase.getSku());
                        Logger.log("price="+skuDetails.getPrice()+"\n" +
                                "title="+skuDetails.getTitle()+"\n" +
                                "description="+skuDetails.getDescription()+"\n" +
                                "priceCurrencyCode="+skuDetails.getPriceCurrencyCode()+"\n" +
                                "type="+skuDetails.getType());

                        AppEventsLogger logger = AppEventsLogger.newLogger(GooglePayActivity.this);
                        // Currency.getInstance takes the ISO 4217 code reported by Google Play,
                        // such as USD.
                        logger.logPurchase(BigDecimal.valueOf(skuDetails.getPriceAmountMicros() / 1000000.0),
                                Currency.getInstance(skuDetails.getPriceCurrencyCode()));
                        map.put("productId", purchase.getSku());
                        map.put("orderId", purchase.getOrderId());
                        // Concatenating with an empty string turns a null developer payload into
                        // the text null instead of a null value.
                        map.put("orderNum", purchase.getDeveloperPayload()+"");
                        AppsFlyerLib.getInstance()
                                .logEvent(GooglePayActivity.this,
                                        "af_purchase", map);
                    }
                }
            }
        });
    }
}
