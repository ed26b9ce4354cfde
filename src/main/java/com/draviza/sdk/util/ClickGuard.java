package com.draviza.sdk.util;

import android.os.SystemClock;

/**
 * Refuses a repeated click that comes within MIN_INTERVAL of the last allowed one.
 */
public class ClickGuard {
    private static final long MIN_INTERVAL = 1000L;
    private static long lastAllowed = -MIN_INTERVAL;

    public static synchronized boolean isClickAllowed() {
        long now = SystemClock.elapsedRealtime();
        if (now >= lastAllowed && now - lastAllowed < MIN_INTERVAL) {
            return false;
        }
        lastAllowed = now;
        return true;
    }
}
