/*
 * Robolectric tests of the customer service screen opened through DraviZaSdk.openCustomerService,
 * covering its tabs, the FAQ page, question submission and replies, and pending orders, all
 * against the stub server. setUp resets the server and registers a receiver that appends events 32
 * and 101 to events in arrival order, and the tests assert on that list. startGame launches the
 * game, waits for the client configuration and, when asked, logs in a device guest and stores it.
 * openScreen then opens the service with fixed role and zone values and builds the activity from
 * the intent it started, and page finds each tab's fragment view so tests can act on its widgets.
 */
package com.draviza.sdk.customerservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.draviza.sdk.DraviZaSdk;
import com.draviza.sdk.R;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.api.model.OpenType;
import com.draviza.sdk.common.callback.UserCallback;
import com.draviza.sdk.customerservice.callback.ArrayResultCallback;
import com.draviza.sdk.event.SDKEventReceiver;
import com.draviza.sdk.event.Subscribe;
import com.draviza.sdk.param.SDKParams;
import com.draviza.sdk.pay.PaymentResult;
import com.draviza.sdk.service2.AccountManager;
import com.draviza.sdk.util.AccountStore;
import com.kr.lom.google.Host;
import com.kr.lom.google.KrMainActivity;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.Complaint;
import stubserver.StubServer;

/** The customer service screen as DraviZaSdk.openCustomerService opens it from the game's activity. */
@RunWith(RobolectricTestRunner.class)
public class CustomerServiceTest {
    private StubServer server;
    private KrMainActivity game;
    /**
     * Filled by the receiver in setUp in arrival order; tests compare it whole or check that a
     * given event id is in it.
     */
    private final List<Integer> events = new ArrayList<>();

    @Before
    public void setUp() {
        server = Host.server();
        Host.detachAllReceivers();
        // detachAllReceivers runs first, so only this receiver records into events.
        new SDKEventReceiver() {
            @Subscribe(event = 32)
            void closed() {
                events.add(32);
            }

            @Subscribe(event = 101)
            void submitted() {
                events.add(101);
            }
        };
    }

    /** The game's activity after the SDK init (AppContext, client configuration), with a guest logged in and stored if asked. */
    private void startGame(boolean loggedIn) {
        game = Robolectric.buildActivity(KrMainActivity.class).setup().get();
        // The FAQ URL comes with the client configuration, so a non-empty value shows that
        // initialisation has finished.
        Host.waitUntil("the client configuration", () -> !TextUtils.isEmpty(AccountStore.getFaqUrl(game)));
        shadowOf(game).clearNextStartedActivities(); // the SDK's own login screen
        if (!loggedIn) {
            return;
        }
        // Logs in with the device id as the account under the DEVICE open type.
        Map<String, String> params = new HashMap<>();
        params.put("openType", OpenType.DEVICE);
        params.put("account", AccountStore.getDeviceId(game));
        // A one-element array lets the callback hand the user back to the wait; onFailure throws
        // so that a failed login stops the test instead of leaving it waiting.
        final MAPIUser[] user = {null};
        AccountManager.getInstance().login(game, params, new UserCallback() {
            @Override
            public void onUserLoaded(MAPIUser loaded) {
                AccountStore.saveUser(game, loaded);
                user[0] = loaded;
            }

            @Override
            public void onFailure(int code, String msg) {
                throw new AssertionError("login failed: " + code + " " + msg);
            }
        });
        Host.waitUntil("the login", () -> user[0] != null);
    }

    private void openCustomerService() throws Exception {
        SDKParams params = new SDKParams();
        // These role and zone values are compared later with the complaint stored on the server.
        params.put("role_id", "r7");
        params.put("role_name", "Hero");
        params.put("zone_id", "s1");
        params.put("zone_name", "Server 1");
        DraviZaSdk.defaultSdk().openCustomerService(game, params);
    }

    /** The screen that openCustomerService starts, for the logged-in game. */
    private ActivityController<MAPICustomerServiceActivity> openScreen() throws Exception {
        openCustomerService();
        Intent intent = shadowOf(game).getNextStartedActivity();
        // The started intent must target the customer service activity before it is built.
        assertEquals(MAPICustomerServiceActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MAPICustomerServiceActivity.class, intent).setup();
    }

