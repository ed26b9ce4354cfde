/*
 * Shows a web page in a framed box over four fifths of the screen with a bottom toolbar, or routes
 * a launching link somewhere else. onCreate chooses the path: an "sdk_params" extra either gives a
 * URL straight to showPage or first runs a token refresh whose answer decides what to show. A data
 * link is instead parsed into key/value pairs that pick between showing jumpLink here, opening it
 * in another app through ACTION_VIEW, or forwarding the pairs as SDK event 35. showPage sets the
 * layout that setupWebView and buildToolbar both look up, so it must run first. onDestroy releases
 * the WebView.
 */
package com.draviza.sdk.common;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.draviza.sdk.DraviZaSdk;
import com.draviza.sdk.R;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.AppContext;
import com.draviza.sdk.service2.ServerUrls;
import com.draviza.sdk.util.AccountStore;
import com.draviza.sdk.lib.network.HttpClient;
import com.draviza.sdk.param.SDKParams;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

import org.json.JSONObject;

public class WebActivity extends BaseActivity {

    /**
     * Created in setupWebView; it stays null if the screen closes before any page is shown, which
     * is why onDestroy checks it.
     */
    private WebView webView;
    /**
     * Read from the "sdk_params" extra; null when the activity is launched only by a link.
     */
    private SDKParams params;
    /**
     * Root container found by showPage and sized there to four fifths of the screen; buildToolbar
     * adds the toolbar to it.
     */
    private LinearLayout contentLayout;

