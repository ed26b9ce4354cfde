// Stand-in for the Facebook SDK (not used over the network here): the login. It starts the login activity for
// result (request code 64206); the host answers it with a result intent that carries the token and profile in the
// EXTRA_* extras below. CallbackManager.onActivityResult then gives onSuccess with an AccessToken built from them,
// onError when only EXTRA_ERROR is set, or onCancel when there is no token.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

public final class LoginManager {

    public static final int LOGIN_REQUEST_CODE = 64206;
    /** Action of the login intent (its class does not exist; the host answers it). */
    public static final String ACTION_LOGIN = "com.facebook.LOGIN";
    /** Login intent extra: the requested read permissions (ArrayList of String). */
    public static final String EXTRA_PERMISSIONS = "fb_permissions";
    /** Result intent extras: the access token (required for success), user id, name, email, token_for_business. */
    public static final String EXTRA_ACCESS_TOKEN = "fb_access_token";
    public static final String EXTRA_USER_ID = "fb_user_id";
    public static final String EXTRA_NAME = "fb_name";
    public static final String EXTRA_EMAIL = "fb_email";
    public static final String EXTRA_TOKEN_FOR_BUSINESS = "fb_token_for_business";
    /** Result intent extra: an error message (used only when there is no token). */
    public static final String EXTRA_ERROR = "fb_error";

    private static final LoginManager INSTANCE = new LoginManager();

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.setClassName(activity.getPackageName(), "com.facebook.FacebookActivity");
        intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }

    /** The audience and the way the login is shown change nothing here. */
    public LoginManager setDefaultAudience(DefaultAudience defaultAudience) {
        return this;
    }

    public LoginManager setLoginBehavior(LoginBehavior loginBehavior) {
        return this;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(LOGIN_REQUEST_CODE, (resultCode, data) -> {
            String token = data == null ? null : data.getStringExtra(EXTRA_ACCESS_TOKEN);
            if (token == null || token.isEmpty()) {
                String error = data == null ? null : data.getStringExtra(EXTRA_ERROR);
                if (error != null) {
                    callback.onError(new FacebookException(error));
                } else {
                    callback.onCancel();
                }
                return;
            }
            AccessToken accessToken = new AccessToken(token, data.getStringExtra(EXTRA_USER_ID),
                    data.getStringExtra(EXTRA_NAME), data.getStringExtra(EXTRA_EMAIL),
                    data.getStringExtra(EXTRA_TOKEN_FOR_BUSINESS));
            AccessToken.setCurrentAccessToken(accessToken);
            callback.onSuccess(new LoginResult(accessToken));
        });
    }
}
