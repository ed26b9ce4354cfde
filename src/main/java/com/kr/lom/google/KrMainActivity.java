/*
 * Lifecycle callbacks, screen broadcasts and numbered DraviZa SDK events move the activity between
 * the launch layout and a running Egret game. onCreate initializes the SDK and registers
 * sdkEventReceiver. From then on, SDK events drive the flow: event 1 starts a login, event 4
 * builds and shows a new runtime, and event 13 returns to the launch layout and initializes the
 * SDK again. The game calls named interfaces bound in setExternalInterfaces and gets answers
 * through callExternalInterface under separate reply names. Shared state sits in the activity
 * fields: the login token, the two push choices mirrored in SharedPreferences, and flags that the
 * back key, pause, resume and the screen receiver read to tell whether the game, a protocol dialog
 * or game music is active.
 */
package com.kr.lom.google;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.appsflyer.AppsFlyerLib;
import com.draviza.sdk.DraviZaSdk;
import com.draviza.sdk.CafeUtil;
import com.draviza.sdk.api.model.ResultModel;
import com.draviza.sdk.event.SDKEventReceiver;
import com.draviza.sdk.event.Subscribe;
import com.draviza.sdk.exception.ActivityNullPointerException;
import com.draviza.sdk.param.SDKParams;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.inappmessaging.FirebaseInAppMessaging;
import com.google.firebase.messaging.FirebaseMessaging;
import com.draviza.sdk.common.ProtocolDialog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.egret.runtime.launcherInterface.INativePlayer;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the Egret game runtime after the DraviZa SDK login succeeds. Before login it shows the
 * launch layout. It relays calls between the game's JavaScript and the SDK, Firebase and
 * AppsFlyer.
 */
