// Stands in for the Facebook SDK's com.facebook.AccessToken: the token of a Facebook login.
package com.facebook;

public final class AccessToken {

    private static AccessToken currentAccessToken;

    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    /** The token of the current Facebook session, or null when nobody is logged in. */
    public static synchronized AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }
}
