package com.welreno.tango.player.model;

// an OAuth access token and associated properties
public class AuthenticationToken {
    /**
     * Field names match the JSON keys of the token response, so they keep underscores and must not
     * be renamed.
     */
    public String access_token;
    public String token_type;
    public int expires_in;
    public String refresh_token;
    public String scope;
}
