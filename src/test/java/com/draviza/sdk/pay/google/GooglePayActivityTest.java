/*
 * These Robolectric tests drive GooglePayActivity from the game page's recharge call and from the
 * SDK's pay entry points, against StubServer and the test BillingClient. Each outcome is read back
 * from server orders, SDK events 7 and 8, page callbacks, the pending orders in AccountStore and
 * the logged app events. setUp empties all of that shared state and starts KrMainActivity, keeping
 * the account screen it starts as accountScreen. Most tests call login so the SDK has a user, then
 * move the clock two seconds before paying so that the repeat-click guard lets the pay call
 * through.
 */
package com.draviza.sdk.pay.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.draviza.sdk.DraviZaSdk;
import com.draviza.sdk.R;
import com.draviza.sdk.SDKManager;
import com.draviza.sdk.api.model.ResultModel;
import com.draviza.sdk.common.MAPIAccountKRActivity;
import com.draviza.sdk.event.SDKEventReceiver;
import com.draviza.sdk.event.Subscribe;
import com.draviza.sdk.exception.ActivityNullPointerException;
import com.draviza.sdk.param.SDKParams;
import com.draviza.sdk.pay.PaymentResult;
import com.draviza.sdk.service.DraviZaService;
import com.draviza.sdk.util.AccountStore;
import com.facebook.appevents.AppEventsLogger;
import com.kr.lom.google.Host;
import com.kr.lom.google.KrMainActivity;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubserver.Order;
import stubserver.StubServer;

/** Google Play pay from the game's recharge call, its rule cases and pending payments. */
@RunWith(RobolectricTestRunner.class)
public class GooglePayActivityTest {
    /**
     * Filled by the receiver in setUp as "event code message", for example "7 0 Google Pay
     * success". Tests compare the whole list, so any extra or missing event fails them.
     */
    private final List<String> events = new ArrayList<>();
    private StubServer server;
    private KrMainActivity main;
    /**
     * Kept so that login() can build a fresh account screen from it each time; the
     * refused-verification test logs in twice.
     */
    private Intent accountScreen;

