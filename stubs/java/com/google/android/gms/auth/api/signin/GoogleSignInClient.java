// Stand-in for Google Play services (not served): silent sign-in answers with the last signed-in account.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

public final class GoogleSignInClient {

    private final Context context;

    GoogleSignInClient(Context context) {
        this.context = context;
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        return account != null ? Task.forResult(account)
                : Task.<GoogleSignInAccount>forException(new IllegalStateException("Sign in required"));
    }

    public Intent getSignInIntent() {
        return GoogleSignIn.newSignInIntent(context);
    }
}
