/*
 * Shows a web page inside a CustomDialog sized to the screen width, with a title and a back
 * button. showProtocol takes the terms URL from the stored config and delegates to showDialog,
 * which builds and shows the dialog and keeps it in the dialog field. The back button, the back
 * key and dismissDialog all close that stored instance, and each show notifies SessionManager.
 */
package com.draviza.sdk.common;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.draviza.sdk.R;
import com.draviza.sdk.util.AccountStore;
import com.draviza.sdk.util.SessionManager;

public class ProtocolDialog {

    /**
     * Holds the most recent dialog; each showDialog call replaces it, so dismissDialog and the
     * back button reach only the latest one.
     */
    private CustomDialog dialog;
    private boolean cancelable = false;
    private boolean outsideTouchable = false;

    /**
     * A missing or empty configured URL falls back to a fixed default address.
     */
    public void showProtocol(Activity activity) {
        String protocolUrl = AccountStore.getConfig(activity).getProtocolUrl();
        if (protocolUrl == null || "".equals(protocolUrl)) {
            protocolUrl = "https://terms.example/service.html";
        }
        showDialog(activity, activity.getString(R.string.bbg_title_protocol), protocolUrl);
    }

    public void showDialog(final Activity activity, String _title, String url) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // 16dp in pixels
        int margin = (int) (16 * dm.densityDpi / 160 + 0.5f);

        int width = dm.widthPixels;
        // Subtracts four margins from the screen width. Example: 1080 px at 480 dpi gives 1080 -
        // 4*48 = 888 px, passed to the builder as the dialog width.
        width = width - 4 * margin;
        View view = LayoutInflater.from(activity).inflate(R.layout.bbg_dialog_protocol_layout, null);
        TextView title = view.findViewById(R.id.title);
        title.setText(_title);
        ImageView backBtn = view.findViewById(R.id.back_layout);

        WebView webView = view.findViewById(R.id.user_protocol_web_view);
        webView.setBackgroundColor(Color.TRANSPARENT);
        WebSettings ws = webView.getSettings();
        ws.setDefaultTextEncodingName("utf-8");
        ws.setJavaScriptEnabled(true);
        // Unlike ProtocolActivity, zoom is off here and network images are allowed to load.
        ws.setSupportZoom(false);
        ws.setBuiltInZoomControls(false);
        ws.setUseWideViewPort(true);
        ws.setLoadsImagesAutomatically(true);
        ws.setLoadWithOverviewMode(true);
        ws.setBlockNetworkImage(false);
        ws.setDomStorageEnabled(true);
        ws.setDatabaseEnabled(true);
        ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.setVerticalScrollBarEnabled(false);
        webView.setVerticalScrollbarOverlay(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setHorizontalScrollbarOverlay(false);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });
        webView.loadUrl(url);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the field at click time; it is assigned below before the dialog is shown,
                // so it is set by the time the button can be tapped.
                dialog.dismiss();
            }
        });

        CustomDialog.Builder builder = new CustomDialog.Builder(activity);
        builder.setCancelable(cancelable);
        builder.setWidth(width);
        builder.setContentView(view);
        builder.setTitle(_title);

        dialog = builder.create();
        // Registered before show() so that this first show already notifies SessionManager.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                SessionManager.getInstance().onDialogShown();
            }
        });
        dialog.show();
        // Attached after show(). The back key dismisses the dialog, and returning false still
        // leaves the key to default handling.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                }
                return false;
            }
        });
    }

    /**
     * Does nothing when no dialog has been built yet or the stored one is already hidden.
     */
    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

}
