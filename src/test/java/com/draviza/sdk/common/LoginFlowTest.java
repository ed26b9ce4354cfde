/*
 * Exercises MAPIAccountKRActivity against the stub backend. setUp stores the consent so the login
 * choice comes first, and keeps the intent KrMainActivity started as launch. It also builds a
 * receiver whose annotated methods record events 3, 91 and 92 into events. Sign-in screens are
 * answered through activity results after their request code is checked. settle polls the main
 * looper in 100 ms steps until a condition holds, because backend calls finish asynchronously.
 */
package com.draviza.sdk.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.draviza.sdk.DraviZaSdk;
import com.draviza.sdk.R;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.event.SDKEventReceiver;
import com.draviza.sdk.event.Subscribe;
import com.draviza.sdk.param.SDKParams;
import com.draviza.sdk.pay.PaymentResult;
import com.draviza.sdk.service.DraviZaService;
import com.draviza.sdk.util.AccountStore;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.kr.lom.google.Host;
import com.kr.lom.google.KrMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;
import stubserver.User;

/** Facebook and Google login, the saved account's auto login (region 000082) and guest binding. */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {
    private static final String GUEST_REFUSED = "현재 계정은 게스트 계정이 아닙니다.";
    /**
     * Tags in arrival order: "3:<token>" for a login, "91" for a binding, "92:<message>" for a
     * refused binding.
     */
    private final List<String> events = new ArrayList<>();
    private StubServer server;
    private KrMainActivity main;
    private Intent launch;

    @Before
    public void setUp() {
        server = Host.server();
        Host.detachAllReceivers();
        Host.allowNextClick();
        main = Robolectric.buildActivity(KrMainActivity.class).setup().get();
        // Stored before any account screen is built, so no screen shows the consent or starts
        // ProtocolActivity, as the Facebook test checks.
        AccountStore.setProtocolAgreed(main, true);
        launch = shadowOf(main).getNextStartedActivity();
        new SDKEventReceiver() {
            @Subscribe(event = 3) void login(String token, String uid) { events.add("3:" + token); }
            @Subscribe(event = 91) void bound() { events.add("91"); }
            @Subscribe(event = 92) void notBound(String msg) { events.add("92:" + msg); }
        };
    }

    @Test
    public void facebookLoginHandsPendingPaymentsOnAndFinishes() {
        PaymentResult pending = new PaymentResult();
        pending.setOrderNum("DZ7");
        AccountStore.savePendingOrder(main, pending);
        MAPIAccountKRActivity account = screen();
        tap(account, R.id.login_mode_facebook_btn);
        answer(account, 64206, facebook("biz-1", "Kim Min"));
        settle("the Facebook login", account::isFinishing);

        User user = server.users().get(0);
        // The account is the business token, not the user id fb1, and the name becomes the
        // nickname.
        assertEquals("FACEBOOK:biz-1:Kim Min", user.getOpenType() + ":" + user.getAccount() + ":" + user.getNickName());
        assertEquals(Arrays.asList("3:" + user.getToken()), events);
        assertEquals("FACEBOOK", DraviZaSdk.defaultSdk().getCurrentUserType(main));
        Intent service = shadowOf(account).getNextStartedService();
        assertEquals(DraviZaService.class.getName() + ":DZ7",
                service.getComponent().getClassName() + ":" + service.getStringExtra("orderNum"));
        // Drains every activity the screen started; none of them may be the consent screen.
        for (Intent started; (started = shadowOf(account).getNextStartedActivity()) != null; ) {
            assertNotEquals("the consent stored the agreement", ProtocolActivity.class.getName(),
                    started.getComponent().getClassName());
        }
    }

    @Test
    public void googleLoginEndsInTheGame() {
        MAPIAccountKRActivity account = screen();
        tap(account, R.id.login_mode_google_btn);
        // The Google account id becomes the account, and the email extra becomes the user's email.
        answer(account, 19872, google("g-42").putExtra(GoogleSignIn.EXTRA_EMAIL, "lee@example.com"));
        settle("the Google login", account::isFinishing);

        User user = server.users().get(0);
        assertEquals("GOOGLE:g-42:lee@example.com", user.getOpenType() + ":" + user.getAccount() + ":" + user.getEmail());
        assertEquals(Arrays.asList("3:" + user.getToken()), events);
    }

    @Test
    public void failedLoginShowsItsMessageAndStays() {
        MAPIAccountKRActivity account = screen();
        tap(account, R.id.login_mode_google_btn);
        answer(account, 19872, new Intent());
        assertEquals("Google 로그인에 실패했습니다.12501", ShadowToast.getTextOfLatestToast());
        account.onActivityResult(8888, Activity.RESULT_CANCELED, null); // a sign-in screen left with back
        assertEquals("result is null,\"statusCode\":8", ShadowToast.getTextOfLatestToast());

        tap(account, R.id.login_mode_facebook_btn);
        answer(account, 64206, facebook("", "Kim"));
        settle("the backend's refusal", () -> ShadowToast.getTextOfLatestToast().startsWith("openType must be"));
        assertFalse(account.isFinishing());
        assertTrue(server.users().isEmpty() && events.isEmpty());
        assertEquals("Null", DraviZaSdk.defaultSdk().getCurrentUserType(main));
    }

    @Test
    public void savedGuestCountsDownThreeTwoOneAndLogsIn() {
        MAPIUser guest = Host.guest(main);
        MAPIAccountKRActivity account = screen();
        assertEquals("게스트", Host.texts(account.findViewById(R.id.account_type_text_view)));
        assertEquals(View.VISIBLE, account.findViewById(R.id.bind_account_btn).getVisibility());
        List<String> shown = new ArrayList<>();
        settle("the auto login", () -> {
            String text = Host.texts(account.findViewById(R.id.auto_login_text));
            // Each text is kept once, the first time it is seen, so polls within the same second
            // add nothing, and the empty text before the countdown is skipped.
            if (!text.isEmpty() && !shown.contains(text)) {
                shown.add(text);
            }
            return account.isFinishing();
        });
        assertEquals(Arrays.asList("3초 후 자동으로 로그인됩니다", "2초 후 자동으로 로그인됩니다",
                "1초 후 자동으로 로그인됩니다"), shown);
        String token = server.users().get(0).getToken();
        assertNotEquals(guest.getToken(), token);
        assertEquals(Arrays.asList("3:" + token), events);
    }

    @Test
    public void rotationDuringTheCountdownLogsInOnce() throws Exception {
        Host.guest(main);
        ActivityController<MAPIAccountKRActivity> screen = Robolectric.buildActivity(MAPIAccountKRActivity.class, launch).setup();
        settle("the countdown", () -> !Host.texts(screen.get().findViewById(R.id.auto_login_text)).isEmpty());
        MAPIAccountKRActivity account = screen.recreate().get();
        settle("the auto login", account::isFinishing);
        long end = System.currentTimeMillis() + 6000; // longer than a further countdown
        settle("no second login", () -> System.currentTimeMillis() > end);
        assertEquals(1, events.size());
    }

    @Test
    public void refusedAutoLoginAndTheClearButtonForgetTheAccount() {
        Host.guest(main);
        // A fresh stub server no longer knows the saved guest, so the auto login is refused with
        // "user does not exist".
        server = Host.server(); // the backend forgets the user: its token is refused
        MAPIAccountKRActivity refused = screen();
        settle("the refusal", () -> "user does not exist".equals(ShadowToast.getTextOfLatestToast()));
        // Both ways the screen falls back to the mode selection with no current user.
        assertModeSelection(refused);

        Host.guest(main);
        MAPIAccountKRActivity cleared = screen();
        cleared.findViewById(R.id.clear_btn).performClick();
        assertModeSelection(cleared);
    }

    @Test
    public void bindButtonBindsTheGuestToFacebookAndLogsIn() {
        MAPIUser guest = Host.guest(main);
        MAPIAccountKRActivity account = screen();
        account.findViewById(R.id.bind_account_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(account.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof DeviceBindingFragment);
        tap(account, R.id.device_bind_facebook_btn);
        answer(account, 64206, facebook("biz-9", "Park"));
        settle("the login after binding", account::isFinishing);

        assertEquals("계정 연동에 성공했습니다.", ShadowToast.getTextOfLatestToast());
        User user = server.users().get(0);
        assertEquals(1, server.users().size());
        assertEquals(guest.getUid() + ":FACEBOOK:biz-9", user.getUid() + ":" + user.getOpenType() + ":" + user.getAccount());
        assertEquals(Arrays.asList("3:" + user.getToken()), events);
        assertEquals("FACEBOOK", DraviZaSdk.defaultSdk().getCurrentUserType(main));
    }

    @Test
    public void headlessBindingGives91AndANonGuestIsRefusedWith92() throws Exception {
        Host.guest(main);
        MAPIAccountKRActivity account = headless("google");
        answer(account, 19872, google("g-7"));
        settle("event 91", account::isFinishing);
        assertEquals("GOOGLE:g-7", server.users().get(0).getOpenType() + ":" + server.users().get(0).getAccount());
        assertEquals("GOOGLE", DraviZaSdk.defaultSdk().getCurrentUserType(main));

        MAPIAccountKRActivity refused = headless("facebook");
        assertEquals(Arrays.asList("91", "92:" + GUEST_REFUSED), events);
        assertTrue(refused.isFinishing());
    }

    private void assertModeSelection(MAPIAccountKRActivity account) {
        assertEquals(View.GONE, account.findViewById(R.id.login_account_select_layout).getVisibility());
        // The mode selection is the three login buttons, in this order.
        assertEquals("Google 로그인\nFacebook 로그인\n게스트 로그인", Host.texts(account.findViewById(R.id.select_mode_layout)));
        assertEquals("Null", DraviZaSdk.defaultSdk().getCurrentUserType(account));
        assertFalse(account.isFinishing());
    }

    private MAPIAccountKRActivity screen() {
        // Each call builds a new screen from the launch intent.
        return Robolectric.buildActivity(MAPIAccountKRActivity.class, launch).setup().get();
    }

    /** The game's login with device_bind_action. */
    private MAPIAccountKRActivity headless(String bindAction) throws Exception {
        SDKParams params = new SDKParams();
        params.put("device_bind_action", bindAction);
        // Keeps the login call two seconds clear of earlier taps on the shadowed clock.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        DraviZaSdk.defaultSdk().login(main, params);
        return Robolectric.buildActivity(MAPIAccountKRActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
    }

    private static Intent facebook(String businessToken, String name) {
        // The sign-in answer the SDK reads: access token, user id fb1, name and business token.
        return new Intent().putExtra(LoginManager.EXTRA_ACCESS_TOKEN, "fb-token").putExtra(LoginManager.EXTRA_USER_ID,
                "fb1").putExtra(LoginManager.EXTRA_NAME, name).putExtra(LoginManager.EXTRA_TOKEN_FOR_BUSINESS, businessToken);
    }

    private static Intent google(String id) {
        return new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT_ID, id);
    }

    private static void tap(Activity activity, int id) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        activity.findViewById(id).performClick();
    }

    /** The sign-in screen that the SDK started for requestCode answers with data. */
    private static void answer(Activity activity, int requestCode, Intent data) {
        // Waits for the SDK to start the screen, checks its request code, then answers it with
        // RESULT_OK.
        settle("the sign-in screen", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void settle(String what, BooleanSupplier condition) {
        Host.waitUntil(what, () -> {
            // Each poll advances the main looper 100 ms, so delayed work such as the countdown
            // runs between checks; what labels the step being awaited.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }
}
