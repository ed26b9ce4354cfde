/*
 * Builds the pages of a ViewPager from a list of PagerData, one page per entry, each inflated from
 * the same item layout. A page of type web gets a WebView with JavaScript and DOM storage that
 * fills the rest of the item and loads contentUrl. A page of type pic loads contentUrl into an
 * image inside a scroll view through Glide, and a tap on the image opens jumpLink either in
 * WebActivity or through ACTION_VIEW. instantiateItem returns the page view itself, so
 * isViewFromObject compares by identity and destroyItem removes that object from the container.
 */
package com.draviza.sdk.common;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.draviza.sdk.R;
import com.draviza.sdk.api.model.PagerData;
import com.draviza.sdk.param.SDKParams;
import com.bumptech.glide.Glide;

import java.util.List;

public class ViewPagerAdapter extends PagerAdapter {
    private Activity activity;
    /**
     * Stored as given; getCount reads its size on each call, so after the list changes the pager
     * must be told through notifyDataSetChanged.
     */
    private List<PagerData> pagerDataList;


    public ViewPagerAdapter(Activity activity, List<PagerData> pagerDataList) {
        this.activity = activity;
        this.pagerDataList = pagerDataList;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return pagerDataList.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // Inflated without a parent; the page is added to the container by hand at the end of
        // instantiateItem.
        View viewpagerItem = LayoutInflater.from(activity).inflate(R.layout.bbg_activity_popup_ad_item, null);

        ScrollView adimgScroll = viewpagerItem.findViewById(R.id.ad_img_scroll);

        ImageView adImg = viewpagerItem.findViewById(R.id.ad_img);

        // type must not be null here, and jumpLink and linkAction must not be null when a tap
        // arrives, because equals and isEmpty are called on them.
        final PagerData pagerData = pagerDataList.get(position);

        // A type other than web or pic matches neither branch and produces the bare item layout.
        if (pagerData.type.equals("web")) {

            adimgScroll.setVisibility(View.GONE);

            // The WebView is built on a context derived from the activity with an empty
            // Configuration, not on the activity itself.
            WebView webView = new WebView(activity.createConfigurationContext(new Configuration()));
            // Zero height with weight 1 makes the WebView take the space left in the item's
            // LinearLayout; the cast further down requires the item's root view to be a
            // LinearLayout.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0);
            layoutParams.weight = 1.0f;
            webView.setLayoutParams(layoutParams);

            WebSettings settings = webView.getSettings();
            settings.setDefaultTextEncodingName("utf-8"); //设置编码格式
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setSupportZoom(false);
            settings.setBuiltInZoomControls(false);
            webView.getSettings().setAppCacheEnabled(true);
            webView.getSettings().setLoadsImagesAutomatically(true); // 设置自动加载图片

            settings.setBlockNetworkImage(false); // 设置图片是否不显示，当图片不加载时可以节省流量，为true为不加载
            //自适应屏幕
            settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            // setMixedContentMode exists from API 21, but this check applies it only from API 22
            // upward.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                // 允许https页面加载http资源
                settings.setMixedContentMode(WebSettings
                        .MIXED_CONTENT_ALWAYS_ALLOW);
            }

            //设置滚动条的样式
            webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            //设置消失样式为一直显示
            webView.setScrollbarFadingEnabled(false);
            //设置是否显示垂直滚动条
            //设置垂直滚动条是否有叠加样式
            webView.setVerticalScrollBarEnabled(true);
            webView.setVerticalScrollbarOverlay(true);
            // 设置是否显示水平滚动条
            webView.setHorizontalScrollBarEnabled(false);
            //设置水平滚动条是否有叠加样式
            webView.setHorizontalScrollbarOverlay(false);
            //取消焦点
            webView.setFocusable(false);
            webView.setFocusableInTouchMode(false);
            //透明背景
            webView.setBackgroundColor(Color.TRANSPARENT);
            // Both overrides only call super, so load events and errors get the default handling.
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
            webView.loadUrl(pagerData.contentUrl);
            ((LinearLayout) viewpagerItem).addView(webView);
        }
        // The scroll view is made visible, and Glide loads the image asynchronously into adImg,
        // tied to the activity's lifecycle.
        if (pagerData.type.equals("pic")) {
            adimgScroll.setVisibility(View.VISIBLE);

            Glide.with(activity)
                    .load(pagerData.contentUrl)
                    .into(adImg);
            // The down position is kept in the listener's own fields. An up event within 10 px of
            // it on both axes counts as a tap: down at (100, 200) and up at (105, 208) opens the
            // link, while up at (100, 215) is a scroll and is ignored.
            adimgScroll.setOnTouchListener(new View.OnTouchListener() {
                int downY;
                int downX;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int y = (int) event.getY();
                    int x = (int) event.getX();
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            downY = y;
                            downX = x;
                            break;
                        case MotionEvent.ACTION_UP:
                            if (Math.abs(y - downY) < 10 && Math.abs(x - downX) < 10) {
                                // "inner" opens the link in WebActivity and "outer" hands it
                                // to ACTION_VIEW. An empty link, or any other action, does
                                // nothing.
                                if (!pagerData.jumpLink.isEmpty() && pagerData.linkAction.equals("inner")) {
                                    SDKParams params = new SDKParams();
                                    params.put("web_url", pagerData.jumpLink);
                                    Intent intent = new Intent(activity, WebActivity.class);
                                    intent.putExtra("sdk_params", params);
                                    activity.startActivity(intent);
                                }
                                if (!pagerData.jumpLink.isEmpty() && pagerData.linkAction.equals("outer")) {
                                    Uri uri = Uri.parse(pagerData.jumpLink);
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setData(uri);
                                    activity.startActivity(intent);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // Returning false leaves the event to the ScrollView, so scrolling keeps
                    // working alongside the tap check.
                    return false;
                }
            });
        }
        container.addView(viewpagerItem);
        return viewpagerItem;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself, so a view belongs to a page exactly when
        // it is that same object.
        return view == object;
    }
}
