package com.draviza.sdk.common;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.draviza.sdk.R;
import com.draviza.sdk.util.ClickGuard;

/**
 * Binds the current guest account to a Facebook or Google account. It has two uses:
 * <ul>
 * <li>Headless, added without a container by MAPIAccountActivity when its sdk_params carry
 * device_bind_action: it starts that binding at once. The values, compared ignoring case (so
 * OpenType's FACEBOOK and GOOGLE work too), are:
 * "facebook" (Facebook login in bind mode) and "google" (Google sign-in in bind mode). Any other
 * value fails the binding (event 92).</li>
 * <li>In main_content, opened by SelectLoginFragment's bind button with argument action
 * "newAccount": shows a bind-Facebook button, a bind-Google button and a close button that goes
 * back to the login choice.</li>
 * </ul>
 * Either way the activity then binds through MAPIAccountActivity.bindAccount (isBindMode true).
 */
public class DeviceBindingFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Fully qualified class name, used as the fragment tag and back-stack name.
     */
    public static final String TAG = "com.draviza.sdk.common.DeviceBindingFragment";

    private static final String BIND_ACTION_FACEBOOK = "facebook";
    private static final String BIND_ACTION_GOOGLE = "google";

    MAPIAccountActivity activity;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException unless the host is a MAPIAccountActivity.
        activity = (MAPIAccountActivity) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Started only on the first creation: a re-created activity already has its sign-in
        // running and gets the result through onActivityResult.
        String bindAction = getBindAction();
        if (savedInstanceState == null && bindAction != null) {
            if (BIND_ACTION_FACEBOOK.equalsIgnoreCase(bindAction)) {
                activity.doFacebookLogin(true);
            } else if (BIND_ACTION_GOOGLE.equalsIgnoreCase(bindAction)) {
                activity.prepareLogin(true);
            } else {
                activity.onLoginFailed(getString(R.string.bbg_text_device_bind_unknown_action, bindAction));
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        if (getBindAction() != null) {
            // Headless use: no view.
            return null;
        }
        View rootView = inflater.inflate(R.layout.bbg_fragment_device_binding, container, false);
        rootView.findViewById(R.id.device_bind_facebook_btn).setOnClickListener(this);
        rootView.findViewById(R.id.device_bind_google_btn).setOnClickListener(this);
        rootView.findViewById(R.id.device_bind_close_btn).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.device_bind_facebook_btn) {
            if (ClickGuard.isClickAllowed()) {
                activity.doFacebookLogin(true);
            }
        } else if (id == R.id.device_bind_google_btn) {
            if (ClickGuard.isClickAllowed()) {
                activity.prepareLogin(true);
            }
        } else if (id == R.id.device_bind_close_btn) {
            // back to the login choice that opened this screen
            getParentFragmentManager().popBackStack();
        }
    }

    /**
     * The headless use's device_bind_action argument, or null in main_content.
     */
    private String getBindAction() {
        Bundle arguments = getArguments();
        return arguments == null ? null : arguments.getString("device_bind_action");
    }
}
