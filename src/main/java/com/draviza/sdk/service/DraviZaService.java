/*
 * When started with the payment-result action, copies the payment extras from the intent and asks
 * AccountManager.verifyOrder to check them with the backend. It stops itself once no verification
 * is outstanding. The running counter is raised in onStartCommand and lowered in done. Both run on
 * the main thread, because AccountManager delivers its callbacks there.
 */
package com.draviza.sdk.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.draviza.sdk.common.callback.PayCallback;
import com.draviza.sdk.log.Logger;
import com.draviza.sdk.service2.AccountManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Retries the backend verification of a payment that is still pending. The payment leaves the
 * pending list when the backend accepts it.
 */
public class DraviZaService extends Service {
    private static final String[] PAYMENT_KEYS = {"orderNum", "payResult", "payToken", "signature",
            "channelOrderNum", "purchaseDate", "protocolVersion"};

    private int running = 0;

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // An intent with any other action, or a null intent, starts no work and stops the service
        // only if nothing is in progress.
        if (intent == null || !"handle_payment_result_action".equals(intent.getAction())) {
            stopSelfIfIdle();
            return START_NOT_STICKY;
        }
        Map<String, String> params = new HashMap<>();
        // Only extras that are present go into the request body, so absent keys are not sent as
        // null.
        for (String key : PAYMENT_KEYS) {
            if (intent.getStringExtra(key) != null) {
                params.put(key, intent.getStringExtra(key));
            }
        }
        final String orderNum = intent.getStringExtra("orderNum");
        // The count is raised before the request so the service is not stopped while it waits.
        // Each callback path calls done exactly once.
        running++;
        AccountManager.getInstance().verifyOrder(this, orderNum, params, new PayCallback() {
            @Override
            public void VerifyPaySuccess(String returnOrderNum) {
                Logger.info("pending payment verified: " + orderNum);
                done();
            }

            @Override
            public void VerifyPayFail(int code, String message) {
                Logger.info("pending payment " + orderNum + " still pending: " + code + " " + message);
                done();
            }
        });
        return START_NOT_STICKY;
    }

    private void done() {
        running--;
        stopSelfIfIdle();
    }

    private void stopSelfIfIdle() {
        if (running == 0) {
            stopSelf();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
