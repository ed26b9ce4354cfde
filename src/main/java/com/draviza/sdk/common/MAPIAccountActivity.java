/*
 * Runs the SDK's sign-in and account-binding screen. On first creation it shows either a
 * guest-binding fragment or a login-selection fragment. It then drives Google, Facebook,
 * Huawei-result and guest device-id login, and each provider feeds its collected fields into
 * bindAccount. bindAccount binds them to the current account or logs in, depending on isBindMode,
 * which prepareLogin, prepareBinding and doFacebookLogin set before their flow starts. Google
 * sign-in must go through prepareLogin: the security provider install runs first, then
 * onProviderInstalled connects the client and the result returns in onActivityResult. Success ends
 * in onLoginSuccess, which saves the user, replays pending orders, publishes events and finishes;
 * every failure path ends in onLoginFailed.
 */
package com.draviza.sdk.common;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;

import com.draviza.sdk.R;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.api.model.OpenType;
import com.draviza.sdk.common.callback.RequestCallback;
import com.draviza.sdk.common.callback.StringCallback;
import com.draviza.sdk.common.callback.UserCallback;
import com.draviza.sdk.service2.AccountManager;
import com.draviza.sdk.event.EventPublisher;
import com.draviza.sdk.log.Logger;
import com.draviza.sdk.util.CallbackDispatcher;
import com.draviza.sdk.util.SessionManager;
import com.draviza.sdk.util.AccountStore;
import com.draviza.sdk.util.ResourceUtils;
import com.draviza.sdk.param.SDKParams;
import com.draviza.sdk.pay.PaymentResult;
import com.draviza.sdk.service.DraviZaService;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.DefaultAudience;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.security.ProviderInstaller;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MAPIAccountActivity extends BaseActivity implements ProviderInstaller.ProviderInstallListener {

  /**
   * Request code for the Play services error dialog; a result with it sets pendingProviderInstall
   * so onPostResume retries the provider install.
   */
  private static final int ERROR_DIALOG_REQUEST_CODE = 1;
  /**
   * Request codes compared in onActivityResult to route results; a Facebook result is handed on to
   * callbackManager.
   */
  public static final int FACEBOOK_REQUEST_CODE = 64206;
  public static final int GOOGLE_SIGN_IN_REQUEST_CODE = 19872;

  /**
   * Used in onCreate to add the first fragment and in onBackPressed to check the back stack.
   */
  FragmentManager fragmentManager = getSupportFragmentManager();
  /**
   * Created in doFacebookLogin; while it is still null, onActivityResult skips forwarding Facebook
   * results.
   */
  private CallbackManager callbackManager;
  private GoogleApiClient googleApiClient;
  /**
   * Set when the error dialog returns, then read and cleared in onPostResume.
   */
  private boolean pendingProviderInstall;
  /**
   * Matched in onRequestPermissionsResult and reused as the request code when opening the settings
   * screen.
   */
  private int permissionRequestCode = 1001;
  /**
   * Chooses in bindAccount between binding the provider fields to the current account and plain
   * login; each prepare or login entry overwrites it.
   */
  private boolean isBindMode = false;
  /**
   * Created in onCreate; onLoginSuccess posts its delayed work here.
   */
  private Handler handler;

  private void dismissLoading() {
    SessionManager.getInstance().hideLoading();
  }

  /**
   * Reads the locally stored pending orders and starts the service once per order, so two stored
   * orders give two startService calls; a null or empty list does nothing.
   */
  private void handlePaymentResult() {
    ArrayList<PaymentResult> paymentResultList =
        AccountStore.getPendingOrders(getApplicationContext());
    if (paymentResultList != null && paymentResultList.size() > 0) {
      for (int i = 0; i < paymentResultList.size(); i++) {
        PaymentResult paymentResult = paymentResultList.get(i);
        startPaymentService(paymentResult);
      }
    }
  }

  /**
   * 启动订单服务操作
   */
  private void startPaymentService(PaymentResult paymentResult) {
    // Explicit intent to DraviZaService with a fixed action, with each PaymentResult field copied
    // into an extra under its own key.
    Intent intent = new Intent(this, DraviZaService.class);
    intent.setAction("handle_payment_result_action");
    intent.putExtra("orderNum", paymentResult.getOrderNum());
    intent.putExtra("payResult", paymentResult.getPayResult());
    intent.putExtra("payToken", paymentResult.getPayToken());
    intent.putExtra("signature", paymentResult.getSignature());
    intent.putExtra("channelOrderNum", paymentResult.getChannelOrderNum());
    intent.putExtra("purchaseDate", paymentResult.getPurchaseDate());
    intent.putExtra("protocolVersion", paymentResult.getProtocolVersion());

    startService(intent);
  }

  @Override
  public Resources getResources() {
    Resources res = super.getResources();
    // Any non-default font scale, such as 1.3, causes a fresh default Configuration to replace the
    // current one, resetting fontScale to 1.0 so SDK screens ignore the system font size.
    if (res.getConfiguration().fontScale != 1.0f) {// 非默认值
      Configuration newConfig = new Configuration();
      newConfig.setToDefaults();// 设置默认
      res.updateConfiguration(newConfig, res.getDisplayMetrics());
    }
    return res;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    Logger.log("=== onActivityResult, requestCode:" + requestCode);

    // Google and Facebook results share one if/else chain; the error-dialog and 8888 codes are
    // checked separately below.
    if (requestCode == GOOGLE_SIGN_IN_REQUEST_CODE) {
      GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
      // A null sign-in result, for example from null data, is treated as a failed Google login.
      if (result == null) {
        onLoginFailed(getString(R.string.bbg_text_google_login_fail));
        return;
      }
      if (result.isSuccess()) {
        // Signed in successfully.
        GoogleSignInAccount acct = result.getSignInAccount();
        loginWithGoogle(acct);
      } else {
        Logger.log("result.getStatus():" + result.getStatus().getStatusMessage() + "\n" + result
            .getStatus() + "\n" + result.getStatus().getStatusCode() + "\n"
            + result.getStatus().getResolution());
        // The status code is appended directly after the failure text, so the toast shows the
        // message followed by the number.
        onLoginFailed(getString(R.string.bbg_text_google_login_fail) + result.getStatus()
            .getStatusCode());
      }
    } else if (requestCode == FACEBOOK_REQUEST_CODE) {
      if (callbackManager != null) {
        callbackManager.onActivityResult(requestCode, resultCode, data);
      }
    }

    if (requestCode == ERROR_DIALOG_REQUEST_CODE) {
      pendingProviderInstall = true;
    }
    if (requestCode == 8888) {
      // data can be null here, in which case the null branch below reports failure.
      String result = data == null ? null : data.getStringExtra("HUAWEIID_SIGNIN_RESULT");

      if (result == null) {
        onLoginFailed("result is null,\"statusCode\":8");
      } else {
        try {
          JSONObject huaweiResult = new JSONObject(result);
          JSONObject status = huaweiResult.getJSONObject("status");
          int statusCode = status.optInt("statusCode");

          // optInt returns 0 when statusCode is absent, so a missing code counts as success along
          // with any value of 0 or below.
          if (statusCode <= 0) {
            JSONObject signInHuaweiId = huaweiResult.getJSONObject("signInHuaweiId");

            Map<String, String> params = new HashMap<>();
            params.put("openType", OpenType.HUAWEI);
            // optString falls back to an empty string, so absent fields are sent as empty values
            // rather than omitted.
            params.put("huaweiIdToken", signInHuaweiId.optString("idToken", ""));
            params.put("huaweiOpenId", signInHuaweiId.optString("openId", ""));
            params.put("nickName", signInHuaweiId.optString("displayName", ""));
            params.put("email", signInHuaweiId.optString("email", ""));

            bindAccount(params);
          } else if (statusCode == 2012) {
            onLoginFailed("Login Cancel");
            AccountStore.saveUser(this, null);
            recreate();
          } else {
            onLoginFailed("Login failed,\"statusCode\":" + statusCode);
          }
        } catch (Exception e) {
          // Reached on any parse error, including a missing "status" or "signInHuaweiId" object.
          onLoginFailed("huaweiResult json is null");
        }
      }
    }
  }

  @Override
  public void onBackPressed() {
    // Back with an empty back stack is ignored, so the first fragment cannot be backed out of;
    // only pushed fragments are popped.
    if (fragmentManager.getBackStackEntryCount() == 0) {
      return;
    }
    super.onBackPressed();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    // A non-default font scale calls getResources, which resets it before the superclass applies
    // the new configuration.
    if (newConfig.fontScale != 1) {// 1.0f
      getResources();
    }
    super.onConfigurationChanged(newConfig);
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Keeps a dialog-styled window from closing when the user taps outside it.
    setFinishOnTouchOutside(false);
    setContentView(R.layout.bbg_activity_account_layout);
    EventPublisher.instance().publish(33);
    handler = new Handler();

    // 如果横竖屏切换时，Activity会被重新创建，而Fragment会被自动重新创建，会导致产生重复的Fragment
    if (null == savedInstanceState) {
      Intent intent = getIntent();
      // The extra may be absent; in that case the else branch shows the normal login selection.
      SDKParams params = (SDKParams) intent.getSerializableExtra("sdk_params");
      // 游客账号绑定
      if (params != null && params.contains("device_bind_action")) {
        // Guest binding needs a stored user whose open type is DEVICE; otherwise onLoginFailed
        // publishes a failure and finishes, because this is the bind flow.
        MAPIUser mapiUser = AccountStore.getUser(this);
        if (mapiUser == null) {
          onLoginFailed(getString(R.string.bbg_tips_account_exception));
          return;
        }
        if (!mapiUser.getOpenType().equals(OpenType.DEVICE)) {
          // 当前账号不是游客账号
          onLoginFailed(getString(R.string.bbg_text_bind_account_is_not_guest));
          return;
        }
        DeviceBindingFragment deviceBindingFragment = new DeviceBindingFragment();
        Bundle bundle = new Bundle();
        bundle.putString("device_bind_action", params.get("device_bind_action", ""));
        deviceBindingFragment.setArguments(bundle);
        // Added without a container, so it has no place in main_content and can be found by its
        // tag.
        fragmentManager.beginTransaction()
            .add(deviceBindingFragment, DeviceBindingFragment.TAG).commit();
      } else {
        SelectLoginFragment selectLoginFragment = new SelectLoginFragment();
        // Normal login places the selection fragment in the main_content container.
        fragmentManager.beginTransaction().add(R.id.main_content, selectLoginFragment).commit();
      }
    }
  }

  @Override
  protected void onPostResume() {
    super.onPostResume();
    // The provider install is retried after the error dialog returns, and the flag is cleared
    // whether or not it ran.
    if (pendingProviderInstall) {
      // Install/update the security provider in onPostResume().
      ProviderInstaller.installIfNeededAsync(this, this);
    }
    pendingProviderInstall = false;
  }

  @Override
  public void onProviderInstallFailed(int errorCode, Intent intent) {
    if (errorCode == ConnectionResult.SERVICE_INVALID) {
      // The message resource is looked up by name, and the Google login label is passed as its
      // format argument.
      onLoginFailed(getString(
          ResourceUtils.getStringId(MAPIAccountActivity.this, "common_google_play_services_install_text"),
          getString(R.string.bbg_text_google_login)));
      return;
    }
    if (GooglePlayServicesUtil.isUserRecoverableError(errorCode)) {
      // Recoverable errors show Play services' own dialog; its result comes back with
      // ERROR_DIALOG_REQUEST_CODE, and cancelling it only hides the loading view.
      GooglePlayServicesUtil.showErrorDialogFragment(errorCode, this, ERROR_DIALOG_REQUEST_CODE,
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              dismissLoading();
            }
          });
    } else {
      dismissLoading();
    }
  }

  @Override
  public void onProviderInstalled() {
    // The Google client is connected only after the security provider is in place.
    connectGoogleClient();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Only the first permission in the result is examined.
    if (requestCode == permissionRequestCode && grantResults.length > 0) {
      if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
        // 拒绝权限请求时，询问用户是否指向系统设置页打开权限
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
          // A denial with no rationale to show is taken as "don't ask again", so the user is sent
          // to settings; a plain denial reopens the guest dialog.
          showPermissionSettingsDialog(permissionRequestCode);
        } else {
          retryGuestLogin();
        }
      } else {
        showGuestLoginDialog();
      }
    }
  }

  /**
   * 绑定多类型账号
   */
  public void bindAccount(final Map<String, String> params) {
    if (isBindMode) {
      // In bind mode the server binds the fields; on success in the guest-binding flow it
      // publishes an event and closes, otherwise it logs in with the map the server returned, not
      // the original params.
      AccountManager.getInstance().bindAccount(this, params, new RequestCallback() {
        @Override
        public void onSuccess(Map<String, String> map) {
          Intent intent = getIntent();
          SDKParams sdkParams = (SDKParams) intent.getSerializableExtra("sdk_params");
          if (sdkParams != null && sdkParams.contains("device_bind_action")) {
            EventPublisher.instance().publish(91);
            finish();
          } else {
            loginWithParams(map);
            showToast(getString(R.string.bbg_text_bind_account_success));
          }
        }

        @Override
        public void onFailure(int errorCode, String msg) {
          onLoginFailed(msg);
        }
      });
    } else {
      // Outside bind mode the provider fields go straight to login.
      loginWithParams(params);
    }
  }

  /**
   * @param isBindMode 是否为账号绑定
   */
  public void prepareBinding(boolean isBindMode) {
    // Sets the mode and shows loading before publishing the event with this activity as its
    // argument.
    this.isBindMode = isBindMode;
    SessionManager.getInstance().showLoading(this);
    EventPublisher.instance().publish(93, this);
  }

  void connectGoogleClient() {
    // Requests email, id and profile, which loginWithGoogle reads from the account.
    GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
        .requestEmail().requestId().requestProfile().build();

    googleApiClient = new GoogleApiClient.Builder(this)
        .addApi(Auth.GOOGLE_SIGN_IN_API, gso).build();

    googleApiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
      @Override
      public void onConnected(@Nullable Bundle bundle) {
        // Signs out first so a previously chosen Google account is not reused silently.
        Auth.GoogleSignInApi.signOut(googleApiClient);
        // launch google sign-in activity
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        // The result comes back in onActivityResult under GOOGLE_SIGN_IN_REQUEST_CODE.
        startActivityForResult(signInIntent, GOOGLE_SIGN_IN_REQUEST_CODE);
      }

      @Override
      public void onConnectionSuspended(int i) {
        onLoginFailed("Google onConnection Suspended:" + i);
      }
    });
    // Connection is asynchronous; onConnected launches the sign-in screen.
    googleApiClient.connect();
  }

  private void handleFacebookInfo(Bundle bundle, String businessToken) {
    // Both the profile bundle and the business token are required; the token, not the Facebook id,
    // becomes the account value.
    if (bundle == null) {
      Logger.log("can't get facebook account information");
      onLoginFailed(getString(R.string.bbg_text_facebook_login_fail));
      return;
    }
    if (businessToken == null) {
      Logger.log("businessToken is null");
      onLoginFailed(getString(R.string.bbg_text_facebook_login_fail));
      return;
    }


    Map<String, String> params = new HashMap<>();
    params.put("openType", OpenType.FACEBOOK);
    params.put("account", businessToken);
    // A missing name or email is sent as an empty string.
    params.put("nickName", bundle.getString("name") == null ? "" : bundle.getString("name"));
    params.put("email", bundle.getString("email") == null ? "" : bundle.getString("email"));

    bindAccount(params);
  }

  public void showGuestLoginDialog() {
    new AlertDialog.Builder(this)
        .setMessage(getString(R.string.bbg_text_guest_login_tips))
        .setPositiveButton(R.string.bbg_text_ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            SessionManager.getInstance().showLoading(MAPIAccountActivity.this);
            // The device id is fetched asynchronously and used as the account under the DEVICE
            // open type; this path logs in directly and ignores isBindMode.
            CallbackDispatcher.getDeviceId(MAPIAccountActivity.this, new StringCallback() {
              @Override
              public void onResult(String deviceId) {
                Map<String, String> params = new HashMap<>();
                params.put("openType", OpenType.DEVICE);
                params.put("account", deviceId);

                AccountManager.getInstance().login(MAPIAccountActivity.this, params, new UserCallback() {
                  @Override
                  public void onUserLoaded(MAPIUser mapiUser) {
                    onLoginSuccess(mapiUser);
                  }

                  @Override
                  public void onFailure(int errorCode, String msg) {
                    onLoginFailed(msg);
                  }
                });
              }
            });
          }
        })
        .setNegativeButton(R.string.bbg_text_cancel, new DialogInterface.OnClickListener() {
          // Cancel only closes the dialog.
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
          }
        })
        .setCancelable(false).show();
  }

  private void loginWithGoogle(GoogleSignInAccount acct) {

    Map<String, String> params = new HashMap<>();
    params.put("openType", OpenType.GOOGLE);
    // The Google account id becomes the account value sent to the server.
    params.put("account", acct.getId());
    params.put("nickName", acct.getDisplayName() == null ? "" : acct.getDisplayName());
    params.put("email", acct.getEmail() == null ? "" : acct.getEmail());

    bindAccount(params);
  }

  public void loginWithParams(Map<String, String> params) {
    // Shared by both branches of bindAccount; success and failure go to the common handlers.
    AccountManager.getInstance().login(this, params, new UserCallback() {
      @Override
      public void onUserLoaded(MAPIUser mapiUser) {
        onLoginSuccess(mapiUser);
      }

      @Override
      public void onFailure(int errorCode, String msg) {
        onLoginFailed(msg);
      }
    });
  }

  private void loginWithFacebookToken(final AccessToken currentAccessToken) {
    SessionManager.getInstance().showLoading(this);

    // make request to the /me API
    GraphRequest request = GraphRequest.newMeRequest(currentAccessToken,
        new GraphRequest.GraphJSONObjectCallback() {

          @Override
          public void onCompleted(JSONObject jsonObject, GraphResponse response) {
            //parser json and store in the local for further use.
            Bundle value = new Bundle();
            value.putString("fields", "token_for_business");
            // The second request uses the SDK's current global token rather than the parameter.
            final GraphRequest request2 = new GraphRequest(AccessToken.getCurrentAccessToken(),
                "/me?fields=token_for_business", value, HttpMethod.GET,
                new GraphRequest.Callback() {
                  @Override
                  public void onCompleted(GraphResponse response) {
                    if (response == null || response.getJSONObject() == null) {
                      Logger.log("can't get facebook account information");
                      onLoginFailed(getString(R.string.bbg_text_facebook_login_fail));
                      return;
                    }

                    // A missing field gives null, which handleFacebookInfo rejects.
                    String businessId = (String) response.getJSONObject().opt("token_for_business");
                    // A null first response gives a null bundle here, which also ends in failure.
                    handleFacebookInfo(parseFacebookProfile(jsonObject), businessId);
                  }
                });
            request2.executeAsync();
          }
        });

    Bundle parameters = new Bundle();
    // Parameters are set before executeAsync; the callback above runs later.
    parameters.putString("fields", "id, first_name, name, last_name, email");
    request.setParameters(parameters);
    request.executeAsync();
  }

  /**
   * @param isBindMode 是否为账号绑定
   */
  void prepareLogin(boolean isBindMode) {
    // Starts the Google path: the install result arrives in onProviderInstalled or
    // onProviderInstallFailed.
    SessionManager.getInstance().showLoading(this);
    ProviderInstaller.installIfNeededAsync(this, this);
    this.isBindMode = isBindMode;
  }

  private void showToast(String toastText) {
    Toast.makeText(this, toastText, Toast.LENGTH_SHORT).show();
  }

  /**
   * 解析Facebook Profile
   */
  private Bundle parseFacebookProfile(JSONObject jsonObject) {
    // A null profile yields null, which handleFacebookInfo treats as failure.
    if (jsonObject == null) {
      return null;
    }

    try {
      Bundle bundle = new Bundle();
      // "id" is required, so getString throws when it is absent and null is returned; the other
      // fields are optional.
      bundle.putString("fbId", jsonObject.getString("id"));
      if (jsonObject.has("first_name")) {
        bundle.putString("first_name", jsonObject.getString("first_name"));
      }
      if (jsonObject.has("name")) {
        bundle.putString("name", jsonObject.getString("name"));
      }
      if (jsonObject.has("last_name")) {
        bundle.putString("last_name", jsonObject.getString("last_name"));
      }
      if (jsonObject.has("email")) {
        bundle.putString("email", jsonObject.getString("email"));
      }
      // The profile is saved only when parsing succeeded.
      AccountStore.saveFacebookProfile(this, bundle);
      return bundle;
    } catch (JSONException e) {
      Logger.log("Error parsing JSON");
    }
    return null;
  }

  void doFacebookLogin(boolean isBindMode) {

    this.isBindMode = isBindMode;

    // A new manager is created on each call; onActivityResult forwards Facebook results to it.
    callbackManager = CallbackManager.Factory.create();

    LoginManager loginManager = LoginManager.getInstance();
    // Logs out first so the login prompt starts without an old session.
    loginManager.logOut();
    loginManager.logInWithReadPermissions(this, Arrays.asList("email"));
    loginManager.setDefaultAudience(DefaultAudience.FRIENDS);
    loginManager.setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);

    loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
      @Override
      public void onSuccess(LoginResult loginResult) {
        loginWithFacebookToken(loginResult.getAccessToken());
      }

      @Override
      public void onCancel() {
        onLoginFailed(getString(R.string.bbg_text_facebook_login_fail));
      }

      @Override
      public void onError(FacebookException error) {
        // Errors are reported to Crashlytics only when Play services are available; the user sees
        // the failure either way.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
            MAPIAccountActivity.this) == ConnectionResult.SUCCESS) {
          FirebaseCrashlytics.getInstance()
              .setCustomKey("method", "MAPIAccountActivity:doFacebookAccountLogin");
          FirebaseCrashlytics.getInstance().recordException(error);
        }
        onLoginFailed(error.getMessage());
      }
    });
  }

  public void onLoginSuccess(final MAPIUser mapiUser) {
    // After 300 ms the work saves the user, replays pending orders, publishes token and uid
    // events, hides loading, may show a notice or the protocol screen, and finishes whichever
    // branch runs.
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        AccountStore.saveUser(MAPIAccountActivity.this, mapiUser);
        handlePaymentResult();
        EventPublisher.instance().publish(4, mapiUser.getToken());
        EventPublisher.instance()
            .publish(3, mapiUser.getToken(), mapiUser.getUid());
        SessionManager.getInstance().hideLoading();

        if (AccountStore.hasPendingNotice(MAPIAccountActivity.this)) {
          AccountStore.showPendingNotice(MAPIAccountActivity.this);
        } else {
          // The protocol check runs only when a string resource named bbg_kr_policy_url exists,
          // since getStringId returns 0 otherwise.
          if (ResourceUtils.getStringId(MAPIAccountActivity.this, "bbg_kr_policy_url") != 0) {
            boolean isShowNotice = AccountStore.shouldShowProtocol(MAPIAccountActivity.this, mapiUser.getId(), mapiUser.getIsCreate());
            if (isShowNotice) {
              startActivity(new Intent(MAPIAccountActivity.this, ProtocolActivity.class));
            }
          }
        }
        finish();
      }
    }, 300);
  }

  public void onLoginFailed(String msg) {
    SessionManager.getInstance().hideLoading();
    Intent intent = getIntent();
    SDKParams sdkParams = (SDKParams) intent.getSerializableExtra("sdk_params");
    // In the guest-binding flow a failure is reported through an event and the activity closes;
    // elsewhere a toast keeps the screen open for another try.
    if (sdkParams != null && sdkParams.contains("device_bind_action")) {
      EventPublisher.instance().publish(92, msg);
      finish();
    } else {
      Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
  }

  void retryGuestLogin() {
    // Retrying only reopens the confirmation dialog.
    showGuestLoginDialog();
  }

  /**
   * 请求权限失败时提示去设置页面授权权限
   */
  private void showPermissionSettingsDialog(final int requestCode) {
    new AlertDialog.Builder(this)
        .setMessage(getString(R.string.bbg_text_open_permission))
        .setPositiveButton(getString(R.string.bbg_text_setting), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Opens this app's details page in system settings, where the user can grant the
            // permission.
            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                Uri.parse("package:" + MAPIAccountActivity.this.getPackageName()));
            startActivityForResult(intent, requestCode);
          }
        })
        .setNegativeButton(getString(R.string.bbg_text_cancel), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Declining tells the user the guest account cannot be used.
            showToast(getString(R.string.bbg_text_can_not_use_guest_account));
          }
        })
        .setCancelable(false)
        .show();
  }
}