    @Before
    public void setUp() {
        server = Host.server();
        // Receivers from earlier tests stay attached to the process-wide publisher, so they are
        // cleared before this test's receiver is created just below.
        Host.detachAllReceivers();
        // Owned purchases and logged app events are process-wide records; resetting them lets each
        // test count from empty.
        BillingClient.reset();
        AppEventsLogger.reset();
        new SDKEventReceiver() {
            // Event 7 is the paid result and event 8 the failed one. Both are recorded with the
            // status code and message of the ResultModel.
            @Subscribe(event = 7) void paid(ResultModel r) { events.add("7 " + r.getStatusCode() + " " + r.getMsg()); }
            @Subscribe(event = 8) void failed(ResultModel r) { events.add("8 " + r.getStatusCode() + " " + r.getMsg()); }
        };
        // Moves the clock past the click guard left over from earlier tests before the main
        // activity starts.
        Host.allowNextClick();
        main = Robolectric.buildActivity(KrMainActivity.class, new Intent().putExtra("preloadPath", "/data/game/"))
                .setup().get();
        // With the protocol already agreed, login() can go straight to the guest button without
        // the agree step.
        AccountStore.setProtocolAgreed(main, true);
        // KrMainActivity starts the account screen only after its network work. Peeking leaves the
        // intent queued, so started() on the next line takes it off before any pay screen is
        // queued.
        Host.waitUntil("the account screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        accountScreen = started();
    }

    @Test
    public void rechargePaysOnGooglePlayAndTheBackendThenAnswersTheGame() {
        login();
        // Without this call the next purchase ends as cancelled, as the cancelled-purchase test
        // shows.
        BillingClient.approveNextPurchase();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        EgretNativeAndroid page = EgretNativeAndroid.getLastInstance();
        // The page gives role, server, product (under apple_shopid) and extData. The assertions
        // below find each of them in the server's order.
        page.callNativeFromPage("recharge", "{\"role_id\":7,\"role_name\":\"Hero\",\"server_id\":3,"
                + "\"server_name\":\"Asia\",\"apple_shopid\":\"lom_kr_2\",\"extData\":\"ext-9\"}");
        pay();

        Order order = server.orders().get(0);
        // Price and currency come from the product details of lom_kr_2, and extData becomes the
        // order's attach field.
        assertEquals("lom_kr_2 5500.0 KRW 7 Hero 3 Asia ext-9", order.getProductId() + " " + order.get("payMoney")
                + " " + order.get("payCurrency") + " " + order.get("roleId") + " " + order.get("roleName") + " "
                + order.get("serverId") + " " + order.get("serverName") + " " + order.get("attach"));
        // The recharge message has no cp order id, so one is generated with this prefix.
        assertTrue(order.getCpOrderNum().startsWith("cp_order_id_"));
        assertTrue(order.isVerified());
        assertTrue(order.getVerified("payResult").contains("\"obfuscatedProfileId\":\"" + order.getOrderNum() + "\""));
        assertEquals(Arrays.asList("7 0 Google Pay success"), events);
        List<EgretNativeAndroid.PageCall> calls = page.getPageCalls();
        assertEquals("rechargeCB(支付成功!)", calls.get(calls.size() - 1).toString());
        // A verified purchase is consumed and leaves no pending entry behind.
        assertTrue(BillingClient.getOwnedPurchases().isEmpty());
        assertTrue(AccountStore.getPendingOrders(main).isEmpty());
        // The first logged app event is the purchase, with the order's amount and currency.
        AppEventsLogger.LoggedEvent purchase = AppEventsLogger.getLoggedEvents().get(0);
        assertEquals("fb_mobile_purchase 5500.0 KRW",
                purchase.name + " " + purchase.valueToSum + " " + purchase.params.getString("fb_currency"));
    }

    @Test
    public void payChecksItsWayGuardsRepeatsAndTheChannelStartsGooglePay() throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        // The activity is checked first, then the params, then pay_way. The value "Google" is
        // rejected, so only the lowercase "google" is accepted.
        assertThrows(ActivityNullPointerException.class, () -> DraviZaSdk.defaultSdk().pay(null, params("google", "1", "p")));
        assertThrows(IllegalArgumentException.class, () -> DraviZaSdk.defaultSdk().pay(main, null));
        assertThrows(IllegalArgumentException.class, () -> DraviZaSdk.defaultSdk().pay(main, params(null, "1", "p")));
        assertThrows(IllegalArgumentException.class, () -> DraviZaSdk.defaultSdk().pay(main, params("Google", "1", "p")));
        // Two calls with no clock move between them: only the first (cp order "1") starts the pay
        // screen and the second is dropped, so nothing else is queued.
        DraviZaSdk.defaultSdk().pay(main, params("google", "1", "p"));
        DraviZaSdk.defaultSdk().pay(main, params("google", "2", "p"));
        assertEquals("1", cpOrderId(startedPay()));
        assertNull(started());

        // The clock has still not moved, yet SDKManager's pay and purchase both start the pay
        // screen. The queue gives back the purchase call's intent ("4") before the pay call's
        // ("3").
        SDKManager.getInstance().pay(main, params("google", "3", "p"));
        SDKManager.getInstance().purchase(main, params("google", "4", "p"));
        assertEquals("4", cpOrderId(startedPay()));
        assertEquals("3", cpOrderId(startedPay()));
    }

    @Test
    public void missingParamsAndUnknownProductsEndBeforeAnyOrder() {
        login();
        // No sdk_params extra at all. The next three calls blank one parameter each. Each ends in
        // event 8 with code 50001 naming what is missing.
        payWith(null);
        payWith(params("", "1", "lom_kr_1"));
        payWith(params("google", "", "lom_kr_1"));
        payWith(params("google", "1", ""));
        // An unknown product passes the parameter checks but fails at product details with code 4.
        payWith(params("google", "1", "lom_kr_99"));
        assertEquals(Arrays.asList("8 50001 sdkParams can't be null", "8 50001 SDKParamKey.PAY_WAY can't be null",
                "8 50001 SDKParamKey.CP_ORDER_ID can't be null", "8 50001 SDKParamKey.PRODUCT_ID can't be null",
                "8 4 onSkuDetailsResponse:"), events);
        // None of these cases reaches the server, so no order exists.
        assertTrue(server.orders().isEmpty());
    }

