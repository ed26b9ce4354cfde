package com.draviza.sdk.util;

import android.app.Activity;
import android.content.Context;

import com.draviza.sdk.common.callback.StringCallback;

/**
 * Hands the device id, the channel token of this build, to a callback.
 */
public class CallbackDispatcher {

    public static void getDeviceId(Context context, StringCallback callback) {
        callback.onResult(AccountStore.getDeviceId(context));
    }

    public static void dispatch(Activity activity, StringCallback callback) {
        getDeviceId(activity, callback);
    }
}
