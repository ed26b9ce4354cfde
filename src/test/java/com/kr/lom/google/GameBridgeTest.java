/*
 * These Robolectric tests cover the native interfaces that the Egret page calls on KrMainActivity
 * after login, and the screens, SDK events and analytics they lead to. setUp empties the server,
 * the publisher's receivers and the Firebase and Facebook records, starts KrMainActivity and takes
 * the account screen it starts. logIn skips that screen: it logs a guest in through Host and
 * publishes event 4 with the token, which brings up a game runtime. call sends one page message
 * and idles the looper, returning only the page calls made in reply, so tests compare strings such
 * as "[tokenCB(...)]".
 */
package com.kr.lom.google;

import static android.os.Looper.getMainLooper;
import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.draviza.sdk.DraviZaSdk;
import com.draviza.sdk.common.BbgSocialActivity;
import com.draviza.sdk.customerservice.MAPICustomerServiceActivity;
import com.draviza.sdk.event.EventPublisher;
import com.draviza.sdk.event.SDKEventReceiver;
import com.draviza.sdk.event.Subscribe;
import com.draviza.sdk.param.SDKParams;
import com.draviza.sdk.util.AccountStore;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.naver.glink.android.sdk.Glink;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import stubserver.Role;
import stubserver.StubServer;

/** After login the page calls KrMainActivity's native interfaces. */
@RunWith(RobolectricTestRunner.class)
public class GameBridgeTest {
    /**
     * The role JSON without its opening brace. Callers prefix "{" or their own field followed by a
     * comma.
     */
    private static final String ROLE =
            "\"role_id\":\"r1\",\"role_name\":\"Hero\",\"role_level\":\"12\",\"server_id\":\"s9\",\"server_name\":\"Nine\"}";
    /**
     * Pages are served from here by the local server; the tests strip this prefix from loaded
     * URLs.
     */
    private static final String PAGES = "http://127.0.0.1:18080/pages/";
    /**
     * A single back key-down event, reused by every back press.
     */
    private static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
    private StubServer server;
    private ActivityController<KrMainActivity> game;
    private KrMainActivity main;

    @Before
    public void setUp() {
        server = Host.server();
        Host.detachAllReceivers();
        FirebaseMessaging.reset();
        FirebaseAnalytics.reset();
        AppEventsLogger.reset();
        Host.allowNextClick();
        // Keeps the controller so that a test can pause and resume the activity.
        game = Robolectric.buildActivity(KrMainActivity.class, new Intent().putExtra("preloadPath", "/data/g")).setup();
        main = game.get();
        assertEquals("MAPIAccountKRActivity", screen(next()));
    }

    /** What the account screen does on login: stores the server's user and publishes event 4. */
    private String logIn() {
        String token = Host.guest(main).getToken();
        // Publishing event 4 stands for the account screen's successful login; a second call
        // starts a new runtime.
        EventPublisher.instance().publish(4, token);
        return token;
    }

    /** The page calls a native interface; the calls then made to the page. */
    private static String call(String name, String message) {
        EgretNativeAndroid page = EgretNativeAndroid.getLastInstance();
        // Only page calls made after this count is taken are returned. The assertTrue fails if the
        // page has no such interface.
        int before = page.getPageCalls().size();
        assertTrue(name, page.callNativeFromPage(name, message));
        shadowOf(getMainLooper()).idle();
        return page.getPageCalls().subList(before, page.getPageCalls().size()).toString();
    }

