package com.kr.lom.google;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.common.callback.UserCallback;
import com.draviza.sdk.event.EventPublisher;
import com.draviza.sdk.service2.AccountManager;
import com.draviza.sdk.util.AccountStore;
import com.draviza.sdk.util.ClickGuard;

import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * The host's part for tests and the start class: the stand-in servers, the main looper, and what
 * a screen shows.
 */
public final class Host {
    private Host() {
    }

    /** The stand-in servers, started once per JVM and emptied for each test. */
    public static StubServer server() {
        StubServer server = StubServer.ensureStarted();
        server.reset();
        return server;
    }

    /**
     * ClickGuard remembers the last click across tests while Robolectric's clock starts over:
     * move the clock on until the next click is allowed.
     */
    public static void allowNextClick() {
        while (!ClickGuard.isClickAllowed()) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        }
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
    }

    /** Runs the main looper until the condition holds, while the SDK's network threads work. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** A guest account that the stand-in server issued to this device through the SDK, stored as the account screen stores it. */
    public static MAPIUser guest(Activity activity) {
        Map<String, String> params = new HashMap<>();
        params.put("openType", "DEVICE");
        params.put("account", AccountStore.getDeviceId(activity));
        MAPIUser[] user = new MAPIUser[1];
        AccountManager.getInstance().login(activity, params, new UserCallback() {
            @Override
            public void onUserLoaded(MAPIUser loaded) {
                user[0] = loaded;
            }

            @Override
            public void onFailure(int code, String msg) {
                throw new AssertionError(msg);
            }
        });
        waitUntil("the guest login", () -> user[0] != null);
        AccountStore.saveUser(activity, user[0]);
        return user[0];
    }

    /** Receivers of earlier tests' activities stay attached to the process-wide publisher. */
    @SuppressWarnings("unchecked")
    public static void detachAllReceivers() {
        try {
            Field field = EventPublisher.class.getDeclaredField("receivers");
            field.setAccessible(true);
            ((List<Object>) field.get(EventPublisher.instance())).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts of the visible text views under a view, in layout order. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString().trim();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
