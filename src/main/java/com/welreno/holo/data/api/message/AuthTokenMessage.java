/*
 * Plain data holder whose public field names match the snake_case keys of a token response, so a
 * JSON mapper can fill it field by field.
 */
package com.welreno.holo.data.api.message;

// an OAuth access token and associated properties
public class AuthTokenMessage {
    public String access_token;
    public String token_type;
    public int expires_in;
    public String refresh_token;
    public String scope;

    public String getAccessToken() {
        return access_token;
    }

    public String getRefreshToken() {
        return refresh_token;
    }

    public String getScope() {
        return scope;
    }
}
