/*
 * Customer service screen built from swipeable tabs: an optional pending-orders tab, an FAQ web
 * page, a question form and a list of replies. The adapter decides once, when it is built, whether
 * pending orders exist, and that flag shifts every tab index by one. Both getItem and the
 * event-101 receiver depend on it. Role and zone values from the "sdk_params" extra are passed to
 * the question form as fragment arguments. Whenever the font scale differs from 1.0, getResources
 * resets the configuration to defaults. onDestroy detaches the receiver and publishes event 32.
 */
package com.draviza.sdk.customerservice;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.draviza.sdk.R;
import com.draviza.sdk.common.BaseActivity;
import com.draviza.sdk.event.BaseReceiver;
import com.draviza.sdk.event.EventPublisher;
import com.draviza.sdk.event.Subscribe;
import com.draviza.sdk.util.AccountStore;
import com.draviza.sdk.param.SDKParams;
import com.draviza.sdk.pay.PaymentResult;

import java.util.ArrayList;
import java.util.List;

public class MAPICustomerServiceActivity extends BaseActivity implements View.OnClickListener{
    private SlidingTabLayout tabLayout;
    private BaseReceiver receiver;
    private ViewPager viewPager;
    private TabPagerAdapter pagerAdapter;
    /**
     * Set by the TabPagerAdapter constructor. It shifts the tab positions used by getItem and by
     * the event-101 handler.
     */
    private boolean hasPendingOrder = false;
    private View backLayout;
    /**
     * These stay "" when no extra is given; the question form receives them as they are.
     */
    private String roleName = "";
    private String roleId = "";
    private String serverId = "";
    private String serverName = "";


    /**
     * Every resource lookup passes through here, including the adapter's title strings. A font
     * scale other than 1.0 makes updateConfiguration apply a fresh setToDefaults configuration to
     * the shared Resources object, so later lookups use scale 1.0.
     */
    @Override
    public Resources getResources() {
        Resources rt = super.getResources();
        if (rt.getConfiguration().fontScale != 1.0f) {
            Configuration cf = new Configuration();
            cf.setToDefaults();
            rt.updateConfiguration(cf, rt.getDisplayMetrics());
        }
        return rt;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.back_layout) {
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        //字体缩放改变时重置为默认配置
        if (newConfig.fontScale != 1.0f) {
            // Called only for its reset side effect, before the change is passed to super.
            getResources();
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below.
        setContentView(R.layout.bbg_activity_customer_services_layout);
        Intent intent = getIntent();
        SDKParams  params  = (SDKParams)intent.getSerializableExtra("sdk_params");
        if (params != null) {
            roleId = params.get("role_id", "");
            roleName = params.get("role_name","");
            serverId = params.get("zone_id","");
            serverName = params.get("zone_name","");
        }
        viewPager = findViewById(R.id.view_pager);
        tabLayout = findViewById(R.id.sliding_tab_layout);
        //添加返回按钮
        backLayout = findViewById(R.id.back_layout);
        backLayout.setOnClickListener(this);
        // Building the adapter reads the pending orders and sets hasPendingOrder, so it has to
        // happen before setAdapter and before any tab switch.
        pagerAdapter =  new TabPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // A limit of 4 covers every tab, since there are at most four, so each fragment stays
        // alive once it has been created.
        viewPager.setOffscreenPageLimit(4);
        //设置SlidingTabLayout相关属性
        tabLayout.setDistributeEvenly(true);
        tabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.color_text));
        tabLayout.setDividerColors(Color.TRANSPARENT);
        tabLayout.setBackgroundColor(getResources().getColor(R.color.color_main_background));
        tabLayout.setCustomTabView(R.layout.layout_tab_item, R.id.tab_tv);
        tabLayout.setIndicatorLeftRightMargin(40);
        tabLayout.setViewPager(viewPager);
        // Opens position 0, which is the pending-orders tab when orders exist and FAQ otherwise.
        viewPager.setCurrentItem(0,false);
        // Jumps to the reply list on event 101: index 3 with pending orders, 2 without, matching
        // the last entry of titles.
        receiver = new BaseReceiver() {
            @Subscribe(event = 101)
            void  onSwitchTab() {
                //切换到问题回覆列表
                if (hasPendingOrder)
                    viewPager.setCurrentItem(3,false);
                else
                    viewPager.setCurrentItem(2,false);
            }
        };
    }


    private class TabPagerAdapter extends FragmentPagerAdapter {
        /**
         * The order of titles must match the positions in getItem: with pending orders the tabs
         * are [pending, FAQ, feedback, feedback list], without they are the last three.
         */
        private List<String> titles = new ArrayList<>();

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
            //判断是否有待处理的订单
            ArrayList<PaymentResult> pendingOrder = AccountStore.getPendingOrders(getApplicationContext());
            if (pendingOrder != null && pendingOrder.size()>0) {
                hasPendingOrder = true;
                // This title is a literal string, unlike the resource strings used for the other
                // tabs.
                titles.add("대기중인 주문");
            }
            titles.add("FAQ");
            titles.add(getResources().getString(R.string.bbg_text_feedback));
            titles.add(getResources().getString(R.string.bbg_text_feedback_list));
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            return titles.size();
        }

        @Override
        public Fragment getItem(int position) {
            // A position past the tab count falls to default and returns null.
            Fragment  fragment= null;
            if (hasPendingOrder) {
                switch(position) {
                    case 0:{
                        //待处理订单
                        fragment = new PendingOrderFragment();
                     }break;
                    case 1:{
                        //FAQ
                        String faqUrl = AccountStore.getFaqUrl(MAPICustomerServiceActivity.this);
                        // The FAQ page URL comes from AccountStore and is passed with a null
                        // second argument.
                        fragment = WebFragment.newInstance(faqUrl,null);
                    }break;

                    case 2: {
                        //提交问题
                        fragment = new SubmitQuestionFragment();
                        // The form receives the role and zone values under these four keys. The
                        // same arguments are built in the branch without pending orders.
                        Bundle bundle = new Bundle();
                        bundle.putString("roleId",roleId);
                        bundle.putString("roleName",roleName);
                        bundle.putString("serverId",serverId);
                        bundle.putString("serverName",serverName);
                        fragment.setArguments(bundle);
                    } break;
                    case  3: {
                        //问题回覆列表
                        fragment = new QuestionReplyFragment();
                    }break;
                    default:break;
                }
            } else {
                switch(position) {
                    case 0:{
                        //FAQ
                        String faqUrl = AccountStore.getFaqUrl(MAPICustomerServiceActivity.this);
                        fragment = WebFragment.newInstance(faqUrl,null);
                    } break;

                    case 1: {
                        //提交问题
                        fragment = new SubmitQuestionFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("roleId",roleId);
                        bundle.putString("roleName",roleName);
                        bundle.putString("serverId",serverId);
                        bundle.putString("serverName",serverName);
                        fragment.setArguments(bundle);
                    } break;
                    case 2: {
                        fragment = new QuestionReplyFragment();
                    }break;
                    default:break;
                }
            }

            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Indexes titles directly, so it relies on the same ordering as getItem.
            return titles.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return super.instantiateItem(container, position);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the event-101 handler, then event 32 is published on every destroy.
        if (receiver != null)
            receiver.detach();
        EventPublisher.instance().publish(32);
    }

}