    @Test
    public void cancelledPurchaseEndsInEvent8WithTheStoredRole() throws Exception {
        login();
        EgretNativeAndroid page = EgretNativeAndroid.getLastInstance();
        // The stored role supplies the order's role fields, because the pay params below carry
        // none.
        page.callNativeFromPage("RoleData", "{\"role_id\":\"r5\",\"role_name\":\"Mage\",\"role_level\":\"12\","
                + "\"server_id\":\"s2\",\"server_name\":\"Seoul\"}");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        // No approveNextPurchase, so the test billing client reports that the user cancelled.
        DraviZaSdk.defaultSdk().pay(main, params("google", "cp-1", "lom_kr_1"));
        pay();

        Order order = server.orders().get(0);
        // The role comes from RoleData, and lom_kr_1 is priced at 1100.0.
        assertEquals("r5 Mage s2 Seoul 1100.0", order.get("roleId") + " " + order.get("roleName") + " "
                + order.get("serverId") + " " + order.get("serverName") + " " + order.get("payMoney"));
        assertFalse(order.isVerified());
        assertEquals(Arrays.asList("8 1 User canceled the purchase."), events);
        // No rechargeCB reaches the page; the cancel is reported through event 8 and the
        // pay_cancel app event only.
        assertFalse(page.getPageCalls().toString().contains("rechargeCB"));
        assertEquals("pay_cancel", AppEventsLogger.getLoggedEvents().get(0).name);
    }

