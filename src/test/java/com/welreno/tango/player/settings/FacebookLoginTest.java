package com.welreno.tango.player.settings;

import com.welreno.holo.context.Preferences;
import com.welreno.tango.player.MainActivity;
import com.welreno.tango.player.utilities.HoloHttpRequest;

import org.junit.Test;

import java.util.UUID;

import server.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class FacebookLoginTest extends AccountTestCase {

    /** A cancelled Facebook login leaves a guest; a Facebook token is traded at the server for a user token. */
    @Test
    public void facebookTokenSignsInThroughTheConnector() throws Exception {
        MainActivity activity = launchToArScreen().get();
        SettingsFragment settings = openSettings(activity);
        int accounts = server.getUsers().size();

        clickPreference(settings, "login_facebook");
        idle();
        assertFalse(HoloHttpRequest.isLoggedIn());
        assertEquals(accounts, server.getUsers().size());

        com.facebook.login.LoginManager.setNextLoginToken("fb-" + UUID.randomUUID());
        clickPreference(settings, "login_facebook");
        waitUntil("signed in", () -> user() != null && "facebook".equals(user().getType()));
        idle();

        assertTrue(HoloHttpRequest.isLoggedIn());
        ApiServer.User account = server.getUsers().get(server.getUsers().size() - 1);
        assertEquals(user().getId(), account.id);
        assertEquals(Preferences.getInstance().getIdentity(), account.identity);
        // A new Facebook account has no username yet.
        assertTrue(overlay(activity) instanceof UsernameFragment);
    }
}
