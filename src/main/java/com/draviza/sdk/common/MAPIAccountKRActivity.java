package com.draviza.sdk.common;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.draviza.sdk.R;
import com.draviza.sdk.param.SDKParams;
import com.draviza.sdk.util.AccountStore;

/**
 * The Korean account screen: MAPIAccountActivity's screen (layout bbg_activity_account_layout with
 * its kr_layout_left/center/right panels, which ProtocolKrFragment sizes), that shows the consent
 * screen ProtocolKrFragment in main_content until the consent is stored, and SelectLoginFragment
 * after. The guest binding path (device_bind_action) is left as MAPIAccountActivity makes it.
 */
public class MAPIAccountKRActivity extends MAPIAccountActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // super.onCreate has queued SelectLoginFragment into main_content. Without consent, a
        // replace queued after it takes its place when both run, so main_content ends up holding
        // only ProtocolKrFragment. After a re-creation the fragment manager restores the fragment
        // itself.
        if (savedInstanceState == null && !isDeviceBinding() && !isFinishing()
                && AccountStore.shouldShowProtocol(this, null, false)) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_content, new ProtocolKrFragment(), ProtocolKrFragment.TAG)
                    .commit();
        }
    }

    /**
     * Called by ProtocolKrFragment once the consent is stored: the consent screen gives way to
     * SelectLoginFragment (not on the back stack, so back does not return to the consent).
     */
    public void onProtocolAgreed() {
        FragmentManager fm = getSupportFragmentManager();
        if (!(fm.findFragmentById(R.id.main_content) instanceof SelectLoginFragment)) {
            fm.beginTransaction()
                    .replace(R.id.main_content, new SelectLoginFragment(), SelectLoginFragment.TAG)
                    .commitNowAllowingStateLoss();
        }
    }

    private boolean isDeviceBinding() {
        SDKParams params = (SDKParams) getIntent().getSerializableExtra("sdk_params");
        return params != null && params.contains("device_bind_action");
    }
}
