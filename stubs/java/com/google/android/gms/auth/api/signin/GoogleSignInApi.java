// Stand-in for Google Play services (not served): the sign-in API behind Auth.GoogleSignInApi. The sign-in activity
// is not run here: its result intent carries the account (see GoogleSignIn.EXTRA_*), and without one the sign-in fails.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

public final class GoogleSignInApi {

    public GoogleSignInApi() {
    }

    public void signOut(GoogleApiClient client) {
        GoogleSignIn.setLastSignedInAccount(null);
    }

    public Intent getSignInIntent(GoogleApiClient client) {
        return GoogleSignIn.newSignInIntent(client.getContext());
    }

    /** Success with the account named by the intent's extras; status 12501 (cancelled) when it names none. */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String id = data == null ? null : data.getStringExtra(GoogleSignIn.EXTRA_ACCOUNT_ID);
        if (id == null || id.isEmpty()) {
            return new GoogleSignInResult(null, new Status(12501, "Sign in cancelled"));
        }
        GoogleSignInAccount account = new GoogleSignInAccount(id,
                data.getStringExtra(GoogleSignIn.EXTRA_DISPLAY_NAME),
                data.getStringExtra(GoogleSignIn.EXTRA_EMAIL));
        GoogleSignIn.setLastSignedInAccount(account);
        return new GoogleSignInResult(account, new Status(0, null));
    }
}