    @Test
    public void refusedVerificationStaysPendingAndTheNextLoginRetriesIt() throws Exception {
        login();
        BillingClient.approveNextPurchase();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        DraviZaSdk.defaultSdk().pay(main, params("google", "cp-2", "lom_kr_3"));
        // Built with create() only, so that the test can step the main looper itself and catch the
        // loading dialog.
        Activity activity = Robolectric.buildActivity(GooglePayActivity.class, startedPay()).create().get();
        // Runs one main-looper task at a time until the latest dialog shows the order-creation
        // text, failing after 20 tasks.
        for (int i = 0; !Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("주문 생성 중"); i++) {
            assertTrue("the order's loading dialog", i < 20);
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // The backend makes the order, then forgets it (its state is reset) before the purchase reaches it.
        for (long end = System.currentTimeMillis() + 15000; server.orders().isEmpty(); Thread.sleep(5)) {
            assertTrue("the order", System.currentTimeMillis() < end);
        }
        String orderNum = server.orders().get(0).getOrderNum();
        // After the reset the server no longer knows the order, so verification is refused with
        // 510024.
        server.reset();
        Host.waitUntil("the refusal", activity::isFinishing);
        assertEquals("주문 처리 오류:510024", ShadowToast.getTextOfLatestToast());
        // The refused purchase is not consumed; it stays owned and is saved as a pending order.
        assertEquals(1, BillingClient.getOwnedPurchases().size());
        List<PaymentResult> pending = AccountStore.getPendingOrders(main);
        assertEquals(orderNum + " lom_kr_3", pending.get(0).getOrderNum() + " " + pending.get(0).getProductName());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        DraviZaSdk.defaultSdk().pay(main, params("google", "cp-3", "lom_kr_1"));
        // The owned purchase is refused a second time, giving two identical events, and no new
        // order is made for cp-3.
        pay(); // the owned purchase is verified first (refused again), before any new order
        assertEquals(Collections.nCopies(2, "8 510024 Error verify:order does not exist"), events);
        assertTrue(server.orders().isEmpty());

        PaymentResult bought = AccountStore.getPendingOrders(main).get(0);
        // The stored pending order is rewritten with an earlier purchase time and saved again
        // before the next login.
        bought.setPurchaseDate("2024-05-01 10:00:00"); // bought a while before this login
        AccountStore.savePendingOrder(main, bought);
        // The login's activity starts DraviZaService with the pending order's number and pay token
        // as extras.
        Intent retry = shadowOf(login()).getNextStartedService();
        assertEquals(orderNum, retry.getStringExtra("orderNum"));
        assertEquals(pending.get(0).getPayToken(), retry.getStringExtra("payToken"));
        // The service is run by hand from that intent and stops itself when it is done.
        DraviZaService service = Robolectric.buildService(DraviZaService.class, retry).create().startCommand(0, 1).get();
        Host.waitUntil("the retry", () -> shadowOf(service).isStoppedBySelf());
        PaymentResult kept = AccountStore.getPendingOrders(main).get(0);
        // The order is still unknown to the server, so the entry stays in the list with its number
        // and purchase time unchanged.
        assertEquals(orderNum + " 2024-05-01 10:00:00", kept.getOrderNum() + " " + kept.getPurchaseDate());
    }

    @Test
    public void draviZaServiceVerifiesAPendingPaymentOfAKnownOrderAndItLeavesTheList() throws Exception {
        login();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        DraviZaSdk.defaultSdk().pay(main, params("google", "cp-4", "lom_kr_4"));
        // The cancelled purchase leaves the backend order open, so a later verification can find
        // it.
        pay(); // cancelled: the backend's order stays open
        String orderNum = server.orders().get(0).getOrderNum();
        // A pending payment for that known order, with a token the server will record on
        // verification.
        PaymentResult paid = new PaymentResult();
        paid.setOrderNum(orderNum);
        paid.setPayToken("purchase-token-x");
        AccountStore.savePendingOrder(main, paid);

        Intent retry = shadowOf(login()).getNextStartedService();
        Robolectric.buildService(DraviZaService.class, retry).create().startCommand(0, 1);
        // The service removes the entry once the server accepts the verification.
        Host.waitUntil("the verification", () -> AccountStore.getPendingOrders(main).isEmpty());
        assertEquals("purchase-token-x", server.order(orderNum).getVerified("payToken"));
    }

    /** Logs the game in as a guest through the account screen it started; gives the screen. */
    private MAPIAccountKRActivity login() {
        // A fresh account screen is built from the saved intent, so this works for every login in
        // a test.
        MAPIAccountKRActivity account = Robolectric.buildActivity(MAPIAccountKRActivity.class, accountScreen).setup().get();
        // clear_btn is clicked first whenever it is visible.
        if (account.findViewById(R.id.clear_btn).isShown()) {
            account.findViewById(R.id.clear_btn).performClick();
        }
        account.findViewById(R.id.guest_login_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitUntil("the guest login", () -> {
            // idleFor moves the clock 100 ms on each poll, so that delayed tasks of the login also
            // run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return account.isFinishing();
        });
        return account;
    }

    /** Runs the GooglePayActivity that the game started until it finishes. */
    private void pay() {
        run(startedPay());
    }

    private void payWith(SDKParams params) {
        // A null params value gives an intent with no sdk_params extra, which is the case that
        // reports "sdkParams can't be null".
        run(params == null ? new Intent(main, GooglePayActivity.class)
                : new Intent(main, GooglePayActivity.class).putExtra("sdk_params", params));
    }

    private static void run(Intent intent) {
        // setup() runs the full lifecycle, and the payment then goes on until the activity
        // finishes itself.
        Activity activity = Robolectric.buildActivity(GooglePayActivity.class, intent).setup().get();
        Host.waitUntil("the payment", activity::isFinishing);
    }

    private static SDKParams params(String payWay, String cpOrderId, String productId) {
        SDKParams params = new SDKParams();
        // A null payWay leaves the key out, while empty strings are still put; both count as
        // missing.
        if (payWay != null) {
            params.put("pay_way", payWay);
        }
        params.put("cp_order_id", cpOrderId);
        params.put("product_id", productId);
        return params;
    }

    private Intent startedPay() {
        Intent intent = started();
        // Fails at once if the next started screen is anything but GooglePayActivity.
        assertEquals(GooglePayActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String cpOrderId(Intent intent) {
        // An empty string is given when cp_order_id is absent.
        return ((SDKParams) intent.getSerializableExtra("sdk_params")).get("cp_order_id", "");
    }

    private Intent started() {
        // Removes and returns the next queued activity intent, or null when none is queued.
        return shadowOf(main).getNextStartedActivity();
    }
}
