// Stand-in for Google Play services (not served): the last signed-in account (kept in memory) and sign-in clients.
// A sign-in's result intent names the account with the extras below; the sign-in activity itself is not run.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Scope;

public final class GoogleSignIn {

    /** Action of the sign-in intent (its class does not exist; the host answers it). */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    /** Result intent extras: the account id (required for success), display name and email. */
    public static final String EXTRA_ACCOUNT_ID = "google_account_id";
    public static final String EXTRA_DISPLAY_NAME = "google_display_name";
    public static final String EXTRA_EMAIL = "google_email";

    private static volatile GoogleSignInAccount lastSignedInAccount;

    private GoogleSignIn() {
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastSignedInAccount;
    }

    static void setLastSignedInAccount(GoogleSignInAccount account) {
        lastSignedInAccount = account;
    }

    /** A signed-in account holds every scope it was asked for here. */
    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
        return account != null;
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity);
    }

    static Intent newSignInIntent(Context context) {
        Intent intent = new Intent(ACTION_SIGN_IN);
        intent.setClassName(context.getPackageName(), "com.google.android.gms.auth.api.signin.SignInActivity");
        return intent;
    }
}