    /**
     * R.id.ad_item is looked up in the current content view, so this only works after showPage has
     * called setContentView.
     */
    private void setupWebView(String url) {
        //使用WebView加载显示url
        webView = findViewById(R.id.ad_item);
        webView.setVisibility(View.VISIBLE);
        WebSettings settings = webView.getSettings();
        settings.setDefaultTextEncodingName("utf-8");
        // Pages get JavaScript and DOM storage; with zoom support and built-in controls off, pinch
        // zoom does nothing.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setUseWideViewPort(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.setVerticalScrollBarEnabled(false);
        webView.setVerticalScrollbarOverlay(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setHorizontalScrollbarOverlay(false);
        webView.setFocusable(false);
        webView.setFocusableInTouchMode(false);
        // Setting any WebViewClient keeps navigation inside this WebView rather than handing it to
        // another app; both overrides only defer to the base class.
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
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        params = (SDKParams) intent.getSerializableExtra("sdk_params");
        String jumpStr = intent.getDataString();
        // There are two launch sources, the extra and a data link; with neither there is nothing
        // to show.
        if (params == null && jumpStr ==  null) {
            finish();
            return;
        }
        // A link with no extra. Example: a query of linkAction=outer&jumpLink=abc becomes
        // {linkAction=outer, jumpLink=abc}.
        if (jumpStr != null && params == null ) {
            //解析链接中的参数
            // A link without a query has no parameters, and a key without a value gets "".
            String query = jumpStr.indexOf("?") < 0 ? "" : jumpStr.substring(jumpStr.indexOf("?")+1);
            Map<String,String> linkparams = new HashMap<>();
            String[] keypair = query.split("&");
            for (String kp : keypair) {
                if (kp.isEmpty()) {
                    continue;
                }
                // Only the first two parts are kept, so "a=b=c" stores a→b and drops c; a key that
                // appears twice keeps its last value.
                String[] pair = kp.split("=");
                linkparams.put(pair[0], pair.length > 1 ? pair[1] : "");
            }
            // "inner" shows jumpLink in this activity, which stays open. A linkAction present
            // without jumpLink skips every branch but the last and closes.
            if (linkparams.containsKey("linkAction") && linkparams.get("linkAction").equals("inner") && linkparams.containsKey("jumpLink")) {
                String jump = linkparams.get("jumpLink");
                showPage(jump);
            }  else if (linkparams.containsKey("linkAction") && linkparams.get("linkAction").equals("outer") && linkparams.containsKey("jumpLink")) {
                //外链
                try {
                    // "outer" hands jumpLink to whatever app handles ACTION_VIEW; if none can,
                    // startActivity throws and the message is shown as a toast. Either way this
                    // screen closes.
                    Uri uri = Uri.parse(linkparams.get("jumpLink"));
                    Intent intent3 = new Intent();
                    intent3.setAction(Intent.ACTION_VIEW);
                    intent3.setData(uri);
                    startActivity(intent3);
                } catch(Exception e) {
                    Toast.makeText(this,e.getMessage(),Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
                finish();
                return;
            } else if (!linkparams.containsKey("linkAction") && linkparams.size() > 0){
                DraviZaSdk.defaultSdk().sendSdkEvent(35,linkparams);
                finish();
                return;
            } else {
                finish();
                return;
            }
        }
        // An extra with no link: a web_url_type key defers the page to the token refresh,
        // otherwise web_url, defaulting to "", is shown at once. When both an extra and a link
        // arrive, none of the branches runs and no layout is set.
        if (params != null && jumpStr == null) {
            if (params.contains("web_url_type")) {
                refreshAccessToken();
            } else {
                String url = params.get("web_url", "");
                showPage(url);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            // The page is blanked first, then clearCache(false) clears the in-memory cache but
            // keeps disk files, and destroy comes last because the view can't be used after it.
            webView.loadUrl("about:blank");
            webView.clearCache(false);
            webView.destroy();
        }
    }


    /**
     * The request runs off the main thread, and its answer is handled on it. A refused refresh, or
     * one that fails, closes the screen.
     */
    public void refreshAccessToken() {
        // The stored user supplies the refresh token sent with the request and later receives the
        // new tokens.
        final MAPIUser data = AccountStore.getUser(AppContext.getContext());
        if (data == null) {
            //token丢失关闭界面
            finish();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Response response = HttpClient.getInstance().request(ServerUrls.getInstance().getRefreshTokenUrl(),null,data.getRefreshToken());
                    final JSONObject object = new JSONObject(response.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // optInt gives 0 when "code" is missing, so only a present non-zero
                            // code counts as a refusal here.
                            if (object.optInt("code") == 0) {
                                if (object.optJSONObject("data")!= null)  {
                                    // optString gives "" for a missing field, so an absent token
                                    // is stored as an empty string.
                                    String accessToken = object.optJSONObject("data").optString("accessToken");
                                    String refreshToken = object.optJSONObject("data").optString("refreshToken");
                                    // The new tokens go both into HttpClient's stored values and
                                    // into the saved user record.
                                    HttpClient.getInstance().put("accessToken", accessToken);
                                    HttpClient.getInstance().put("refreshToken", refreshToken);
                                    data.setToken(accessToken);
                                    data.setRefreshToken(refreshToken);
                                    AccountStore.saveUser(AppContext.getContext(), data);
                                    // Only the type web_url_type_promotions shows a page, with an
                                    // empty URL; any other type closes the screen.
                                    if ("web_url_type_promotions".equals(params.get("web_url_type",""))) {
                                        showPage("");
                                    } else if ("web_url_type_promotions".equals(params.get("web_url_type",""))) {
                                        showPage("");
                                    } else {
                                        finish();
                                    }
                                } else {
                                    finish();
                                }
                            } else {
                                finish();
                            }
                        }
                    });
                } catch (Exception e) {
                    // Network errors, JSON parse errors and a missing body all end here, and the
                    // close is posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                }
            }
        }).start();
    }

    private int dpToPx(float dp) {
        // Rounds to the nearest pixel: at density 2.75, 20dp gives 55.0+0.5, which truncates to
        // 55, and 8dp gives 22.
        return (int)(getResources().getDisplayMetrics().density*dp+0.5F);
    }

