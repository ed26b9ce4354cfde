package com.kr.lom.google;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draviza.sdk.event.EventPublisher;

import java.lang.reflect.Field;
import java.util.List;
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
