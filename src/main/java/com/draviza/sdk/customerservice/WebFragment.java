/*
 * Shows a web page in a WebView, with an optional title bar above it, or a placeholder view
 * instead when no URL was given. newInstance stores the URL and title in the arguments,
 * onCreateView reads them to set up the views and start loading, and onDestroyView detaches and
 * destroys the WebView.
 */
package com.draviza.sdk.customerservice;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.draviza.sdk.R;

/**
 * 客服页的网页标签（FAQ）：在 WebView 中显示给定的 url，有标题时显示在上方。
 */
public class WebFragment extends Fragment {
    private static final String ARG_URL = "url";
    private static final String ARG_TITLE = "title";

    private WebView webView;

    /**
     * title may be null: the title bar is then hidden.
     */
    public static WebFragment newInstance(String url, String title) {
        // The values go in the arguments bundle, which Android restores when it recreates the
        // fragment.
        WebFragment fragment = new WebFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ARG_URL, url);
        bundle.putString(ARG_TITLE, title);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bbg_fragment_cs_web, container, false);
        Bundle args = getArguments();
        // Both values are null when no arguments were set, so the title bar is hidden and the
        // placeholder is shown.
        String url = args != null ? args.getString(ARG_URL) : null;
        String title = args != null ? args.getString(ARG_TITLE) : null;

        TextView titleView = view.findViewById(R.id.cs_web_title);
        if (TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        }

        webView = view.findViewById(R.id.cs_web_view);
        TextView emptyView = view.findViewById(R.id.cs_web_empty);
        if (TextUtils.isEmpty(url)) {
            //没有配置地址时显示提示
            webView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            WebSettings settings = webView.getSettings();
            settings.setDefaultTextEncodingName("utf-8");
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            // With wide viewport and overview mode on, a page wider than the screen is zoomed out
            // to fit its width.
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);
            // Links open inside this WebView rather than in a browser.
            webView.setWebViewClient(new WebViewClient());
            webView.loadUrl(url);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        if (webView != null) {
            // The WebView is removed from its parent before destroy is called. The field is then
            // cleared, so a second call here does nothing.
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) {
                parent.removeView(webView);
            }
            webView.destroy();
            webView = null;
        }
        super.onDestroyView();
    }
}