    /**
     * Must run after showPage, because the toolbar is added to contentLayout.
     */
    private void buildToolbar() {
        //底部工具栏
        LinearLayout toolbar = new LinearLayout(this);
        toolbar.setOrientation(LinearLayout.HORIZONTAL);
        int iconWidth = dpToPx(20);
        int iconHeight = iconWidth;
        int iconMargin = dpToPx(8);
        ImageView goBack = new ImageView(this);
        LinearLayout.LayoutParams goback_layout = new LinearLayout.LayoutParams(iconWidth, iconHeight);
        // Back and forward get twice the base margin on each side and reload gets three times it,
        // which spaces the icons apart.
        goback_layout.setMargins(2*iconMargin, iconMargin, 2*iconMargin, iconMargin);
        goBack.setBackgroundResource(R.drawable.bbg_activity_web_back);
        goBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back and forward do nothing once the history runs out in that direction.
                if (webView.canGoBack()) {
                    webView.goBack();
                }
            }
        });
        toolbar.addView(goBack,goback_layout);

        ImageView goForward = new ImageView(this);
        LinearLayout.LayoutParams goForward_layout = new LinearLayout.LayoutParams(iconWidth, iconHeight);
        goForward_layout.setMargins(2*iconMargin, iconMargin, 2*iconMargin, iconMargin);
        goForward.setBackgroundResource(R.drawable.bbg_activity_web_go);
        goForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoForward()) {
                    webView.goForward();
                }
            }
        });
        toolbar.addView(goForward,goForward_layout);


        ImageView reload = new ImageView(this);
        LinearLayout.LayoutParams reload_layout = new LinearLayout.LayoutParams(iconWidth, iconHeight);
        reload_layout.setMargins(3*iconMargin, iconMargin, 3*iconMargin, iconMargin);
        reload.setBackgroundResource(R.drawable.bbg_activity_web_reload);
        reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.reload();
            }
        });
        toolbar.addView(reload,reload_layout);

        View emptyView = new View(this);
        // Zero width with weight 1 takes all the leftover width, which pushes the quit icon and
        // label to the right end.
        LinearLayout.LayoutParams emptyView_layout = new LinearLayout.LayoutParams(0,iconHeight, 1.0F);
        toolbar.addView(emptyView, emptyView_layout);


        ImageView quitImage = new ImageView(this);
        LinearLayout.LayoutParams quitimage_layout = new LinearLayout.LayoutParams(iconWidth, iconHeight);
        // iconMargin/2 is integer division; a 22px margin gives 11px on the right.
        quitimage_layout.setMargins(2*iconMargin, iconMargin, iconMargin/2, iconMargin);
        quitImage.setBackgroundResource(R.drawable.bbg_activity_web_quit);
        quitImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbar.addView(quitImage,quitimage_layout);

        TextView textView = new TextView(this);
        LinearLayout.LayoutParams textView_layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textView_layout.setMargins(0, iconMargin, iconMargin, iconMargin);
        // The label closes the screen the same way the quit icon does.
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbar.addView(textView, textView_layout);
        textView.setTextColor(Color.parseColor("#CCCCCC"));
        textView.setText(R.string.bbg_text_activity_web_back);

        FrameLayout.LayoutParams toolbar_layout = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        contentLayout.addView(toolbar,toolbar_layout);

    }

    /**
     * Each call resets the content view, so the WebView and toolbar are built anew. It is called
     * from onCreate, from an inner link and after a token refresh.
     */
    public void  showPage(String url) {
        //按屏幕的4/5大小显示
        setContentView(R.layout.bbg_activity_web);
        contentLayout = findViewById(R.id.ad_item_layout);
        DisplayMetrics  scremetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(scremetrics);
        ViewGroup.LayoutParams layout = contentLayout.getLayoutParams();
        // Multiplying before dividing keeps integer precision: a 1080×2340 screen gives a 864×1872
        // box.
        layout.height = scremetrics.heightPixels *4/5;
        layout.width = scremetrics.widthPixels * 4/5;
        contentLayout.setLayoutParams(layout);
        // contentLayout must be set before this, and setupWebView runs before buildToolbar.
        setupWebView(url);
        buildToolbar();
    }

}