    private Intent next() {
        // Screens are started after network work, so this waits for one before taking it.
        Host.waitUntil("a started screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    private static String screen(Intent intent) {
        // Drops everything up to the last dot, leaving the simple class name.
        return intent.getComponent().getShortClassName().replaceAll(".*\\.", "");
    }

    /**
     * The values are joined with spaces, with "" for a missing key and the trailing space trimmed.
     */
    private static String params(Intent intent, String... keys) {
        SDKParams params = (SDKParams) intent.getSerializableExtra("sdk_params");
        StringBuilder values = new StringBuilder();
        for (String key : keys) {
            values.append(params.get(key, "")).append(' ');
        }
        return values.toString().trim();
    }

    @Test
    public void runtimeAnswersTokenVersionScreenFlagAndRelaysMusic() {
        String token = logIn();
        // callNative answers with the token that logIn published.
        assertEquals("[tokenCB(" + token + ")]", call("callNative", ""));
        assertEquals("[versionNameJS(1.1.6)]", call("versionName", ""));
        // "0" clears the keep-screen-on window flag and "1" sets it.
        call("keepScreenOn", "0");
        assertEquals(0, main.getWindow().getAttributes().flags & FLAG_KEEP_SCREEN_ON);
        call("keepScreenOn", "1");
        assertEquals(FLAG_KEEP_SCREEN_ON, main.getWindow().getAttributes().flags & FLAG_KEEP_SCREEN_ON);
        assertEquals("[ProductIdCB(0)]", call("ProductId", ""));
        EgretNativeAndroid page = EgretNativeAndroid.getLastInstance();
        int before = page.getPageCalls().size();
        // The page is paused while the activity is paused. Pause, resume, screen off and user
        // present then send MusicBg 0, 1, 0 and 1 in that order.
        game.pause();
        assertTrue(page.isPaused());
        game.resume();
        main.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        main.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(getMainLooper()).idle();
        assertEquals("[MusicBg(0), MusicBg(1), MusicBg(0), MusicBg(1)]",
                page.getPageCalls().subList(before, page.getPageCalls().size()).toString());

        View gameView = page.getRootFrameLayout(); // AndroidBug5497Workaround
        // After a global layout the root frame's height is set to the height of the visible
        // display frame.
        gameView.getViewTreeObserver().dispatchOnGlobalLayout();
        Rect frame = new Rect();
        gameView.getWindowVisibleDisplayFrame(frame);
        assertEquals(frame.height(), gameView.getLayoutParams().height);
    }

    @Test
    public void popupsCafeAccountAndCustomerServiceOpenTheirScreens() throws Exception {
        logIn();
        String[] popups = {"lom_google_login", "lom_google_main", "lom_google_shop"};
        for (int i = 0; i < popups.length; i++) {
            // DialogLog with index 0 to 2 opens PopupAdActivity, whose popup_window param is taken
            // from the array above in order.
            call("DialogLog", String.valueOf(i));
            Intent popup = next();
            assertEquals("PopupAdActivity " + popups[i], screen(popup) + " " + params(popup, "popup_window"));
        }
        // Cafe opens the Glink home page with the configured cafe and client ids.
        call("Cafe", "");
        List<String> cafe = Glink.getOpenedPages();
        assertEquals("home cafeId=30001234 clientId=lomNaverClientId screenshot=false videoRecord=true",
                cafe.get(cafe.size() - 1));
        // The clock move lets the Account interface's click through the guard.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        call("Account", "");
        Intent account = next();
        assertEquals("MAPIAccountKRActivity account_manager", screen(account) + " " + params(account, "account_manager"));
        // The SDK's openAccountCenter opens the same screen without any clock move.
        DraviZaSdk.defaultSdk().openAccountCenter(main, null);
        assertEquals("MAPIAccountKRActivity", screen(next()));
        call("CustomerService", "{" + ROLE);
        Intent service = next();
        assertEquals(MAPICustomerServiceActivity.class.getName(), service.getComponent().getClassName());
        // The page's server_id and server_name reach customer service as zone_id and zone_name.
        assertEquals("r1 Hero s9 Nine", params(service, "role_id", "role_name", "zone_id", "zone_name"));
    }

    @Test
    public void documentsShowInTheDialogAndTheBackKeyClosesItAsksThePageOrPromptsExit() {
        // Before the game runs, back asks whether to exit; this dialog is kept for comparison
        // later.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
        AlertDialog beforeGame = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("게임 종료", shadowOf(beforeGame).getTitle().toString());
        logIn();
        String[] shown = {"청약철회 약관 refund", "이용약관 protocol", "개인 정보. privacy", "운영 전략 strategy", "Notice notice"};
        for (int i = 0; i < shown.length; i++) {
            // DialogView with 0 to 3 shows a fixed document. DialogViewData gives its own title
            // and URL. In each case back closes the dialog.
            call(i < 4 ? "DialogView" : "DialogViewData", i < 4 ? String.valueOf(i)
                    : "{\"title\":\"Notice\",\"url\":\"" + PAGES + "notice.html\"}");
            Dialog dialog = ShadowDialog.getLatestDialog();
            String url = shadowOf((WebView) dialog.findViewById(R.id.user_protocol_web_view)).getLastLoadedUrl();
            assertEquals(shown[i], ((TextView) dialog.findViewById(R.id.title)).getText() + " "
                    + url.replace(PAGES, "").replace(".html", ""));
            main.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
            assertFalse(dialog.isShowing());
        }
        Dialog last = ShadowDialog.getLatestDialog();
        // Text that is not JSON shows no new dialog.
        call("DialogViewData", "not json");
        assertSame(last, ShadowDialog.getLatestDialog());
        // DialogView 4 opens the app's store listing instead of a dialog.
        call("DialogView", "4");
        assertEquals("market://details?id=com.kr.lom.google", next().getDataString());

        // In the game, back only asks the page through blackViewJS(0) and shows no new exit
        // dialog.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
        List<EgretNativeAndroid.PageCall> calls = EgretNativeAndroid.getLastInstance().getPageCalls();
        assertEquals("blackViewJS(0)", calls.get(calls.size() - 1).toString());
        assertSame(beforeGame, ShadowAlertDialog.getLatestAlertDialog());
        // After the page answers blackView 0, the positive button of the latest alert dialog
        // finishes the activity.
        call("blackView", "0");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void sdkReportLogsTheFiveKnownNamesAsStandardEventsAndOthersAsTheyAre() {
        logIn();
        // Each entry holds the name sent, the Facebook name and the Firebase name. The five known
        // names map to standard events, while boss_killed passes through unchanged.
        String[] names = {"event_complete_registration fb_mobile_complete_registration sign_up",
                "event_tutorial_completion fb_mobile_tutorial_completion tutorial_complete",
                "event_level_achieved fb_mobile_level_achieved level_up",
                "event_achievement_unlocked fb_mobile_achievement_unlocked unlock_achievement",
                "event_rated fb_mobile_rate post_score", "boss_killed boss_killed boss_killed"};
        for (int i = 0; i < names.length; i++) {
            call("sdkReport", "{\"event_name\":\"" + names[i].split(" ")[0] + "\"," + ROLE);
            AppEventsLogger.LoggedEvent appEvent = AppEventsLogger.getLoggedEvents().get(i);
            FirebaseAnalytics.LoggedEvent firebase = FirebaseAnalytics.getLoggedEvents().get(i);
            assertEquals(names[i].split(" ", 2)[1], appEvent.name + " " + firebase.name);
            // Both loggers carry the role from the message: the Facebook event has roleId and the
            // Firebase event has serverName.
            assertEquals("r1 Nine", appEvent.params.getString("roleId") + " " + firebase.params.getString("serverName"));
        }
    }

    @Test
    public void pushInterfacesSubscribeSaveAndReportTheFlags() {
        logIn();
        // With no saved choices, login subscribes refuseAdvertise and nightPush.
        assertEquals(Set.of("refuseAdvertise", "nightPush"), FirebaseMessaging.getSubscribedTopics());
        assertEquals("[gamePushJS(0)]", call("gamePush", ""));
        // bossPush "2" subscribes the bossPush topic and reports 1, while "0" unsubscribes it and
        // reports 0.
        assertEquals("[gamePushJS(1)]", call("bossPush", "2"));
        assertTrue(FirebaseMessaging.getSubscribedTopics().contains("bossPush"));
        assertEquals("[gamePushJS(0)]", call("bossPush", "0"));
        assertFalse(FirebaseMessaging.getSubscribedTopics().contains("bossPush"));
        // Push1 and Push2 with "1" switch the topics to allowAdvertise and normalPush, and
        // gamePush then reports 1.
        assertEquals("[PushNum1(1)]", call("Push1", "1"));
        assertEquals("[PushNum2(1)]", call("Push2", "1"));
        assertEquals(Set.of("allowAdvertise", "normalPush"), FirebaseMessaging.getSubscribedTopics());
        assertEquals("[gamePushJS(1)]", call("gamePush", ""));
        // Push answers PushNum1 for "1" and PushNum2 for "0". Push2 "0" moves the topic back to
        // nightPush.
        assertEquals("[PushNum1(1)]", call("Push", "1"));
        assertEquals("[PushNum2(0)]", call("Push2", "0"));
        assertEquals(Set.of("allowAdvertise", "nightPush"), FirebaseMessaging.getSubscribedTopics());
        assertEquals("[PushNum2(0)]", call("Push", "0"));
        FirebaseMessaging.reset();
        // After the records are emptied, a login subscribes the choices saved by the calls above.
        logIn(); // the next login subscribes the saved choices
        assertEquals(Set.of("allowAdvertise", "nightPush"), FirebaseMessaging.getSubscribedTopics());
    }

    @Test
    public void roleDataIsStoredAndSentToTheBackend() {
        String token = logIn();
        call("RoleData", "{" + ROLE);
        // The role reaches the server over the network, so the test waits for it.
        Host.waitUntil("the role on the server", () -> !server.roles().isEmpty());
        long userId = server.userByToken(token).getId();
        // The server stores the role under the id of the user who owns the login token.
        assertEquals(List.of(new Role(userId, "r1", "Hero", "12", "s9", "Nine")), server.roles());
        assertEquals("12 s9", AccountStore.getRoleInfo(main).getRoleLevel() + " " + AccountStore.getRoleInfo(main).getZoneId());
    }

    @Test
    public void switchAndLogoutExitTheRuntimeLogoutGoesBackToLaunchThenWithoutUserReportsIt() throws Exception {
        logIn();
        EgretNativeAndroid first = EgretNativeAndroid.getLastInstance();
        // A second login exits the first runtime and starts a new one.
        logIn(); // the Account interface's login to another account
        EgretNativeAndroid second = EgretNativeAndroid.getLastInstance();
        assertTrue(first != second && first.isExited() && !second.isExited());
        List<Object> events = new ArrayList<>();
        new SDKEventReceiver() {
            // Event 13 means logged out; event 14 carries the reason logout did not happen.
            @Subscribe(event = 13)
            void loggedOut() {
                events.add(13);
            }

            @Subscribe(event = 14)
            void notLoggedOut(String msg) {
                events.add(msg);
            }
        };
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        // Logout clears the user, reopens the account screen, publishes 13, exits the runtime and
        // leaves the check_for_updates view shown.
        DraviZaSdk.defaultSdk().logout(main, null);
        assertEquals("MAPIAccountKRActivity", screen(next()));
        assertEquals(List.of(13), events);
        assertNull(AccountStore.getUser(main));
        assertNotNull(main.findViewById(R.id.check_for_updates));
        assertTrue(second.isExited());
        // With no user left, logout publishes 14 with the message "Account already logout".
        DraviZaSdk.defaultSdk().logout(main, null);
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of(13, "Account already logout"), events);
    }

    @Test
    public void socialOpensTheConfiguredFanPageAndUnregisteredReceiversHearNothing() throws Exception {
        // The fan page URL comes from the client configuration fetched after start.
        Host.waitUntil("the client configuration", () -> AccountStore.getConfig(main).getFbWebFansUrl() != null);
        DraviZaSdk.defaultSdk().startSocialActivity(main, null);
        // BbgSocialActivity passes the configured URL to WebActivity as web_url.
        BbgSocialActivity fans = Robolectric.buildActivity(BbgSocialActivity.class, next()).setup().get();
        Intent web = shadowOf(fans).getNextStartedActivity();
        assertEquals("WebActivity " + PAGES + "fb-web-fans.html", screen(web) + " " + params(web, "web_url"));

        List<String> heard = new ArrayList<>();
        SDKEventReceiver receiver = new SDKEventReceiver() {
            @Subscribe(event = 50)
            void heard(String what) {
                heard.add(what);
            }
        };
        DraviZaSdk.defaultSdk().registerSDKEventReceiver(receiver);
        DraviZaSdk.defaultSdk().sendSdkEvent(50, "one");
        DraviZaSdk.defaultSdk().unregisterSDKEventReceiver(receiver);
        DraviZaSdk.defaultSdk().sendSdkEvent(50, "two");
        // The looper is idled so that any queued delivery of "two" would arrive before the check.
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of("one"), heard);
    }
}
