/*
 * Robolectric tests that drive the SDK's popup, web and protocol screens against the stub server
 * and check what each screen loads, shows and starts. setUp resets the server, detaches event
 * receivers, clears the logged app events, launches the game activity and consumes the account
 * screen the SDK starts, so each test begins with an empty queue of started activities. popup asks
 * the SDK for a popup by id and builds PopupAdActivity from the intent it started, while start
 * builds any activity from a hand-made intent. opened reads back the next activity an activity
 * started, so taps and clicks are checked by the intent they produced.
 */
package com.draviza.sdk.common;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.draviza.sdk.DraviZaSdk;
import com.draviza.sdk.R;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.param.SDKParams;
import com.draviza.sdk.util.AccountStore;
import com.draviza.sdk.util.SessionManager;
import com.facebook.appevents.AppEventsLogger;
import com.kr.lom.google.Host;
import com.kr.lom.google.KrMainActivity;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import stubserver.StubServer;

/** Popups from the backend, the web page and the protocol pages. */
@RunWith(RobolectricTestRunner.class)
public class PopupAndWebTest {
    /**
     * Base of the stub server's pages; every URL the tests expect is built from it.
     */
    private static final String PAGES = "http://127.0.0.1:18080/pages/";
    private StubServer server;
    private KrMainActivity main;

    @Before
    public void setUp() {
        server = Host.server();
        Host.detachAllReceivers();
        AppEventsLogger.reset();
        Host.allowNextClick();
        main = Robolectric.buildActivity(KrMainActivity.class).setup().get(); // the SDK initialised
        // The account screen is awaited and then taken off the queue, so the
        // peekNextStartedActivity in popup sees only the popup's start.
        Host.waitUntil("the account screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        shadowOf(main).getNextStartedActivity();
    }

    /** The game asks for a popup: the popup screen that starts. */
    private ActivityController<PopupAdActivity> popup(String id) throws Exception {
        // The request is answered asynchronously, so the test waits for a started activity, checks
        // that the id came through under "popup_window" in sdk_params, and returns the set-up
        // controller so callers can both reach the activity and drive its lifecycle.
        DraviZaSdk.defaultSdk().popupWindows(main, params("popup_window", id));
        Host.waitUntil("the popup", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(id, ((SDKParams) intent.getSerializableExtra("sdk_params")).get("popup_window", ""));
        return Robolectric.buildActivity(PopupAdActivity.class, intent).setup();
    }

    private static SDKParams params(String key, String value) {
        SDKParams params = new SDKParams();
        params.put(key, value);
        return params;
    }

    /**
     * setClass retargets any intent, including ACTION_VIEW deep links, to the requested activity,
     * and setup runs it through create, start and resume.
     */
    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
    }

    /** What the activity opened: the web page's URL, "view <url>" outside the app, "" nothing. */
    private static String opened(Activity from) {
        // getNextStartedActivity consumes the intent, so each call reports one start and a second
        // call after the same tap returns "".
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            return "";
        }
        // An ACTION_VIEW intent means the link left the app; any other start is read as the web
        // screen, whose URL travels as "web_url" in sdk_params.
        return Intent.ACTION_VIEW.equals(intent.getAction()) ? "view " + intent.getDataString()
                : ((SDKParams) intent.getSerializableExtra("sdk_params")).get("web_url", "");
    }

    private static String text(Object view) {
        return ((TextView) view).getText().toString();
    }

    private static String loaded(Activity activity, int webView) {
        return shadowOf((WebView) activity.findViewById(webView)).getLastLoadedUrl();
    }

    @Test
    public void popupShowsItsTitleAndPagesInSeqOrderPaddedBothEnds() throws Exception {
        PopupAdActivity popup = popup("lom_google_main").get();
        assertEquals("Event Join", text(popup.findViewById(R.id.popup_title)) + " " + text(popup.findViewById(R.id.popup_go_button)));
        assertEquals("pop_up_windows_lom_google_main", AppEventsLogger.getLoggedEvents().get(0).name);
        PopupViewPager pager = popup.findViewById(R.id.popup_viewpager);
        // The pager opens on item 1 because item 0 is a padding copy of the last page.
        assertEquals(1, pager.getCurrentItem());
        // given seq 3 (no link), 1 (notice inside), 2 (event outside): shown 3,1,2,3,1
        String[] taps = {"", PAGES + "notice.html", "view " + PAGES + "event.html", "", PAGES + "notice.html"};
        // Five items are the three real pages plus one padding copy at each end.
        assertEquals(taps.length, pager.getAdapter().getCount());
        for (int i = 0; i < taps.length; i++) {
            View picture = ((View) pager.getAdapter().instantiateItem(pager, i)).findViewById(R.id.ad_img_scroll);
            // A DOWN followed by an UP at the same point counts as a tap on the page's picture;
            // pages with no link open nothing, so opened returns "".
            picture.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
            picture.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
            assertEquals("page " + i, taps[i], opened(popup));
        }
        pager.setCurrentItem(0, false); // the padding page hands over to the real one it copies
        shadowOf(getMainLooper()).idle();
        // With three real pages, item 0 copies item 3, so after the looper idles the pager has
        // moved to 3.
        assertEquals(3, pager.getCurrentItem());
        // The go button opens the popup's event page outside the app and then finishes the popup.
        popup.findViewById(R.id.popup_go_button).performClick();
        assertEquals("view " + PAGES + "event.html", opened(popup));
        assertTrue(popup.isFinishing());
    }

