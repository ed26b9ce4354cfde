package com.draviza.sdk.common;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.draviza.sdk.R;
import com.draviza.sdk.api.model.SDKConfig;
import com.draviza.sdk.log.Logger;
import com.draviza.sdk.param.SDKParams;
import com.draviza.sdk.util.AccountStore;

/**
 * Opens the game's fan page from the client configuration: fbWebFansUrl, or fbAppFansUrl when
 * that is empty. An http(s) address opens in WebActivity, any other (an app link) goes to
 * ACTION_VIEW. Without an address it toasts. It finishes at once either way.
 */
public class BbgSocialActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SDKConfig config = AccountStore.getConfig(this);
        String url = config.getFbWebFansUrl();
        if (TextUtils.isEmpty(url)) {
            url = config.getFbAppFansUrl();
        }
        if (TextUtils.isEmpty(url)) {
            Toast.makeText(this, R.string.bbg_text_social_no_url, Toast.LENGTH_SHORT).show();
        } else {
            openFansPage(url.trim());
        }
        finish();
    }

    private void openFansPage(String url) {
        Logger.log("open fans page: " + url);
        String scheme = Uri.parse(url).getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            SDKParams params = new SDKParams();
            params.put("web_url", url);
            Intent intent = new Intent(this, WebActivity.class);
            intent.putExtra("sdk_params", params);
            startActivity(intent);
        } else {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, R.string.bbg_text_social_open_fail, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
