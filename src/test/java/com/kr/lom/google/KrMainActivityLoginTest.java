/*
 * This Robolectric test covers a first start of KrMainActivity. Starting it publishes event 1 and
 * starts the account screen; the client configuration arrives over the network. Agreeing to the
 * protocol and confirming a guest login creates a DEVICE user on the server and publishes event 4
 * with the token, then event 3 with the token and uid. The account screen then finishes and the
 * main activity shows the Egret runtime.
 */
package com.kr.lom.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.draviza.sdk.DraviZaSdk;
import com.draviza.sdk.common.MAPIAccountKRActivity;
import com.draviza.sdk.event.SDKEventReceiver;
import com.draviza.sdk.event.Subscribe;
import com.draviza.sdk.util.AccountStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;
import stubserver.User;

/** KrMainActivity inits the SDK, logs in through the account screen and runs the game. */
@RunWith(RobolectricTestRunner.class)
public class KrMainActivityLoginTest {
    /**
     * Filled in publish order, so the assertion on it also checks that events 1, 4 and 3 arrive in
     * that order.
     */
    private final List<String> events = new ArrayList<>();
    private StubServer server;

    @Before
    public void setUp() {
        server = Host.server();
        Host.detachAllReceivers();
        Host.allowNextClick();
        new SDKEventReceiver() {
            @Subscribe(event = 1) void init() { events.add("1"); }
            @Subscribe(event = 4) void token(String token) { events.add("4:" + token); }
            @Subscribe(event = 3) void login(String token, String uid) { events.add("3:" + token + ":" + uid); }
        };
    }

    @Test
    public void initThenGuestLoginShowsTheGame() {
        // Built with no preloadPath extra; event 1 is already published when setup returns.
        KrMainActivity main = Robolectric.buildActivity(KrMainActivity.class).setup().get();
        assertEquals(Arrays.asList("1"), events);
        assertEquals(AccountStore.getDeviceId(main), DraviZaSdk.defaultSdk().getUniqueId());
        // Before any login the SDK reports the user type "Null".
        assertEquals("Null", DraviZaSdk.defaultSdk().getCurrentUserType(main));
        Host.waitUntil("the client configuration", () -> AccountStore.getConfig(main).getGameManualUrl() != null);
        assertTrue(AccountStore.getConfig(main).getGameManualUrl().endsWith("/pages/game-manual.html"));

        MAPIAccountKRActivity account = Robolectric.buildActivity(MAPIAccountKRActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2)); // a person's pace: ClickGuard took the login
        // The guest button is awaited only after the agree-all click.
        account.findViewById(R.id.protocol_all_agree).performClick();
        settle("the login choice", () -> account.findViewById(R.id.guest_login_btn) != null);
        account.findViewById(R.id.guest_login_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle("the login", account::isFinishing);
        // The loading dialog of the login stays the latest dialog, now hidden.
        assertTrue("loading hidden", ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && !ShadowDialog.getLatestDialog().isShowing());

        User user = server.users().get(0);
        // The guest account is the device id with open type DEVICE.
        assertEquals("DEVICE:" + AccountStore.getDeviceId(main), user.getOpenType() + ":" + user.getAccount());
        assertEquals(Arrays.asList("1", "4:" + user.getToken(), "3:" + user.getToken() + ":" + user.getUid()), events);
        assertEquals("DEVICE", DraviZaSdk.defaultSdk().getCurrentUserType(main));
        // The first visible text of the content view names the Egret runtime.
        assertTrue(Host.texts(main.findViewById(android.R.id.content)).startsWith("Egret runtime: "));
    }

    /** Runs the main looper with the clock moving, while the SDK's threads work. */
    private static void settle(String what, BooleanSupplier condition) {
        // Unlike Host.waitUntil on its own, each poll also moves the clock 100 ms, so delayed
        // tasks on the main looper run.
        Host.waitUntil(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }
}