    @Test
    public void goInsideCloseAndTheCheckboxDismissForGoodUnknownOrEmptyShowNothing() throws Exception {
        ActivityController<PopupAdActivity> login = popup("lom_google_login");
        ((CheckBox) login.get().findViewById(R.id.popup_ad_checkbox)).setChecked(true);
        login.get().findViewById(R.id.popup_go_button).performClick();
        assertEquals(PAGES + "event.html", opened(login.get()));
        // The login screen is torn down before the next popup is requested.
        login.pause().stop().destroy();
        ActivityController<PopupAdActivity> shop = popup("lom_google_shop");
        shop.get().findViewById(R.id.close_button).performClick();
        assertTrue(shop.get().isFinishing());
        shop.pause().stop().destroy();

        DraviZaSdk.defaultSdk().popupWindows(main, params("popup_window", "lom_google_login"));
        DraviZaSdk.defaultSdk().popupWindows(main, params("popup_window", "no_such_popup"));
        popup("lom_google_shop"); // asked for last, started first
        assertNull(shadowOf(main).getNextStartedActivity());

        // popup_window_data hands the popup's JSON straight to the screen; an empty contents list
        // gives a titled popup with the go button hidden.
        SDKParams data = params("popup_window", "7");
        data.put("popup_window_data", "{\"title\":\"Seven\",\"contents\":[]}");
        PopupAdActivity seven = start(PopupAdActivity.class, new Intent().putExtra("sdk_params", data));
        assertEquals("Seven", text(seven.findViewById(R.id.popup_title)));
        assertEquals(View.GONE, seven.findViewById(R.id.popup_go_button).getVisibility());
        // A "web" content item becomes a page holding a WebView as its second child; item 1 is the
        // first real page, since item 0 is padding.
        data.put("popup_window_data", "{\"title\":\"Web\",\"contents\":[{\"type\":\"web\",\"contentUrl\":\"" + PAGES + "notice.html\",\"seq\":1}]}");
        PopupViewPager pager = start(PopupAdActivity.class, new Intent().putExtra("sdk_params", data)).findViewById(R.id.popup_viewpager);
        View webPage = (View) pager.getAdapter().instantiateItem(pager, 1);
        assertEquals(PAGES + "notice.html", shadowOf((WebView) ((ViewGroup) webPage).getChildAt(1)).getLastLoadedUrl());
        data.put("popup_window_data", "");
        // Empty popup data makes the screen finish straight away.
        assertTrue(start(PopupAdActivity.class, new Intent().putExtra("sdk_params", data)).isFinishing());
    }

