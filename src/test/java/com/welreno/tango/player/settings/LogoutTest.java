package com.welreno.tango.player.settings;

import com.welreno.holo.context.Preferences;
import com.welreno.tango.player.MainActivity;
import com.welreno.tango.player.utilities.HoloHttpRequest;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LogoutTest extends AccountTestCase {

    /** Settings → log out: the server revokes the tokens, the app is a guest again. */
    @Test
    public void logoutRevokesTokensAndLeavesAGuest() throws Exception {
        MainActivity activity = launchToArScreen().get();
        SettingsFragment settings = openSettings(activity);
        signIn(activity, settings, "tester@example.com", "tester-pass-1");
        idle();
        String refreshToken = HoloHttpRequest.getRefreshToken();
        assertTrue(refreshGranted(refreshToken));

        clickPreference(settings, "logout");
        assertTrue(ShadowDialog.getLatestDialog() instanceof LogoutDialog);
        waitUntil("logged out", () -> !HoloHttpRequest.isLoggedIn());
        idle();

        assertFalse(refreshGranted(refreshToken));
        assertTrue(user() == null || user().isAnonymous());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(settings.findPreference("login_email"));
        assertNull(settings.findPreference("logout"));
    }
}
