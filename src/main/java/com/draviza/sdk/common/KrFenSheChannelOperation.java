package com.draviza.sdk.common;

import android.app.Activity;
import android.content.Intent;

import com.draviza.sdk.common.callback.StringCallback;
import com.draviza.sdk.event.EventPublisher;
import com.draviza.sdk.param.SDKParams;
import com.draviza.sdk.pay.google.GooglePayActivity;
import com.draviza.sdk.service2.AbstractSdkPlugin;
import com.draviza.sdk.service2.AccountManager;

/**
 * The channel of the Korean Google build (krFenShe): the KR account screen, Google Play pay.
 */
public class KrFenSheChannelOperation extends AbstractSdkPlugin {

    @Override
    public void init(Activity activity, SDKParams param) {
        super.init(activity, param);
        AccountManager.getInstance().bindActivity(activity);
        AccountManager.getInstance().fetchConfig(activity);
    }

    /** The device id is this channel's token; init succeeds once it is handed over. */
    @Override
    public void init(Activity activity, StringCallback callback) {
        handleResult(activity, callback);
        EventPublisher.instance().publish(1);
    }

    @Override
    public void onCreate(Activity activity, SDKParams params) {
        Intent intent = new Intent(activity, MAPIAccountKRActivity.class);
        intent.putExtra("sdk_params", new SDKParams(params));
        activity.startActivity(intent);
    }

    @Override
    public void onResume(Activity activity, SDKParams params) {
        Intent intent = new Intent(activity, GooglePayActivity.class);
        intent.putExtra("sdk_params", new SDKParams(params));
        activity.startActivity(intent);
    }
}