    /**
     * Scans the fragments attached to the screen and returns the first one of the given type; when
     * there is none, it throws with the type's name so a missing tab fails plainly.
     */
    private static View page(MAPICustomerServiceActivity screen, Class<? extends Fragment> type) {
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    private static int currentTab(MAPICustomerServiceActivity screen) {
        return ((ViewPager) screen.findViewById(R.id.view_pager)).getCurrentItem();
    }

    private static String tabTitles(MAPICustomerServiceActivity screen) {
        return Host.texts(screen.findViewById(R.id.sliding_tab_layout));
    }

    private void submit(MAPICustomerServiceActivity screen, String content) {
        View page = page(screen, SubmitQuestionFragment.class);
        ((EditText) page.findViewById(R.id.cs_question_content)).setText(content);
        page.findViewById(R.id.cs_question_submit).performClick();
    }

    /**
     * A stored pending order makes the screen add a tab in front of the others.
     */
    private void savePendingOrder() {
        PaymentResult order = new PaymentResult();
        order.setOrderNum("DZ42");
        order.setProductName("Gem pack");
        order.setPurchaseDate("2024-05-01 10:00:00");
        AccountStore.savePendingOrder(game, order);
    }

    @Test
    public void withoutStoredUserTheAccountToastShowsAndNothingStarts() throws Exception {
        startGame(false);
        openCustomerService();
        // With no stored user, opening the service shows the account toast and starts nothing.
        assertEquals(game.getString(R.string.bbg_tips_account_exception), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void tabsSelectPagesAndBackClosesWithEvent32() throws Exception {
        startGame(true);
        ActivityController<MAPICustomerServiceActivity> controller = openScreen();
        MAPICustomerServiceActivity screen = controller.get();
        assertEquals("FAQ\n문의하기\n문의 내역", tabTitles(screen));
        assertEquals(0, currentTab(screen));
        // The tab layout's first child holds one view per tab; clicking index 2 selects the
        // replies tab and marks that view selected.
        ViewGroup strip = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.sliding_tab_layout)).getChildAt(0);
        strip.getChildAt(2).performClick();
        assertEquals(2, currentTab(screen));
        assertTrue(strip.getChildAt(2).isSelected());

        screen.findViewById(R.id.back_layout).performClick();
        assertTrue(screen.isFinishing());
        controller.pause().stop().destroy();
        // Going back produces exactly one event 32 and no event 101.
        assertEquals(Arrays.asList(32), events);
    }

    @Test
    public void faqPageShowsTheConfiguredGameManual() throws Exception {
        startGame(true);
        MAPICustomerServiceActivity screen = openScreen().get();
        WebView web = page(screen, WebFragment.class).findViewById(R.id.cs_web_view);
        // The manual page is expected at the server's base URL with "/v1" replaced by its page
        // path.
        assertEquals(server.getBaseUrl().replace("/v1", "/pages/game-manual.html"), shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void submittedQuestionReachesTheBackendAndEvent101SwitchesToItsReplies() throws Exception {
        startGame(true);
        MAPICustomerServiceActivity screen = openScreen().get();
        submit(screen, "  I lost my sword  ");
        Host.waitUntil("event 101", () -> events.contains(101));
        Complaint complaint = server.complaints().get(0);
        assertEquals(Arrays.asList("I lost my sword", "r7", "Hero", "s1", "Server 1"), Arrays.asList(complaint.content(),
                complaint.roleId(), complaint.roleName(), complaint.serverId(), complaint.serverName()));
        // Event 101 switches the pager to tab 2, the replies tab when there are three tabs.
        assertEquals(2, currentTab(screen));
        View replies = page(screen, QuestionReplyFragment.class);
        Host.waitUntil("the new question in the list", () -> Host.texts(replies).contains("I lost my sword"));
        String shown = Host.texts(replies);
        // The replies list begins with the question header, contains the answer header and ends
        // with the first reply the server holds for this complaint.
        assertTrue(shown, shown.startsWith("문의\n"));
        assertTrue(shown, shown.contains("고객센터 답변\n"));
        assertTrue(shown, shown.endsWith(server.replies(complaint.id()).get(0).content()));
    }

    @Test
    public void emptyQuestionIsRefusedAndNothingIsSent() throws Exception {
        startGame(true);
        MAPICustomerServiceActivity screen = openScreen().get();
        ((ViewPager) screen.findViewById(R.id.view_pager)).setCurrentItem(1);
        submit(screen, "   ");
        // The SDK's requests run one at a time: once a later one is answered, a sent question would be stored.
        final boolean[] answered = {false};
        // The flag is set on success and on error alike, since the test needs only the answer's
        // arrival to know that an earlier send would already be stored.
        AccountManager.getInstance().getComplaints(screen, new ArrayResultCallback() {
            @Override
            public void onSuccess(JSONArray data) {
                answered[0] = true;
            }

            @Override
            public void onError(int errorCode, String msg) {
                answered[0] = true;
            }
        });
        Host.waitUntil("a later request", () -> answered[0]);
        // Blank content is refused with the empty-question toast, and no complaint is stored and
        // no event is fired.
        assertEquals(screen.getString(R.string.bbg_cs_question_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(server.complaints().isEmpty());
        assertTrue(events.isEmpty());
        assertEquals(1, currentTab(screen));
    }

    @Test
    public void emptyRepliesListShowsTheHint() throws Exception {
        startGame(true);
        MAPICustomerServiceActivity screen = openScreen().get();
        View replies = page(screen, QuestionReplyFragment.class);
        // With no complaints on the server, the replies page shows only the empty hint.
        Host.waitUntil("the empty hint", () -> replies.findViewById(R.id.cs_reply_empty).getVisibility() == View.VISIBLE);
        assertEquals(screen.getString(R.string.bbg_cs_reply_empty), Host.texts(replies));
    }

    @Test
    public void pendingOrdersComeFirstAndListThePayments() throws Exception {
        startGame(true);
        savePendingOrder();
        MAPICustomerServiceActivity screen = openScreen().get();
        // The pending order tab comes first and shifts the other three tabs up by one index.
        assertEquals("대기중인 주문\nFAQ\n문의하기\n문의 내역", tabTitles(screen));
        assertEquals("주문번호: DZ42\n상품명: Gem pack\n결제 시간: 2024-05-01 10:00:00",
                Host.texts(page(screen, PendingOrderFragment.class)));
    }

    @Test
    public void withPendingOrdersEvent101SelectsTheShiftedRepliesTab() throws Exception {
        startGame(true);
        savePendingOrder();
        MAPICustomerServiceActivity screen = openScreen().get();
        submit(screen, "Still pending");
        Host.waitUntil("event 101", () -> events.contains(101));
        // Because of that shift, event 101 selects index 3 for the replies tab instead of 2.
        assertEquals(3, currentTab(screen));
    }
}
