package com.welreno.tango.player.utilities;

import com.welreno.holo.context.Preferences;
import com.welreno.test.HoloTestCase;

import org.junit.Test;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import server.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The API client's token handling against the stand-in server. */
public class HoloHttpRequestTest extends HoloTestCase {

    @Test
    public void guestTokenIsSentRefreshedOnceOnExpiryAndDroppedWhenRefreshIsRefused() throws Exception {
        // /users/me needs a Bearer token: the first request gets a guest token for this install.
        assertTrue(HoloHttpRequest.create("/api/v1/users/me").execute().isValid());
        String identity = Preferences.getInstance().getIdentity();
        int guests = 0;
        for (ApiServer.User user : server.getUsers()) {
            guests += user.anonymous && identity.equals(user.identity) ? 1 : 0;
        }
        assertEquals(1, guests);
        background.settle();
        String first = Preferences.getInstance().getAuthToken().getAccessToken();
        // A new process holds no token in memory; the saved one counts before any request.
        HoloHttpRequest.invalidateToken();
        assertEquals(Preferences.getInstance().getAuthToken().getRefreshToken(), HoloHttpRequest.getRefreshToken());

        server.expireAccessTokens();
        assertTrue(HoloHttpRequest.create("/api/v1/users/me").execute().isValid());
        assertNotEquals(first, Preferences.getInstance().getAuthToken().getAccessToken());

        // The grant is revoked elsewhere: the refresh is refused and the user is dropped.
        assertNotNull(Preferences.getInstance().getUser());
        revoke(Preferences.getInstance().getAuthToken().getRefreshToken());
        server.expireAccessTokens();
        assertEquals(401, HoloHttpRequest.create("/api/v1/users/me").execute().getResponseCode());
        assertNull(Preferences.getInstance().getUser());
        background.settle();
    }

    private static void revoke(String refreshToken) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + "/auth/revoke").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Basic "
                + Base64.getEncoder().encodeToString("CLIENT_ID:CLIENT_SECRET".getBytes(StandardCharsets.UTF_8)));
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("token=" + URLEncoder.encode(refreshToken, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
    }
}
