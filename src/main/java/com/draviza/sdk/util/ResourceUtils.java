package com.draviza.sdk.util;

import android.content.Context;

/**
 * Looks resources up by name in the app's package; an absent one gives 0 (false for booleans).
 */
public class ResourceUtils {
    public static int getResourceId(Context context, String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }

    public static int getStringId(Context context, String name) {
        return getResourceId(context, name);
    }

    public static boolean getBoolean(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "bool", context.getPackageName());
        return id != 0 && context.getResources().getBoolean(id);
    }
}
