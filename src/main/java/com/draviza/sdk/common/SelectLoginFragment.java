/*
 * Chooses between a login-method picker and a saved-account panel, based on the region from
 * SDKManager and the user saved in AccountStore. In two regions, a saved user is shown with a
 * three-second countdown that ends in autoLogin. In a third region, a saved user is logged in at
 * once; otherwise the picker is shown with the draviza button. Manual choices stop the countdown
 * and hand off to the host MAPIAccountActivity, while autoLogin uses AccountManager; a failed
 * login clears the saved user and shows the picker again. The timer runs on its own thread and
 * touches the views and the counter only through rootView.post.
 */
package com.draviza.sdk.common;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.draviza.sdk.R;
import com.draviza.sdk.SDKManager;
import com.draviza.sdk.service2.AccountManager;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.api.model.OpenType;
import com.draviza.sdk.common.callback.LoginCallback;
import com.draviza.sdk.util.SessionManager;
import com.draviza.sdk.util.AccountStore;
import com.draviza.sdk.util.ResourceUtils;
import com.draviza.sdk.util.ClickGuard;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.Timer;
import java.util.TimerTask;

public class SelectLoginFragment extends BaseFragment implements View.OnClickListener {

    public static final String TAG = "com.draviza.sdk.common.SelectLoginFragment";
    /**
     * Host set by the cast in onAttach; onCreateView, the click handlers and the countdown all use
     * it.
     */
    MAPIAccountActivity activity;
    private View rootView;
    private LinearLayout selectModeLayout;
    private TextView dravizaLoginButton;
    private TextView facebookLoginButton;
    private TextView googleLoginButton;
    private TextView huaweiLoginButton;
    private TextView guestLoginButton;
    private LinearLayout accountSelectLayout;
    private TextView accountTypeText;
    private TextView autoLoginText;
    private Button clearButton;
    private Button bindAccountButton;

    /**
     * Both are null while no countdown runs; startCountdown creates them, and stopCountdown
     * cancels and clears them.
     */
    Timer autoLoginTimer;
    CountdownTask countdownTask;

    /**
     * Seconds left to display; it changes only on the main thread, inside the posted runnable or
     * in stopCountdown, which resets it to 3.
     */
    private int countdown = 3;

