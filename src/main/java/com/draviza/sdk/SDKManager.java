/*
 * Singleton front end through which the game asks for account, payment, customer-service, popup,
 * social and role-report actions. Call init first. It reads the region, sender id and game id from
 * string resources and picks a channel key through resolveChannel. It then loads the matching
 * AbstractSdkPlugin subclass by reflection into channelOperation. Most entry points check the
 * Activity and then forward to channelOperation when one is loaded; the rest start an SDK screen
 * with params under the extra "sdk_params". Failures become numeric codes sent through
 * EventPublisher, and after release the plugin calls do nothing until init runs again.
 */
package com.draviza.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.draviza.sdk.api.model.GameInfo;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.common.BbgSocialActivity;
import com.draviza.sdk.common.PopupAdActivity;
import com.draviza.sdk.common.callback.StringCallback;
import com.draviza.sdk.customerservice.MAPICustomerServiceActivity;
import com.draviza.sdk.customerservice.callback.ObjectResultCallback;
import com.draviza.sdk.event.EventPublisher;
import com.draviza.sdk.event.SDKEventReceiver;
import com.draviza.sdk.exception.ActivityNullPointerException;
import com.draviza.sdk.util.AccountStore;
import com.draviza.sdk.util.ResourceUtils;
import com.draviza.sdk.lib.network.HttpClient;
import com.draviza.sdk.param.SDKParams;
import com.draviza.sdk.service2.AbstractSdkPlugin;
import com.draviza.sdk.service2.AccountManager;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Use for SDK Channel Operation
 */
public class SDKManager {
    /**
     * Filled by registerEventReceiver and emptied by release; the synchronized wrapper makes each
     * single add or remove thread-safe.
     */
    private List<SDKEventReceiver> eventReceivers = Collections.synchronizedList(new ArrayList<SDKEventReceiver>());

    /**
     * game_region
     */
    private String region;

    /**
     * gcm sender id
     */
    private String senderId;

    /**
     * game_id
     */
    private String gameId;

    /**
     * 渠道初始化回调返回的值，用于初始化 GameInfo
     */
    private String channelToken;

    /**
     * 渠道操作实现（按地区反射加载）
     */
    private AbstractSdkPlugin channelOperation;

    /**
     * sdk登录接口，（分渠道）
     *
     * @throws ActivityNullPointerException
     */
    public void login(Activity activity, SDKParams sdkParams) throws
            ActivityNullPointerException {
        // checkActivity either returns true or throws, so the else branch runs only when no plugin
        // is loaded; that case is published as code 5 instead of being thrown.
        if (checkActivity(activity) && null != channelOperation) {
            channelOperation.onCreate(activity, sdkParams);
        } else {
            EventPublisher.instance().publish(5, "channelOperation is null");
        }
    }

    /**
     * sdk注销接口（分渠道）
     *
     * @throws ActivityNullPointerException
     */
    public void logout(Activity activity, SDKParams sdkParams) throws
            ActivityNullPointerException {
        if (checkActivity(activity) && null != channelOperation) {
            channelOperation.logout(activity, sdkParams);
        } else {
            // Same guard as login, but a missing plugin is published as code 14.
            EventPublisher.instance().publish(14, "channelOperation is null");
        }
    }

    /**
     * 支付（分渠道）
     * @throws ActivityNullPointerException
     */
    public void pay(Activity activity, SDKParams sdkParams) throws
            ActivityNullPointerException {
        // With no plugin loaded, nothing is published and the call has no effect.
        if (checkActivity(activity) && null != channelOperation) {
            channelOperation.onResume(activity, sdkParams);
        }
    }