public class KrMainActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * Log tag, used only when onCreate finishes early on FLAG_ACTIVITY_BROUGHT_TO_FRONT.
     */
    private static final String TAG = "MainActivity";
    /**
     * onCreate assigns an instance that is never initialized, so onPause, onResume and the screen
     * receiver have an object to call before any login; the login handler replaces it with a new
     * instance each time.
     */
    private EgretNativeAndroid nativeAndroid;

    private static final int RC_SIGN_IN = 9001;

    /**
     * One dialog shared by DialogView and DialogViewData; while isOpenDialog is true, the back key
     * dismisses it instead of reaching the game.
     */
    ProtocolDialog protocolDialog = new ProtocolDialog();

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Holds the string from the latest login event, is empty until then, and callNative returns it
     * to the game unchanged.
     */
    private String token = "";

    /**
     * In-memory copies of the two push choices. isPush loads them at each login, Push1 and Push2
     * change and save them, and Push reports them to the game; isNightPush true pairs with the
     * normalPush topic and false with nightPush.
     */
    private boolean isCollectAd = false;
    private boolean isNightPush = false;

    /**
     * Set true only after initialize succeeds and the game view is shown, and set false on logout.
     * It decides whether an older runtime is exited and whether the back key goes to the game or
     * to the exit dialog.
     */
    private boolean isOpenGame = false;

    /**
     * Set each time a protocol dialog is shown and cleared only in onKeyDown.
     */
    private boolean isOpenDialog = false;

    /**
     * Becomes true the first time the game calls ProductId and is not reset anywhere here; while
     * it is true, pause, resume and screen events send MusicBg 0 or 1 to the game.
     */
    private boolean isMusicOpen = false;

    private boolean isOpenApp = true;

    SDKEventReceiver sdkEventReceiver = new SDKEventReceiver() {

        // On event 1 a login starts with no extra parameters; an ActivityNullPointerException is
        // only printed, and the activity stays on the launch layout.
        @Subscribe(event = 1)
        void onSdkInitSuccess() {
            try {
                DraviZaSdk.defaultSdk().login(KrMainActivity.this, null);
            } catch (ActivityNullPointerException e) {
                e.printStackTrace();
            }
        }

        @Subscribe(event = 2)
        void onSdkInitFailed(String msg) {
            showCallBackInfo(msg);
        }

        @Subscribe(event = 8)
        void onSdkPayUserExit(ResultModel resultModel) {
            showCallBackInfo("支付失败！" + resultModel.getMsg());
        }

        @Subscribe(event = 7)
        void onSdkPaySuccess(ResultModel resultModel) {
            // nativeAndroid here is the runtime built by the latest login, and rechargeCB tells
            // the game about the payment that the recharge interface started.
            nativeAndroid.callExternalInterface("rechargeCB","支付成功!");
            showCallBackInfo("支付成功！" + resultModel.getMsg());
        }

        // The game runtime is built only here, after login, so the token field is set before the
        // game can ask for it with callNative.
        @Subscribe(event = 4)
        void onSdkLoginSuccess(String data) {
            showCallBackInfo("token=" + data);

            token = data;
            // Each login, an account switch included, reloads the saved push choices and
            // subscribes the matching Firebase topics.
            isPush();

            // A runtime left running by an earlier login (an account switch) is exited first.
            if (isOpenGame) {
                nativeAndroid.exitGame();
            }
            // The interface callbacks read the nativeAndroid field when they run, not when they
            // are created, so binding them right after this assignment ties them to the new
            // runtime.
            nativeAndroid = new EgretNativeAndroid(KrMainActivity.this);

            setExternalInterfaces();

            Intent intent = getIntent();
            // The preload path is the launching intent's extra and is null when that extra is
            // absent.
            nativeAndroid.config.preloadPath = intent.getStringExtra("preloadPath");

            // Without OpenGL ES 2.0 the handler returns here, so the launch layout stays and
            // isOpenGame keeps its old value.
            if (!nativeAndroid.checkGlEsVersion()) {
                Toast.makeText(KrMainActivity.this, "This device does not support OpenGL ES 2.0.", Toast.LENGTH_LONG).show();
                return;
            }

            nativeAndroid.config.showFPS = false;
            nativeAndroid.config.fpsLogTime = 30;
            nativeAndroid.config.disableNativeRender = true;
            nativeAndroid.config.clearCache = false;
            nativeAndroid.config.loadingTimeout = 0;

            // set the start url
            String url = "https://game-cdn.example/client/main/index.html";
            // A false result also leaves the launch layout in place, before the window mode and
            // content are changed.
            if (!nativeAndroid.initialize(url)) {
                Toast.makeText(KrMainActivity.this, "Initialize native failed.", Toast.LENGTH_LONG).show();
                return;
            }

            // The pan input mode and the workaround are applied before the runtime's view replaces
            // activity_launch as the whole content.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

            AndroidBug5497Workaround.assistActivity(KrMainActivity.this);

            setContentView(nativeAndroid.getRootFrameLayout());

            isOpenGame = true;
        }

        @Subscribe(event = 5)
        void onSdkLoginFailed(String msg) {
            showCallBackInfo("登录失败：" + msg);
        }

        @Subscribe(event = 13)
        void onSdkLogoutSuccess() {
            showCallBackInfo("登出成功！");
            // Repeats onCreate's sequence (launch layout, initSdk, receiver registration), so a
            // later event 1 starts a fresh login.
            setContentView(R.layout.activity_launch);
            try {
                DraviZaSdk.defaultSdk().initSdk(KrMainActivity.this, null);
            } catch (ActivityNullPointerException e) {
                e.printStackTrace();
            }

            DraviZaSdk.defaultSdk().registerSDKEventReceiver(sdkEventReceiver);

            // The game view is gone, so its runtime is exited before the next login builds one.
            if (isOpenGame) {
                // The check keeps exitGame off the placeholder runtime from onCreate, which was
                // never initialized.
                nativeAndroid.exitGame();
            }
            isOpenGame = false;
        }

        @Subscribe(event = 14)
        void onSdkLogoutFailed(String msg) {
            showCallBackInfo("登出失败: " + msg);
        }

        @Subscribe(event = 42)
        void onFacebookShareSuccess() {
            showCallBackInfo("Facebook 分享成功");
        }

        @Subscribe(event = 43)
        void onFacebookShareFailed(String msg) {
            showCallBackInfo("Facebook 分享失败" + msg);
        }

        @Subscribe(event = 35)
        void onSdkInAppMessage(Map<String, String> map) {
            // The map's toString form goes to the game unchanged as the unityCB argument.
            showCallBackInfo(map.toString());
            nativeAndroid.callExternalInterface("unityCB",map.toString());
        }

    };

    /**
     * Registered in onCreate for screen-off and unlock broadcasts, and does nothing until
     * isMusicOpen is true; an intent without an action is ignored.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.isEmpty(action))
                return;
            switch (action) {
                case Intent.ACTION_SCREEN_OFF:
                    //关屏
                    if( isMusicOpen ) {
                        // Screen-off pauses the runtime and mutes game music. Unlock only sends
                        // MusicBg 1 and does not call resume; the runtime is resumed in onResume.
                        nativeAndroid.pause();
                        isOpenApp = false;
                        nativeAndroid.callExternalInterface("MusicBg","0");
                        showCallBackInfo("屏幕关闭，变黑关音乐");
                    }
                    break;
                case Intent.ACTION_USER_PRESENT:
                    //开屏
                    if( isMusicOpen ) {
                        nativeAndroid.callExternalInterface("MusicBg","1");
                        showCallBackInfo("解锁成功，开音乐");
                    }
                    break;
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before anything else, so nativeAndroid is never null in the lifecycle methods or
        // the receiver, even before a login.
        nativeAndroid = new EgretNativeAndroid(this);
        // Keep-screen-on is the default; the game's keepScreenOn interface can clear or set it
        // again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_launch);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // The same receiver is registered for two filters, and the single unregisterReceiver in
        // onDestroy removes both. Registering before the early finish below keeps that unregister
        // valid on every path.
        registerReceiver(mBroadcastReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        registerReceiver(mBroadcastReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));

        /**
         * 防止不同activity多次重启, 从而拉起主界面多次
         */
        if ((this.getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            Log.i(TAG, "onCreate with flag FLAG_ACTIVITY_BROUGHT_TO_FRONT");
            // Finishing here skips SDK initialization and receiver registration; onDestroy still
            // runs its unregister calls.
            finish();
            return;
        }

        try {
            DraviZaSdk.defaultSdk().initSdk(KrMainActivity.this, null);
        } catch (ActivityNullPointerException e) {
            e.printStackTrace();
        }

        // Registered right after initSdk, so the SDK's later events reach the handlers above.
        DraviZaSdk.defaultSdk().registerSDKEventReceiver(sdkEventReceiver);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Also runs before login, when nativeAndroid is still the uninitialized instance from
        // onCreate.
        nativeAndroid.pause();
        if ( isMusicOpen ) {
            nativeAndroid.callExternalInterface("MusicBg","0");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // call after pause
        nativeAndroid.resume();
        if ( isMusicOpen ) {
            nativeAndroid.callExternalInterface("MusicBg","1");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is handled in this order: an open protocol dialog first, then the running
        // game, which gets blackViewJS 0 and can answer through the blackView interface, then the
        // exit dialog before login. super is never called and the result is always false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isOpenDialog) {
                protocolDialog.dismissDialog();
                isOpenDialog = false;
            } else {
                if ( isOpenGame ) {
                    nativeAndroid.callExternalInterface("blackViewJS","0");
                }else {
                    dialogView();
                }
            }
        }
        return false;
    }

    /**
     * Builds a new cancelable exit confirmation on each call; the positive button finishes the
     * activity and the negative one only cancels the dialog.
     */
    private void dialogView() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("게임 종료");
        dialog.setMessage("정말 게임을 종료하시겠습니까?");
        dialog.setCancelable(true);
        dialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dialog != null)
                    dialog.dismiss();

                onResume();

                finish();
            }
        });
        dialog.setNegativeButton("취소", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onDestroy() {
        // Unregisters the broadcast receiver (both filters) and the SDK receiver. The field is
        // then null, so nothing may register it again after this.
        super.onDestroy();

        unregisterReceiver(mBroadcastReceiver);

        DraviZaSdk.defaultSdk().unregisterSDKEventReceiver(sdkEventReceiver);
        sdkEventReceiver = null;
    }


    private void signInSilently(final Activity activity) {

        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) != ConnectionResult.SUCCESS)
            return;

        GoogleSignInOptions signInOption = GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN;

        GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(activity);

        if (!GoogleSignIn.hasPermissions(signInAccount, signInOption.getScopeArray())) {

            GoogleSignInClient signInClient = GoogleSignIn.getClient(activity, signInOption);

            Task<GoogleSignInAccount> task = signInClient.silentSignIn();

            task.addOnCompleteListener(activity, new OnCompleteListener<GoogleSignInAccount>() {
                @Override
                public void onComplete(@NonNull Task<GoogleSignInAccount> task) {

                    if (!task.isSuccessful()) {

                        GoogleSignInOptions signInOption = GoogleSignInOptions
                                .DEFAULT_GAMES_SIGN_IN;

                        GoogleSignInClient signInClient = GoogleSignIn.getClient(activity,
                                signInOption);

                        Intent intent = signInClient.getSignInIntent();
                        startActivityForResult(intent, RC_SIGN_IN);

                    }

                }

            });
        }
    }


    /**
     * Binds each name the game can call. Numeric messages go through Integer.parseInt, which
     * throws NumberFormatException on text that is not a number. JSON messages catch JSONException
     * (bad syntax or a missing key) and only print it, so a bad message makes no SDK call.
     */
    private void setExternalInterfaces() {

        nativeAndroid.setExternalInterface("callNative", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                // Ignores the message and replies tokenCB with the token saved by the latest
                // login.
                nativeAndroid.callExternalInterface("tokenCB", token);

            }
        });
        nativeAndroid.setExternalInterface("ProductId", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                // Ignores the message, replies ProductIdCB 0 and turns on the music handling used
                // by pause, resume and the screen receiver.
                nativeAndroid.callExternalInterface("ProductIdCB", "0");
                isMusicOpen = true;

            }
        });
        nativeAndroid.setExternalInterface("keepScreenOn", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                // 0 clears the keep-screen-on flag set in onCreate, and any other number sets it
                // again.
                if ( Integer.parseInt(message) == 0 ) {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });
        //版本回调函数参数
        nativeAndroid.setExternalInterface("versionName", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                // The reply is a fixed string, not read from the package info.
                nativeAndroid.callExternalInterface("versionNameJS", "1.1.6");
            }
        });
        //DialogLog
        nativeAndroid.setExternalInterface("DialogLog", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                // 0, 1 and 2 each pick one popup name for popWindow; any other value does nothing.
                int value = Integer.parseInt(message);
                if (value == 0) {
                    popWindow("lom_google_login");
                } else if (value == 1) {
                    popWindow("lom_google_main");
                } else if (value == 2) {
                    popWindow("lom_google_shop");
                }
            }
        });
        //Cafe
        nativeAndroid.setExternalInterface("Cafe", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                CafeUtil.openCafe(KrMainActivity.this, false, true);
            }
        });
        //Account
        nativeAndroid.setExternalInterface("Account", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                // Starts an SDK login with account_manager parameters. If the SDK reports success
                // as event 4, that handler exits the running game and builds a new runtime with
                // the new token.
                SDKParams sdkParams = new SDKParams();
                try {
                    sdkParams.put("account_manager", "account_manager");
                    sdkParams.put("game_region", "000082");
                    DraviZaSdk.defaultSdk().login(KrMainActivity.this, sdkParams);
                } catch (ActivityNullPointerException e) {
                    e.printStackTrace();
                }
            }
        });
        //DialogView
        nativeAndroid.setExternalInterface("DialogView", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                // 0 to 3 show protocolDialog with a title and a URL from string resources, and
                // each sets isOpenDialog. 4 opens this app's store page through a market URI,
                // takes no dialog path and leaves isOpenDialog unchanged. Other values do nothing.
                int value = Integer.parseInt(message);
                if (value == 0) {
                    isOpenDialog = true;
                    protocolDialog.showDialog(KrMainActivity.this, "청약철회 약관", getResources().getString(R.string.bbg_kr_refund_url));
                } else if (value == 1) {
                    isOpenDialog = true;
                    protocolDialog.showDialog(KrMainActivity.this, "이용약관", getResources().getString(R.string.bbg_kr_protocol_url));
                } else if (value == 2) {
                    isOpenDialog = true;
                    protocolDialog.showDialog(KrMainActivity.this, "개인 정보.", getResources().getString(R.string.bbg_kr_privacy_url));
                } else if (value == 3) {
                    isOpenDialog = true;
                    protocolDialog.showDialog(KrMainActivity.this, "운영 전략", getResources().getString(R.string.bbg_kr_strategy_url));
                } else if (value == 4) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=" + getPackageName()));
                    startActivity(intent);
                }
            }
        });
        //DialogViewData
        nativeAndroid.setExternalInterface("DialogViewData", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                try {
                    // Expects an object with title and url keys, such as {"title":"T","url":"U"};
                    // malformed JSON throws here, before isOpenDialog is set.
                    JSONObject json = new JSONObject(message);
                    isOpenDialog = true;
                    protocolDialog.showDialog(KrMainActivity.this, json.get("title").toString(), json.get("url").toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        //CustomerService
        nativeAndroid.setExternalInterface("CustomerService", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                showCallBackInfo("客服数据=" + message);
                try {
                    // The game's server_id and server_name are sent as the SDK's zone_id and
                    // zone_name; all four values are converted with toString, so a number such as
                    // 12 is sent as "12".
                    JSONObject json = new JSONObject(message);
                    SDKParams sdkParams = new SDKParams();
                    sdkParams.put("role_id", json.get("role_id").toString());
                    sdkParams.put("role_name", json.get("role_name").toString());
                    sdkParams.put("zone_id", json.get("server_id").toString());
                    sdkParams.put("zone_name", json.get("server_name").toString());
                    try {
                        DraviZaSdk.defaultSdk().openCustomerService(KrMainActivity.this, sdkParams);
                    } catch (ActivityNullPointerException e) {
                        e.printStackTrace();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        //blackView
        nativeAndroid.setExternalInterface("blackView", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                // Only 0 opens the exit dialog; this pairs with the blackViewJS 0 that onKeyDown
                // sends while the game is open.
                if (Integer.parseInt(message) == 0)
                    dialogView();
            }
        });
        //sdkReport
        nativeAndroid.setExternalInterface("sdkReport", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                showCallBackInfo("Bundle打点=" + message);
                try {
                    // event_name names the event, and role_id, role_name, server_id and
                    // server_name go into the bundle as roleId, roleName, serverId and serverName,
                    // plus a fixed example entry. For example {"event_name":"lv","role_id":7,...}
                    // logs event lv with roleId "7".
                    JSONObject json = new JSONObject(message);
                    Bundle bundle = new Bundle();
                    bundle.putString("roleId", json.get("role_id").toString());
                    bundle.putString("roleName", json.get("role_name").toString());
                    bundle.putString("serverId", json.get("server_id").toString());
                    bundle.putString("serverName", json.get("server_name").toString());
                    bundle.putString("example", "自定义参数");
                    addEventLog(json.get("event_name").toString(), bundle);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        //gamePush
        nativeAndroid.setExternalInterface("gamePush", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                // Reads the saved advertise choice from SharedPreferences instead of trusting the
                // field, updates isCollectAd, and replies gamePushJS "1" or "0"; the message is
                // unused.
                isCollectAd = getSharedPreferences("sp_is_collect_advertise", Context.MODE_PRIVATE).getBoolean("sp_is_collect_advertise", false);
                int isCollectAdInt = 0;
                if (isCollectAd)
                    isCollectAdInt = 1;
                nativeAndroid.callExternalInterface("gamePushJS", String.valueOf(isCollectAdInt));
            }
        });
        //bossPush
        nativeAndroid.setExternalInterface("bossPush", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                // A positive number subscribes the bossPush topic and replies gamePushJS 1; zero
                // or a negative number unsubscribes and replies 0. This choice is not saved, and
                // it shares the gamePushJS reply name with gamePush.
                if (Integer.parseInt(message) > 0) {
                    FirebaseMessaging.getInstance().subscribeToTopic("bossPush");
                    nativeAndroid.callExternalInterface("gamePushJS", String.valueOf(1));
                    showCallBackInfo("订阅游戏提醒推送主题");
                } else {
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("bossPush");
                    nativeAndroid.callExternalInterface("gamePushJS", String.valueOf(0));
                    showCallBackInfo("取消订阅游戏提醒推送主题");
                }
            }
        });
        //Push1 GG
        nativeAndroid.setExternalInterface("Push1", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                int ggPushNum = Integer.parseInt(message);
                showCallBackInfo("ggPushNum=" + ggPushNum);
                // Positive means allowAdvertise, and anything else means refuseAdvertise; the other
                // topic is left. The choice is saved so that isPush subscribes the same topic at the
                // next login.
                if (ggPushNum > 0) {
                    isCollectAd = true;
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("refuseAdvertise");
                    FirebaseMessaging.getInstance().subscribeToTopic("allowAdvertise");
                    nativeAndroid.callExternalInterface("PushNum1", String.valueOf(1));
                } else {
                    isCollectAd = false;
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("allowAdvertise");
                    FirebaseMessaging.getInstance().subscribeToTopic("refuseAdvertise");
                    nativeAndroid.callExternalInterface("PushNum1", String.valueOf(0));
                }
                // apply writes in the background, but isCollectAd is already updated, so a
                // following Push call reports the new value at once.
                SharedPreferences sp = getSharedPreferences("sp_is_collect_advertise", Context.MODE_PRIVATE);
                sp.edit().putBoolean("sp_is_collect_advertise", isCollectAd).apply();
            }
        });
        //Push2 YJ
        nativeAndroid.setExternalInterface("Push2", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                // For example, message "0" sets isNightPush false, subscribes nightPush, replies
                // PushNum2 0 and saves false.
                int yjPushNum = Integer.parseInt(message);
                showCallBackInfo("yjPushNum=" + yjPushNum);
                // Positive subscribes normalPush, and anything else subscribes nightPush; the other
                // topic is left. The choice is saved under sp_is_push_at_night for isPush.
                if (yjPushNum > 0) {
                    isNightPush = true;
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("nightPush");
                    FirebaseMessaging.getInstance().subscribeToTopic("normalPush");
                    nativeAndroid.callExternalInterface("PushNum2", String.valueOf(1));
                } else {
                    isNightPush = false;
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("normalPush");
                    FirebaseMessaging.getInstance().subscribeToTopic("nightPush");
                    nativeAndroid.callExternalInterface("PushNum2", String.valueOf(0));
                }
                SharedPreferences sp = getSharedPreferences("sp_is_push_at_night", Context.MODE_PRIVATE);
                sp.edit().putBoolean("sp_is_push_at_night", isNightPush).apply();
            }
        });
        //Push
        nativeAndroid.setExternalInterface("Push", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                // A positive number reports the advertise choice on PushNum1, and anything else
                // reports the night choice on PushNum2. Both read the in-memory fields loaded by
                // isPush at login; for example "1" with isCollectAd true replies PushNum1 "1".
                if (Integer.parseInt(message) > 0) {
                    String ggFlagStr = "0";
                    if (isCollectAd)
                        ggFlagStr = "1";
                    nativeAndroid.callExternalInterface("PushNum1", ggFlagStr);
                    showCallBackInfo("获取isCollectAd=" + ggFlagStr);
                } else {
                    String yjFlagStr = "0";
                    if (isNightPush)
                        yjFlagStr = "1";
                    nativeAndroid.callExternalInterface("PushNum2", yjFlagStr);
                    showCallBackInfo("获取isNightPush=" + yjFlagStr);
                }
            }
        });
        //recharge
        nativeAndroid.setExternalInterface("recharge", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                showCallBackInfo("支付json=" + message);
                try {
                    // role_name, server_name, apple_shopid and extData are passed as raw JSON
                    // values without toString. pay_way is fixed, and product_id comes from the
                    // apple_shopid key. The order id is cp_order_id_ followed by the current
                    // millisecond time, so repeated calls get different ids. Success reaches the
                    // game as rechargeCB from the event 7 handler.
                    JSONObject json = new JSONObject(message);
                    SDKParams sdkParams = new SDKParams();
                    sdkParams.put("role_id", json.get("role_id").toString());
                    sdkParams.put("role_name", json.get("role_name"));
                    sdkParams.put("zone_id", json.get("server_id").toString());
                    sdkParams.put("zone_name", json.get("server_name"));
                    sdkParams.put("pay_way", "google");

                    sdkParams.put("product_id", json.get("apple_shopid"));
                    sdkParams.put("cp_order_id", "cp_order_id_" + System.currentTimeMillis());
                    sdkParams.put("callback_info", json.get("extData"));
                    try {
                        DraviZaSdk.defaultSdk().pay(KrMainActivity.this, sdkParams);
                    } catch (ActivityNullPointerException e) {
                        e.printStackTrace();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        //RoleData
        nativeAndroid.setExternalInterface("RoleData", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                showCallBackInfo("提交游戏\u2ec6\u2f8a数据=" + message);
                try {
                    // Sends the same role and server fields as CustomerService plus role_level,
                    // all converted to strings, through submitRoleData.
                    JSONObject json = new JSONObject(message);
                    SDKParams sdkParams = new SDKParams();
                    sdkParams.put("role_id", json.get("role_id").toString());               // 角色ID
                    sdkParams.put("role_name", json.get("role_name").toString());           // 角色姓名
                    sdkParams.put("role_level", json.get("role_level").toString());         // 角色等级
                    sdkParams.put("zone_id", json.get("server_id").toString());             // 游戏服ID
                    sdkParams.put("zone_name", json.get("server_name").toString());         // 游戏服名
                    try {
                        DraviZaSdk.defaultSdk().submitRoleData(KrMainActivity.this, sdkParams);
                    } catch (ActivityNullPointerException e) {
                        e.printStackTrace();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Sends the single popup_window parameter to the SDK; DialogLog is its only caller.
     */
    private void popWindow(String popup_window) {
        try {
            SDKParams sdkParams = new SDKParams();
            sdkParams.put("popup_window", popup_window);
            DraviZaSdk.defaultSdk().popupWindows(KrMainActivity.this, sdkParams);
        } catch (ActivityNullPointerException e) {
            e.printStackTrace();
        }
    }


    /**
     * Runs at each login. It loads both choices (false if never saved), writes them back unchanged
     * and subscribes one topic for each. It only subscribes and never unsubscribes the opposite
     * topic, unlike Push1 and Push2. With nothing saved, the result is refuseAdvertise and
     * nightPush.
     */
    private void isPush() {
        isNightPush = getSharedPreferences("sp_is_push_at_night", Context.MODE_PRIVATE).getBoolean("sp_is_push_at_night", false);
        isCollectAd = getSharedPreferences("sp_is_collect_advertise", Context.MODE_PRIVATE).getBoolean("sp_is_collect_advertise", false);

        getSharedPreferences("sp_is_collect_advertise", Context.MODE_PRIVATE).edit().putBoolean("sp_is_collect_advertise", isCollectAd).apply();
        if (isCollectAd) {
            FirebaseMessaging.getInstance().subscribeToTopic("allowAdvertise");
        } else {
            FirebaseMessaging.getInstance().subscribeToTopic("refuseAdvertise");
        }
        getSharedPreferences("sp_is_push_at_night", Context.MODE_PRIVATE).edit().putBoolean("sp_is_push_at_night", isNightPush).apply();
        if (isNightPush) {
            FirebaseMessaging.getInstance().subscribeToTopic("normalPush");
        } else {
            FirebaseMessaging.getInstance().subscribeToTopic("nightPush");
        }
    }

    private void showCallBackInfo(final String result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    // Firebase游戏内信息
    @SuppressWarnings("MissingPermission")
    private void inAppMessage(String eventName) {
        FirebaseInAppMessaging.getInstance().triggerEvent(eventName);
    }

    /**
     * 游戏自定义打点
     *
     * @param eventName 事件名称
     * @param bundle    Firebase上报数据
     */
    @SuppressWarnings("MissingPermission")
    private void addEventLog(String eventName, Bundle bundle) {
        // The SDK gets the bundle first, and AppsFlyer then gets the same event name with a map
        // copy of it.
        DraviZaSdk.defaultSdk().addLogEvent(this, eventName, bundle);
        Map<String, Object> eventValue = new HashMap<>();
        Iterator<String> it = bundle.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            // getString with a default of "" turns a missing or non-String value into an empty
            // string; the bundles built by sdkReport hold only strings.
            Object valueObj = bundle.getString(key, "");
            eventValue.put(key, valueObj);
        }
        AppsFlyerLib.getInstance().logEvent(this, eventName, eventValue);
    }


}
