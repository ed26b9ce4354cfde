package com.draviza.sdk.log;

import android.util.Log;

/**
 * SDK log. log and debug write only while debug is on; info always writes.
 */
public class Logger {
    private static final String TAG = "BBGSDK";
    private static boolean debug = false;

    public static void setDebug(boolean isDebug) {
        debug = isDebug;
    }

    public static boolean isDebug() {
        return debug;
    }

    public static void log(String msg) {
        if (debug) {
            Log.d(TAG, msg);
        }
    }

    public static void debug(String msg) {
        log(msg);
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }
}
