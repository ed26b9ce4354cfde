package com.draviza.sdk.util;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * The SDK's single loading dialog.
 */
public class SessionManager {
    private static final SessionManager INSTANCE = new SessionManager();

    private ProgressDialog loading;

    public static SessionManager getInstance() {
        return INSTANCE;
    }

    /** Starts a session's work on the activity by showing the loading dialog. */
    public void init(Activity activity) {
        showLoading(activity);
    }

    public void showLoading(Activity activity) {
        showLoading(activity, null);
    }

    public void showLoading(final Activity activity, final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                if (activity.isFinishing()) {
                    return;
                }
                loading = new ProgressDialog(activity);
                loading.setCancelable(false);
                loading.setMessage(message);
                loading.show();
            }
        });
    }

    public void hideLoading() {
        if (loading != null) {
            try {
                loading.dismiss();
            } catch (Exception ignored) {
                // the dialog's window is already gone with its activity
            }
            loading = null;
        }
    }

    public void dismissLoading() {
        hideLoading();
    }

    /** Another dialog has come up: the loading dialog gives way to it. */
    public void onDialogShown() {
        hideLoading();
    }

}