    /**
     * Forgets the saved user and the login data, then shows the picker again. A countdown that is
     * still running is not stopped here, but when it ends autoLogin finds no saved user and does
     * nothing.
     */
    private void clearAccount() {
        AccountStore.saveUser(activity, null);
        AccountStore.clearLoginData(activity);
        accountSelectLayout.setVisibility(View.GONE);
        selectModeLayout.setVisibility(View.VISIBLE);

        // 此地區預設顯示bbgame按鈕
        if ("886852".equals(SDKManager.getInstance().getRegion())) {
            dravizaLoginButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Listeners are wired here, after onCreateView has found the views, so an auto-login begun
        // in onCreateView starts before any button can respond.
        dravizaLoginButton.setOnClickListener(this);
        facebookLoginButton.setOnClickListener(this);
        googleLoginButton.setOnClickListener(this);
        huaweiLoginButton.setOnClickListener(this);
        guestLoginButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        bindAccountButton.setOnClickListener(this);

        // The font is loaded from the app's assets on each call; it is applied to the Facebook and
        // Google buttons, and to the Huawei button when that button is shown.
        Typeface robotoMedium =
                Typeface.createFromAsset(getResources().getAssets(), "fonts/Roboto-Medium.ttf");
        googleLoginButton.setTypeface(robotoMedium);

        facebookLoginButton.setTypeface(robotoMedium);

        // The Huawei button appears only when the string resource bbg_game_area exists (its id is
        // not 0) and equals htHuawei. Only in that case is the Google button hidden, and only when
        // Google Play services are not available.
        int area_enable_hms_support_id = ResourceUtils.getStringId(activity, "bbg_game_area");
        if (area_enable_hms_support_id != 0 && activity.getString(area_enable_hms_support_id).equals("htHuawei")) {
            huaweiLoginButton.setVisibility(View.VISIBLE);
            huaweiLoginButton.setTypeface(robotoMedium);

            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) != ConnectionResult.SUCCESS) {
                googleLoginButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException for any host other than MAPIAccountActivity.
        activity = (MAPIAccountActivity) context;
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        // The draviza login screen is created by class name and replaces main_content with a
        // back-stack entry, so Back returns to this picker.
        if (id == R.id.login_mode_draviza_btn) {
            Fragment loginFragment =
                    Fragment.instantiate(
                            activity, "com.draviza.sdk.draviza.LoginFragment");
            activity
                    .getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.main_content, loginFragment)
                    .addToBackStack("com.draviza.sdk.draviza.LoginFragment")
                    .commit();

        } else if (id == R.id.login_mode_facebook_btn) {
            // ClickGuard decides whether a tap on a third-party login counts; a refused tap does
            // nothing and leaves any countdown running.
            if (ClickGuard.isClickAllowed()) {
                loginWithFacebook();
            }
        } else if (id == R.id.login_mode_google_btn) {
            if (ClickGuard.isClickAllowed()) {
                loginWithGoogle();
            }
        } else if (id == R.id.login_mode_huawei_btn) {
            if (ClickGuard.isClickAllowed()) {
                loginWithHuawei();
            }
        } else if (id == R.id.clear_btn) {
            clearAccount();
        } else if (id == R.id.bind_account_btn) {
            openBindAccount();
        } else if (id == R.id.login_button) {
            // login_button logs in the saved user right away instead of waiting for the countdown.
            autoLogin();
        } else if (id == R.id.guest_login_btn) {
            // The guest option stops the countdown before asking the host to retry guest login.
            stopCountdown();
            activity.retryGuestLogin();
        } else if (id == R.id.close_button) {
            activity.finish();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is retained across configuration changes, so onAttach sets activity again
        // while the views are recreated by onCreateView.
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.bbg_fragment_select_login_layout, null, false);

        selectModeLayout = rootView.findViewById(R.id.select_mode_layout);

        // LOGIN WITH DRAVIZA
        dravizaLoginButton = rootView.findViewById(R.id.login_mode_draviza_btn);
        facebookLoginButton = rootView.findViewById(R.id.login_mode_facebook_btn);
        googleLoginButton = rootView.findViewById(R.id.login_mode_google_btn);
        huaweiLoginButton = rootView.findViewById(R.id.login_mode_huawei_btn);


        // AUTO LOGIN
        guestLoginButton = rootView.findViewById(R.id.guest_login_btn);
        accountSelectLayout = rootView.findViewById(R.id.login_account_select_layout);
        accountTypeText = rootView.findViewById(R.id.account_type_text_view);
        clearButton = rootView.findViewById(R.id.clear_btn);
        autoLoginText = rootView.findViewById(R.id.auto_login_text);
        bindAccountButton = rootView.findViewById(R.id.bind_account_btn);

        //api 取得上次登入存放在本機的帳號資料
        MAPIUser account = AccountStore.getUser(activity);

        // In these two regions, a saved user skips the picker: the panel shows the login type and
        // a countdown starts. With no saved user, only the picker is shown.
        if ("000082".equals(SDKManager.getInstance().getRegion())
                || "000083".equals(SDKManager.getInstance().getRegion())) {
            // 有上次登入的帳號資料, 顯示上次登入的帳號, 並啟動自動登入
            if (account != null) {
                String openType = account.getOpenType();
                // A DEVICE account is labelled with a localized device-login string and offers
                // account binding; any other account shows its raw open type.
                if ("DEVICE".equals(account.getOpenType())) {
                    openType = getString(R.string.bbg_text_login_device);
                    bindAccountButton.setVisibility(View.VISIBLE);
                }

                // If the type is the empty string, the panels keep their current visibility but
                // the countdown still starts. A nickname that is not empty goes on a second line;
                // for example, type HUAWEI with nickname player1 gives "HUAWEI\n( player1 )".
                if (!"".equals(openType)) {
                    if (!"".equals(account.getNickName())) {
                        openType = String.format("%s\n( %s )", openType, account.getNickName());
                    }
                    accountTypeText.setText(openType);
                    accountSelectLayout.setVisibility(View.VISIBLE);
                    selectModeLayout.setVisibility(View.GONE);
                }
                startCountdown();
            }

            // 沒有上次登入的帳號資料, 隱藏自動登入窗格
            else {
                accountSelectLayout.setVisibility(View.GONE);
                selectModeLayout.setVisibility(View.VISIBLE);
            }
        }
        // This region logs a saved user in at once, with no countdown. In any region other than
        // the three checked, neither branch runs and the views keep their XML visibility.
        if ("886852".equals(SDKManager.getInstance().getRegion())) {
            // 有上次登入過的帳號資料, 進行自動登入
            if (account != null) {
                selectModeLayout.setVisibility(View.GONE);
                autoLogin();
            } else {
                selectModeLayout.setVisibility(View.VISIBLE);
                dravizaLoginButton.setVisibility(View.VISIBLE);
            }
        }
        return rootView;
    }

