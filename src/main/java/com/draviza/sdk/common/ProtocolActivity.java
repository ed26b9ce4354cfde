/*
 * Shows a consent screen in one of two modes, chosen by whether the launching intent carries a
 * data URL. With no URL it loads the terms and privacy pages from string resources into two
 * WebViews, and the start button works only while both checkboxes are ticked. With a URL it hides
 * the first pane and the second checkbox and shows that single document with the button enabled at
 * once. In both modes the start button stores agreement through AccountStore and finishes. The
 * layout follows the current orientation, and back presses are ignored.
 */
package com.draviza.sdk.common;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.draviza.sdk.R;
import com.draviza.sdk.util.AccountStore;
import com.draviza.sdk.util.ResourceUtils;

public class ProtocolActivity extends BaseActivity implements View.OnClickListener {
    View protocolLayout1;
    WebView webView1;
    CheckBox checkBox1;

    WebView webView2;
    TextView title;
    CheckBox checkBox2;
    Button startButton;

    /**
     * Text size percent for both WebViews: 250 by default, lowered to 150 for a single document in
     * landscape.
     */
    int textZoom = 250;

    /**
     * Only the start button is registered with this listener; in agreement mode updateStartButton
     * toggles its clickable state, which decides whether taps reach here.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.protocol_start_btn) {
            AccountStore.setProtocolAgreed(getApplicationContext(), true);
            this.finish();
        }
    }

    /**
     * Back is ignored, so the screen is left only through the start button.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when the intent has no data, which selects agreement mode below.
        String url = getIntent().getDataString();

        // A URL in the intent shows a single document instead of the agreement page
        boolean isPrivacyPolicyOrTos = (url != null && url.length() > 0);

        // textZoom has to be settled here, before either WebView's settings read it.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.mapi_view_protocol_landscape_layout);
            if (isPrivacyPolicyOrTos) {
                textZoom = textZoom - 100;
            }
        } else {
            setContentView(R.layout.mapi_view_protocol_portrait_layout);
        }

        // The resource ids are resolved by name at runtime; privacyUrl and policyUrl also serve to
        // pick the title in single-document mode.
        String protocolUrl = getString(ResourceUtils.getStringId(getApplicationContext(), "bbg_kr_protocol_url"));
        String privacyUrl = getString(ResourceUtils.getStringId(getApplicationContext(), "bbg_kr_privacy_url"));
        String policyUrl = getString(ResourceUtils.getStringId(getApplicationContext(), "bbg_kr_policy_url"));
        // The first pane, holding webView1 and checkBox1; hidden in single-document mode.
        protocolLayout1 = findViewById(R.id.protocol_layout1);

        checkBox2 = findViewById(R.id.protocol_check2);
        startButton = findViewById(R.id.protocol_start_btn);
        startButton.setOnClickListener(this);
        title = findViewById(R.id.protocol_title2);
        // webView2 and title serve both modes, showing either the given document or the privacy
        // page in agreement mode.
        webView2 = findViewById(R.id.protocol_webview2);
        webView2.setBackgroundColor(Color.TRANSPARENT);
        WebSettings ws2 = webView2.getSettings();
        ws2.setDefaultTextEncodingName("utf-8");
        ws2.setJavaScriptEnabled(true);
        ws2.setSupportZoom(true);
        ws2.setTextZoom(textZoom);
        ws2.setBuiltInZoomControls(false);
        ws2.setUseWideViewPort(true);
        ws2.setLoadsImagesAutomatically(true);
        ws2.setLoadWithOverviewMode(true);
        // Blocking network images stops remote images from loading even though automatic image
        // loading is on, so remote images are not shown.
        ws2.setBlockNetworkImage(true);
        ws2.setDomStorageEnabled(true);
        ws2.setDatabaseEnabled(true);
        ws2.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView2.setVerticalScrollBarEnabled(false);
        webView2.setVerticalScrollbarOverlay(false);
        webView2.setHorizontalScrollBarEnabled(false);
        webView2.setHorizontalScrollbarOverlay(false);
        webView2.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }
        });
        webView2.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });

        // Single-document mode: agreement needs no checkbox, so the button gets the pressed
        // background and is clickable immediately.
        if (isPrivacyPolicyOrTos) {
            protocolLayout1.setVisibility(View.GONE);
            startButton.setBackgroundResource(R.drawable.bbg_dialog_btn_press_bg);
            startButton.setText(getString(R.string.bbg_text_protocol_dialog_agree));
            startButton.setClickable(true);
            checkBox2.setVisibility(View.GONE);
            // The policy URL gets the policy title; the privacy URL and any other address get the
            // privacy title. Example: a URL equal to bbg_kr_policy_url shows
            // bbg_text_protocol_dialog_policy.
            if (url.equals(policyUrl)) {
                title.setText(getString(R.string.bbg_text_protocol_dialog_policy));
            } else if (url.equals(privacyUrl)) {
                title.setText(getString(R.string.bbg_text_protocol_dialog_privacy));
            } else {
                title.setText(getString(R.string.bbg_text_protocol_dialog_privacy));
            }
            ws2.setTextZoom(textZoom);
            webView2.loadUrl(url);
        } else {
            // Starts disabled; the two checkbox listeners are the only path that enables it.
            startButton.setClickable(false);
            // checkBox1 is assigned only in this branch, and updateStartButton runs only from the
            // listeners registered here, so it always finds both checkboxes set.
            checkBox1 = findViewById(R.id.protocol_check1);
            checkBox1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    updateStartButton();
                }
            });
            checkBox2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    updateStartButton();
                }
            });
            // webView1 gets the same settings as webView2 and shows the terms page.
            webView1 = findViewById(R.id.protocol_webview1);
            webView1.setBackgroundColor(Color.TRANSPARENT);
            WebSettings ws1 = webView1.getSettings();
            ws1.setDefaultTextEncodingName("utf-8");
            ws1.setJavaScriptEnabled(true);
            ws1.setSupportZoom(true);
            ws1.setTextZoom(textZoom);
            ws1.setBuiltInZoomControls(false);
            ws1.setUseWideViewPort(true);
            ws1.setLoadsImagesAutomatically(true);
            ws1.setLoadWithOverviewMode(true);
            ws1.setBlockNetworkImage(true);
            ws1.setDomStorageEnabled(true);
            ws1.setDatabaseEnabled(true);
            ws1.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            webView1.setVerticalScrollBarEnabled(false);
            webView1.setVerticalScrollbarOverlay(false);
            webView1.setHorizontalScrollBarEnabled(false);
            webView1.setHorizontalScrollbarOverlay(false);
            webView1.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    super.onProgressChanged(view, newProgress);
                }

                @Override
                public void onReceivedTitle(WebView view, String title) {
                    super.onReceivedTitle(view, title);
                }
            });
            webView1.setWebViewClient(new WebViewClient() {
                @Override
                public void onLoadResource(WebView view, String url) {
                    super.onLoadResource(view, url);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }
            });
            webView1.loadUrl(protocolUrl);

            ws2.setTextZoom(textZoom);
            webView2.loadUrl(privacyUrl);
        }
    }

    /**
     * Both boxes checked gives the pressed background and a clickable button; any other state
     * gives the normal background and blocks clicks. Example: ticking box 1 leaves it disabled,
     * ticking box 2 enables it, and unticking either disables it again.
     */
    private void updateStartButton() {
        if (checkBox1.isChecked() && checkBox2.isChecked()) {
            startButton.setBackground(getResources().getDrawable(R.drawable.bbg_dialog_btn_press_bg));
            startButton.setClickable(true);
        } else {
            startButton.setBackground(getResources().getDrawable(R.drawable.bbg_dialog_btn_normal_bg));
            startButton.setClickable(false);
        }
    }
}
