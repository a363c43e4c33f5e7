package com.welreno.tango.player.settings;

import com.welreno.holo.android.R;
import com.welreno.holo.context.Preferences;
import com.welreno.tango.player.MainActivity;
import com.welreno.tango.player.utilities.HoloHttpRequest;

import org.junit.Test;

import server.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SignInTest extends AccountTestCase {

    /** Settings → e-mail sign-in: the user and a user token are stored, and Settings turns to the account. */
    @Test
    public void signInByPasswordStoresUserAndTokens() throws Exception {
        MainActivity activity = launchToArScreen().get();
        SettingsFragment settings = openSettings(activity);
        signIn(activity, settings, "ava.fan@example.com", "ava-fan-pass");
        idle();

        assertEquals("avafan", user().getUsername());
        assertEquals("user", Preferences.getInstance().getAuthToken().getScope());
        assertTrue(HoloHttpRequest.isLoggedIn());
        for (ApiServer.User account : server.getUsers()) {
            if ("ava.fan@example.com".equals(account.email)) {
                assertEquals(Preferences.getInstance().getIdentity(), account.identity);
            }
        }
        // Back on Settings, welcomed, with the account rows instead of the login ones.
        assertTrue(overlay(activity) instanceof SettingsFragment);
        assertNotNull(shownText(activity.getWindow().getDecorView(), "Welcome, avafan!"));
        assertNotNull(settings.findPreference("logout"));
        assertNull(settings.findPreference("login_email"));
    }

    @Test
    public void wrongPasswordShowsTheError() throws Exception {
        MainActivity activity = launchToArScreen().get();
        clickPreference(openSettings(activity), "login_email");
        type(activity, R.id.email_text, "ava.fan@example.com");
        type(activity, R.id.password_text, "not-her-password");
        next(activity);

        waitUntil("the error", () -> shownText(activity, R.string.login_general_failure_error) != null);
        assertTrue(overlay(activity) instanceof EmailSignInContainerFragment);
        assertFalse(HoloHttpRequest.isLoggedIn());
        assertTrue(user() == null || user().isAnonymous());
    }
}