    /**
     * Stops the countdown, then opens DeviceBindingFragment with action newAccount in
     * main_content, adding a back-stack entry under its TAG.
     */
    private void openBindAccount() {
        stopCountdown();
        Fragment loginFragment = new DeviceBindingFragment();

        Bundle bundle = new Bundle();
        bundle.putString("action", "newAccount");
        loginFragment.setArguments(bundle);

        activity
                .getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.main_content, loginFragment)
                .addToBackStack(DeviceBindingFragment.TAG)
                .commit();
    }

    // A login the user picks stops the countdown, so the saved account is not logged in as well.
    private void loginWithFacebook() {
        stopCountdown();
        activity.doFacebookLogin(false);
    }

    private void loginWithGoogle() {
        stopCountdown();
        activity.prepareLogin(false);
    }

    private void loginWithHuawei() {
        stopCountdown();
        activity.prepareBinding(false);
    }

    /**
     * Reads the saved user again instead of using what the panel shows, so a user cleared in the
     * meantime makes this a no-op. SessionManager is initialised first. HUAWEI accounts then go
     * through the host's prepareBinding, and every other type goes to AccountManager.login with
     * the saved user.
     */
    private void autoLogin() {
        // Retrieve Account Details from local storage if available
        MAPIUser account = AccountStore.getUser(activity);
        if (account != null) {
            SessionManager.getInstance().init(activity);

            if (account.getOpenType().equals(OpenType.HUAWEI)) {
                activity.prepareBinding(false);
            } else {
                AccountManager.getInstance()
                        .login(
                                activity,
                                account,
                                new LoginCallback() {
                                    @Override
                                    public void onSuccess(MAPIUser user) {
                                        activity.onLoginSuccess(user);
                                    }

                                    @Override
                                    public void onFailure(int errorCode, String errorMessage) {
                                        // On failure, the host reports the message and the saved
                                        // user is dropped, so the screen shows the picker instead
                                        // of retrying the same account.
                                        activity.onLoginFailed(errorMessage);
                                        clearAccount();
                                    }
                                });
            }
        }
    }

    /**
     * Ticks every 1000 ms starting immediately: shows 3 at 0 s, 2 at 1 s, 1 at 2 s, and the login
     * fires at about 3 s.
     */
    private void startCountdown() {
        // The counter is reset before scheduling, so every start begins at 3.
        countdown = 3;
        autoLoginTimer = new Timer();
        countdownTask = new CountdownTask();
        autoLoginTimer.schedule(countdownTask, 0, 1000);
    }

    /**
     * The countdown ends with its view: a replaced fragment, a finished activity or a rebuilt view
     * (which starts its own countdown) leaves no timer running.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        stopCountdown();
    }

    private void stopCountdown() {
        if (autoLoginTimer != null) {
            // cancel stops the Timer's thread and purge removes cancelled tasks from its queue.
            // The task is also cancelled on its own, and both fields are cleared, so a second call
            // only resets the counter.
            autoLoginTimer.cancel();
            autoLoginTimer.purge();
            autoLoginTimer = null;
        }
        if (countdownTask != null) {
            countdownTask.cancel();
            countdownTask = null;
        }
        countdown = 3;
    }

    /**
     * Runs on the Timer's background thread and only posts work to the main thread. isAdded skips
     * ticks that land after the fragment is detached. When countdown reaches 0, stopping the timer
     * before autoLogin keeps it from ticking again.
     */
    private class CountdownTask extends TimerTask {
        @Override
        public void run() {
            rootView.post(new Runnable() {

                @Override
                public void run() {
                    if (SelectLoginFragment.this.isAdded()) {
                        if (countdown == 0) {
                            stopCountdown();
                            autoLogin();
                        } else {
                            // The label shows the value before it is decremented.
                            autoLoginText.setText(
                                    String.format(
                                            getResources()
                                                    .getString(R.string.bbg_text_auto_login),
                                            countdown));
                            countdown--;
                        }
                    }
                }
            });
        }
    }
}