    /**
     * 打开客户服务页面
     * @throws ActivityNullPointerException
     */
    public void openCustomerService(Activity activity, SDKParams sdkParams)
            throws ActivityNullPointerException {
        if (checkActivity(activity)) {
            // Customer service needs an account stored by AccountStore; without one, a short toast
            // is shown and no screen opens.
            MAPIUser user = AccountStore.getUser(activity);
            if (user == null) {
                Toast.makeText(activity, activity.getString(R.string.bbg_tips_account_exception), Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = new Intent(activity, MAPICustomerServiceActivity.class);
            intent.putExtra("sdk_params", new SDKParams(sdkParams));
            activity.startActivity(intent);
        }
    }

    /**
     * 购买功能
     *
     * @param activity Context实例
     * @param sdkParams  购买信息载体
     * @throws ActivityNullPointerException
     */
    public void purchase(Activity activity, SDKParams sdkParams)
            throws ActivityNullPointerException {
        if (checkActivity(activity) && null != channelOperation) {
            channelOperation.onResume(activity, sdkParams);
        }
    }

    /**
     * 用户中心：the same account screen as login.
     * @throws ActivityNullPointerException
     */
    public void openAccountCenter(Activity activity, SDKParams sdkParams) throws ActivityNullPointerException {
        login(activity, sdkParams);
    }

    /**
     * 活动弹窗：fetches the popup configuration and opens the popup that popup_window names, unless
     * it was dismissed with its checkbox. An unknown id or an empty configuration opens nothing.
     * @throws ActivityNullPointerException
     */
    public void showPopupWindows(final Activity activity, SDKParams sdkParams) throws ActivityNullPointerException {
        if (checkActivity(activity)) {
            // A null params object and a missing popup_window key both give an empty id, which
            // returns before any network request.
            final String popupWindow = sdkParams == null ? "" : sdkParams.get("popup_window", "");
            // An id the user has dismissed is skipped before fetching, so it costs no request.
            if (popupWindow.isEmpty() || AccountStore.isPopupDismissed(activity, popupWindow)) {
                return;
            }
            AccountManager.getInstance().getPopupWindows(activity, new ObjectResultCallback() {
                @Override
                public void onSuccess(JSONObject data) {
                    // The fetched object maps popup ids to their settings, and only this id's
                    // entry is used. For example, id "a" with data {"a":{...}} opens the screen,
                    // while {"b":{...}} opens nothing.
                    JSONObject popup = data.optJSONObject(popupWindow);
                    // The callback can arrive after the Activity has started finishing; in that
                    // case no new screen is started from it.
                    if (popup == null || activity.isFinishing()) {
                        return;
                    }
                    SDKParams params = new SDKParams();
                    params.put("popup_window", popupWindow);
                    // Fresh params are built here, so only popup_window and popup_window_data, the
                    // latter as a JSON string, reach PopupAdActivity.
                    params.put("popup_window_data", popup.toString());
                    Intent intent = new Intent(activity, PopupAdActivity.class);
                    intent.putExtra("sdk_params", params);
                    activity.startActivity(intent);
                }

                // Fetch errors are ignored: no event is published and no screen opens.
                @Override
                public void onError(int errorCode, String msg) {
                }
            });
        }
    }

    /**
     * 社交页面
     *
     * @param activity Context实例
     * @param sdkParams  社交页跳转信息载体
     * @throws ActivityNullPointerException
     */
    public void openSocial(Activity activity, SDKParams sdkParams) throws ActivityNullPointerException {
        if (checkActivity(activity)) {
            Intent intent = new Intent(activity, BbgSocialActivity.class);
            intent.putExtra("sdk_params", new SDKParams(sdkParams));
            activity.startActivity(intent);
        }
    }

    /**
     * 角色信息上报
     * @throws ActivityNullPointerException
     */
    void reportRoleInfo(Activity activity, SDKParams sdkParams)
            throws ActivityNullPointerException {
        if (checkActivity(activity)) {
            // Unlike the other entry points, a null params object throws IllegalArgumentException
            // here, after the Activity check.
            if (sdkParams == null) {
                throw new IllegalArgumentException("sdkParams can't be null");
            }
            String roleId = sdkParams.get("role_id", "");
            String roleName = sdkParams.get("role_name", "");
            String roleLevel = sdkParams.get("role_level", "");
            String zoneId = sdkParams.get("zone_id", "");
            String zoneName = sdkParams.get("zone_name", "");
            if (null != channelOperation) {
                // The argument order differs from the read order: zone id and zone name come
                // before role level.
                channelOperation.submitExtraData(activity, roleId, roleName, zoneId, zoneName, roleLevel);
            }
        }
    }

    private SDKManager() {
    }

    /**
     * SDK初始化
     *
     * @param activity Context实例
     * @param sdkParams  初始化信息
     */
    public void init(final Activity activity, SDKParams sdkParams) {
        // These reads sit outside the try, so an exception from them reaches the caller rather
        // than becoming event code 2.
        region = activity.getString(ResourceUtils.getResourceId(activity, "bbg_game_region"));
        senderId = activity.getString(ResourceUtils.getResourceId(activity, "gcm_defaultSenderId"));
        gameId = activity.getString(ResourceUtils.getResourceId(activity, "bbg_game_id"));
        try {
            String stringClazz = "";
            // Both "kr" and "en" load KrChannelOperation; any key not listed leaves stringClazz
            // empty.
            String plugin = resolveChannel(activity);
            if ("vn".equals(plugin)) {
                stringClazz = "com.draviza.sdk.common.VnChannelOperation";
            } else if ("ht".equals(plugin)) {
                stringClazz = "com.draviza.sdk.common.HtChannelOperation";
            } else if ("jp".equals(plugin)) {
                stringClazz = "com.draviza.sdk.common.JpChannelOperation";
            } else if ("krFenShe".equals(plugin)) {
                stringClazz = "com.draviza.sdk.common.KrFenSheChannelOperation";
            } else if ("kr".equals(plugin) || "en".equals(plugin)) {
                stringClazz = "com.draviza.sdk.common.KrChannelOperation";
            } else if ("htHuawei".equals(plugin)) {
                stringClazz = "com.draviza.sdk.common.HtHuaweiChannelOperation";
            } else {
                EventPublisher.instance().publish(
                        2, "channelOperation is null");
            }
            // The class needs a public no-argument constructor. A failure before the assignment on
            // the next line lands in the catch and keeps the previous channelOperation.
            Class<?> enterprisePlugin = Class.forName(stringClazz);
            channelOperation = (AbstractSdkPlugin) enterprisePlugin.newInstance();
            channelOperation.init(activity, sdkParams);
            // The callback's result becomes the channel token and is passed to a GameInfo
            // constructor, which reloads GameInfo's shared static fields. The Activity is then
            // bound to AccountManager; until then getChannelToken returns "".
            channelOperation.init(activity, new StringCallback() {
                @Override
                public void onResult(String result) {
                    channelToken = result;
                    new GameInfo(activity, channelToken);
                    AccountManager.getInstance().bindActivity(activity);
                }
            });

        } catch (Exception e) {
            // An exception from reflection or from either init call ends up here as code 2, so
            // this block never throws.
            EventPublisher.instance().publish(2, "channelOperation is null");
        }
    }

    public String getChannelToken() {
        // Here and in the getters below, null maps to "", so callers need no null check before
        // init.
        return channelToken == null ? "" : channelToken;
    }

    public String getSenderId() {
        return senderId == null ? "" : senderId;
    }

    public String getRegion() {
        return region == null ? "" : region;
    }

    public static SDKManager getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * The plugin is paused and dropped first, so later calls take the missing-plugin branches.
     * Then the receiver is unregistered and detached, and pending HTTP work is cancelled. A null
     * receiver skips only its own step.
     */
    void release(SDKEventReceiver sdkEventReceiver) {
        if (channelOperation != null) {
            channelOperation.onPause();
            channelOperation = null;
        }
        if (sdkEventReceiver != null) {
            eventReceivers.remove(sdkEventReceiver);
            sdkEventReceiver.detach();
        }
        if (HttpClient.getInstance() != null) {
            HttpClient.getInstance().cancel();
        }
    }

    /**
     * Holder idiom: class initialization builds INSTANCE once, thread-safely, on the first
     * getInstance call.
     */
    private static class Holder {
        static final SDKManager INSTANCE = new SDKManager();
    }

    public String getOpenType(Activity activity) {
        MAPIUser user = AccountStore.getUser(activity);
        // Returns the literal "Null", not null, when no account is stored.
        return user == null ? "Null" : user.getOpenType();
    }

    public void dispatchActivityEvent(Activity activity, String action, Bundle sdkParams, boolean isCustom) {
        if (null != channelOperation) {
            channelOperation.logEvent(activity, action, sdkParams, isCustom);
        }
    }

    public String getGameId() {
        return gameId == null ? "" : gameId;
    }

    void registerEventReceiver(SDKEventReceiver sdkEventReceiver) {
        if (sdkEventReceiver != null) {
            eventReceivers.add(sdkEventReceiver);
        }
    }

    public void publishEvent(int code, Object... args) {
        EventPublisher.instance().publish(code, args);
    }

    public String resolveChannel(Context context) {
        // When a bbg_game_area resource exists (non-zero id), its value is the channel key and the
        // region mapping is skipped.
        if (ResourceUtils.getResourceId(context, "bbg_game_area") != 0) {
            return context.getString(ResourceUtils.getResourceId(context, "bbg_game_area"));
        }
        String region = context.getString(ResourceUtils.getResourceId(context, "bbg_game_region"));
        // Each region string maps to a fixed key. One of them gives "krFenShe" only when
        // bbg_naver_clientName exists, and "kr" otherwise. Any other region gives "".
        switch (region) {
            case "886852":
                return "ht";
            case "000083":
                return "kr";
            case "000081":
                return "jp";
            case "000082":
                if (ResourceUtils.getResourceId(context, "bbg_naver_clientName") != 0) {
                    return "krFenShe";
                } else {
                    return "kr";
                }
            default:
                return "";
        }
    }

    /**
     * Never returns false, so in callers' && checks only the plugin test can send a call to the
     * else branch.
     */
    boolean checkActivity(Activity activity) throws ActivityNullPointerException {
        if (activity == null) {
            throw new ActivityNullPointerException("activity can't be null");
        }
        return true;
    }
}