    @Test
    public void webPageAndDeepLinksInsideOutsideOrToTheGame() {
        // A "web_url" in sdk_params is loaded directly into the ad_item WebView.
        WebActivity web = start(WebActivity.class, new Intent().putExtra("sdk_params", params("web_url", PAGES + "shop.html")));
        assertEquals(PAGES + "shop.html", loaded(web, R.id.ad_item));
        ArrayList<View> quit = new ArrayList<>();
        // The quit button is found by its displayed text and finishes the screen when clicked.
        web.findViewById(R.id.ad_item_layout).findViewsWithText(quit, "게임으로 돌아가기", View.FIND_VIEWS_WITH_TEXT);
        quit.get(0).performClick();
        assertTrue(web.isFinishing());

        // linkAction "inner" loads jumpLink in the screen, while "outer" hands it to an
        // ACTION_VIEW intent and finishes.
        String link = "lomkr://web?linkAction=%s&jumpLink=" + PAGES + "event.html";
        web = start(WebActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(link, "inner"))));
        assertEquals(PAGES + "event.html", loaded(web, R.id.ad_item));
        web = start(WebActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(link, "outer"))));
        assertEquals("view " + PAGES + "event.html", opened(web));
        assertTrue(web.isFinishing());
        web = start(WebActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("lomkr://web?gift=7")));
        shadowOf(getMainLooper()).idle();
        assertTrue(web.isFinishing());
        web = start(WebActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("lomkr://web?gift")));
        assertTrue(web.isFinishing());
        assertTrue(start(WebActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("lomkr://web"))).isFinishing());
        shadowOf(getMainLooper()).idle();
        assertEquals("[unityCB({gift=7}), unityCB({gift=})]", EgretNativeAndroid.getLastInstance().getPageCalls().toString());
    }

    @Test
    public void webUrlTypeRefreshesTheTokenWithTheBackend() {
        MAPIUser user = Host.guest(main);
        // web_url_type "mail" makes the screen refresh the logged-in guest's token with the
        // backend before it finishes.
        WebActivity web = start(WebActivity.class, new Intent().putExtra("sdk_params", params("web_url_type", "mail")));
        Host.waitUntil("the refresh", web::isFinishing);
        MAPIUser refreshed = AccountStore.getUser(main);
        assertNotEquals(user.getToken(), refreshed.getToken());
        // The stored user now has a new token, and the server's record for that token holds the
        // same refresh token.
        assertEquals(refreshed.getRefreshToken(), server.userByToken(refreshed.getToken()).getRefreshToken());
        Host.server(); // the backend forgets the user and refuses its refresh token
        WebActivity refused = start(WebActivity.class, new Intent().putExtra("sdk_params", params("web_url_type", "mail")));
        // A refused refresh still finishes the screen.
        Host.waitUntil("the refused refresh", refused::isFinishing);
    }

    @Test
    public void protocolPageAgreesOnlyWithBothBoxesOrShowsOneDocumentTitledByUrl() {
        // With no document URL, both documents load, one in each web view.
        ProtocolActivity protocol = start(ProtocolActivity.class, new Intent());
        assertEquals(PAGES + "protocol.html " + PAGES + "privacy.html",
                loaded(protocol, R.id.protocol_webview1) + " " + loaded(protocol, R.id.protocol_webview2));
        View start = protocol.findViewById(R.id.protocol_start_btn);
        CheckBox first = protocol.findViewById(R.id.protocol_check1);
        CheckBox second = protocol.findViewById(R.id.protocol_check2);
        // Each row gives the first box, the second box and whether start is clickable. Start is
        // clickable only when both boxes are ticked, and unticking either one makes it unclickable
        // again.
        boolean[][] ticks = {{false, false, false}, {true, false, false}, {true, true, true}, {false, true, false}, {true, true, true}};
        for (boolean[] tick : ticks) {
            first.setChecked(tick[0]);
            second.setChecked(tick[1]);
            assertEquals(tick[2], start.isClickable());
        }
        assertTrue(AccountStore.shouldShowProtocol(protocol, "1", false));
        // Agreeing records the choice, so shouldShowProtocol turns false for the same arguments
        // and the screen finishes.
        start.performClick();
        assertFalse(AccountStore.shouldShowProtocol(protocol, "1", false));
        assertTrue(protocol.isFinishing());

        // With a document URL the screen shows that one document: its title is chosen by the file
        // name, the second box is hidden and start is clickable at once.
        for (String[] document : new String[][]{{"policy", "운영 정책"}, {"privacy", "개인정보 처리방침"}}) {
            protocol = start(ProtocolActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(PAGES + document[0] + ".html")));
            assertEquals(document[1], text(protocol.findViewById(R.id.protocol_title2)));
            assertEquals(PAGES + document[0] + ".html", loaded(protocol, R.id.protocol_webview2));
            assertEquals(View.GONE, protocol.findViewById(R.id.protocol_check2).getVisibility());
            assertTrue(protocol.findViewById(R.id.protocol_start_btn).isClickable());
        }
    }

    @Test
    public void protocolDialogShowsTheConfiguredProtocolElseItsDefaultInPlaceOfTheLoading() {
        // The configured protocol URL arrives with the client configuration, so the first pass
        // waits for it.
        Host.waitUntil("the client configuration", () -> AccountStore.getConfig(main).getProtocolUrl() != null);
        ProtocolDialog dialog = new ProtocolDialog();
        for (String url : new String[]{PAGES + "protocol.html", "https://terms.example/service.html"}) {
            // A loading dialog is put up first, and showProtocol must replace it, as the
            // assertFalse on loading checks.
            SessionManager.getInstance().showLoading(main);
            shadowOf(getMainLooper()).idle();
            Dialog loading = ShadowDialog.getLatestDialog();
            dialog.showProtocol(main);
            shadowOf(getMainLooper()).idle();
            assertFalse(loading.isShowing());
            Dialog shown = ShadowDialog.getLatestDialog();
            assertEquals("이용약관", text(shown.findViewById(R.id.title)));
            assertEquals(url, shadowOf((WebView) shown.findViewById(R.id.user_protocol_web_view)).getLastLoadedUrl());
            dialog.dismissDialog();
            assertFalse(shown.isShowing());
            AccountStore.saveConfig(main, null);
        }
    }
}
