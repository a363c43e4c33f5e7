/*
 * Makes HttpRequest calls to the service API that carry a locale header and a bearer token. One
 * static token, guarded by mutex, is shared by every instance and loaded lazily from Preferences.
 * If none is saved, verifyToken requests a guest token and saves it. executeSync attaches the
 * token and sends the request; on a 401 it resets, tries refreshToken and sends once more. A
 * refresh that is itself refused with 401 wipes the saved token and user.
 */
package com.welreno.tango.player.utilities;

import android.support.annotation.Nullable;

import com.welreno.holo.context.Preferences;
import com.welreno.holo.data.api.message.AuthAnonymousMessage;
import com.welreno.holo.data.api.message.AuthTokenMessage;

public class HoloHttpRequest extends HttpRequest {
    /**
     * Null means not loaded yet or invalidated; the next access reloads it from Preferences.
     */
    private static AuthTokenMessage token;
    private static final Object mutex = new Object();

    private HoloHttpRequest(String urlString, boolean useCaches) {
        // urlString is a path that is appended to the fixed API base address.
        super("https://api.service.example" + urlString, useCaches);
        addRequestProperty("Accept-Language", Preferences.getInstance().getLocale());
    }

    public static HttpRequest create(String urlString) {
        return new HoloHttpRequest(urlString, true);
    }

    public static HttpRequest create(String urlString, boolean useCaches) {
        return new HoloHttpRequest(urlString, useCaches);
    }

    /**
     * Clears only the in-memory copy, so the next access reloads the token that is still saved in
     * Preferences.
     */
    public static void invalidateToken() {
        synchronized (mutex) {
            token = null;
        }
    }

    /**
     * Saves the token first and then caches it, so both copies match.
     */
    public static void setAuthToken(AuthTokenMessage token) {
        synchronized (mutex) {
            Preferences.getInstance().setAuthToken(token);
            HoloHttpRequest.token = token;
        }
    }

    @Nullable
    public static String getRefreshToken() {
        synchronized (mutex) {
            if (token == null) token = Preferences.getInstance().getAuthToken();
            return token != null ? token.getRefreshToken() : null;
        }
    }

    public static boolean isLoggedIn() {
        synchronized (mutex) {
            if (token == null) token = Preferences.getInstance().getAuthToken();
            // A guest token has scope "anonymous", so holding one does not count as logged in.
            return token != null && !"anonymous".equals(token.getScope());
        }
    }

    private static void verifyToken() {
        synchronized(mutex) {
            if (token == null) {
                token = Preferences.getInstance().getAuthToken();

                // No saved token, so a guest token tied to the stored identity is requested; if
                // the call fails, token stays null.
                if (token == null) {
                    HttpRequest request = HttpRequest.create("https://api.service.example/auth/guest-token")
                            .setBasicAuth("CLIENT_ID:CLIENT_SECRET")
                            .setRequestMethod("POST")
                            .setBodyData(new AuthAnonymousMessage(Preferences.getInstance().getIdentity()));

                    Response res = request.execute();
                    if (res.isValid()) {
                        token = res.asObject(AuthTokenMessage.class);
                        setAuthToken(token);
                    }
                }
            }
        }
    }

    private static boolean refreshToken() {
        boolean result = false;
        // With no token held, it returns false without sending a request.
        if (token != null) {
            String data;
            synchronized (mutex) {
                data = "grant_type=refresh_token&refresh_token=" + token.getRefreshToken();
            }
            Preferences preferences = Preferences.getInstance();
            Response res = HttpRequest.create("https://api.service.example/auth/token")
                    .setContentType("application/x-www-form-urlencoded")
                    .setRequestMethod("POST")
                    .setBasicAuth("CLIENT_ID:CLIENT_SECRET")
                    .setBodyData(data).executeSync();
            if (res.isValid()) {
                synchronized (mutex) {
                    token = res.asObject(AuthTokenMessage.class);
                    preferences.setAuthToken(token);
                    result = true;
                }
            } else if (res.getResponseCode() == 401) {
                synchronized (mutex) {
                    preferences.setAuthToken(null);
                    preferences.setUser(null);
                    token = null;
                }
            }
        }
        return result;
    }

    @Override
    public Response executeSync() {
        verifyToken();
        synchronized (mutex) {
            // Even after verifyToken there may be no token; then setInvalidResponse is called and
            // no Authorization header is added.
            if (token == null) {
                setInvalidResponse(null);
            } else {
                addRequestProperty("Authorization", "Bearer " + token.getAccessToken());
            }
        }

        Response res = super.executeSync();
        if (res.getResponseCode() == 401) {
            // reset clears the first attempt so the same request can go out again. The retry is
            // sent even when the refresh fails, but then no new header is added.
            super.reset();
            synchronized (mutex) {
                if (refreshToken() && token != null) {
                    addRequestProperty("Authorization", "Bearer " + token.getAccessToken());
                }
            }
            res = super.executeSync();
        }

        return res;
    }

    @Override
    protected Response executeAsync() {
        return super.executeAsync();
    }

    private static class AnonymousAuthData {
        String identity;
    }
}
