package com.draviza.sdk;

import android.content.Context;

/**
 * The application context, set when AccountManager.bindActivity runs.
 */
public class AppContext {
    private static Context context;

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context ctx) {
        context = ctx.getApplicationContext();
    }
}
