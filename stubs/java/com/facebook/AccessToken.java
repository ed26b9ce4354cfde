// Stand-in for the Facebook SDK (not used over the network here): a login's access token. It also carries the
// profile that the login's result intent gave (id, name, email, token_for_business); Graph requests answer from it.
package com.facebook;

public final class AccessToken {

    private static volatile AccessToken current;

    private final String token;
    private final String userId;
    private final String name;
    private final String email;
    private final String tokenForBusiness;

    public AccessToken(String token, String userId, String name, String email, String tokenForBusiness) {
        this.token = token;
        this.userId = userId;
        this.name = name;
        this.email = email;
        this.tokenForBusiness = tokenForBusiness;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    String getName() {
        return name;
    }

    String getEmail() {
        return email;
    }

    String getTokenForBusiness() {
        return tokenForBusiness;
    }
}
