// Stand-in for Google Play services (not served): what a sign-in asks for, as a set of scopes.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.LinkedHashSet;
import java.util.Set;

public final class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new Builder().add("openid").build();
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN =
            new Builder().add("https://www.googleapis.com/auth/games_lite").build();

    private final Set<Scope> scopes;

    private GoogleSignInOptions(Set<Scope> scopes) {
        this.scopes = scopes;
    }

    public Scope[] getScopeArray() {
        return scopes.toArray(new Scope[0]);
    }

    public static final class Builder {
        private final Set<Scope> scopes = new LinkedHashSet<>();

        private Builder() {
        }

        public Builder(GoogleSignInOptions options) {
            scopes.addAll(options.scopes);
        }

        private Builder add(String scope) {
            scopes.add(new Scope(scope));
            return this;
        }

        public Builder requestEmail() {
            return add("email");
        }

        public Builder requestId() {
            return add("openid");
        }

        public Builder requestProfile() {
            return add("profile");
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(new LinkedHashSet<>(scopes));
        }
    }
}
