package com.welreno.tango.player.settings;

import android.app.AlertDialog;

import com.welreno.holo.android.R;
import com.welreno.tango.player.MainActivity;
import com.welreno.tango.player.utilities.HoloHttpRequest;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import server.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignUpTest extends AccountTestCase {

    /**
     * Settings → sign up (e-mail, then password) → the confirm-e-mail dialog and the server's
     * activation mail; the mail's link then starts the app, which activates the account and signs
     * the new user in, asking for a username; a used link fails.
     */
    @Test
    public void signUpThenActivationLinkSignsInTheNewUser() throws Exception {
        ActivityController<MainActivity> app = launchToArScreen();
        MainActivity activity = app.get();
        clickPreference(openSettings(activity), "sign_up");
        String email = uniqueEmail();
        type(activity, R.id.email_text, email);
        next(activity);
        type(activity, R.id.email_text, "new-user-pass");
        next(activity);

        waitUntil("confirm dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.login_confirm_email_dialog_title), shadowOf(dialog).getTitle());
        assertTrue(overlay(activity) instanceof SettingsFragment);
        ApiServer.Mail mail = server.getMails().get(server.getMails().size() - 1);
        assertEquals(email, mail.to);
        assertEquals(ApiServer.Mail.ACTIVATION, mail.kind);
        assertFalse(accountOf(email).active);
        assertFalse(HoloHttpRequest.isLoggedIn());

        app.pause().stop().destroy();
        ActivityController<MainActivity> linked = coldStart(mail.link);
        waitUntil("signed in as " + email, () -> user() != null && email.equals(user().getEmail()));
        idle();

        assertTrue(accountOf(email).active);
        assertTrue(HoloHttpRequest.isLoggedIn());
        assertEquals(mail.userId, user().getId());
        // A new account has no username yet.
        assertTrue(overlay(linked.get()) instanceof UsernameFragment);

        // The code is used up: the link again fails and leaves the user signed in.
        linked.newIntent(link(mail.link));
        waitUntil("failure", () -> shownText(linked.get(), R.string.login_failure_try_again) != null);
        assertEquals(mail.userId, user().getId());
        assertTrue(HoloHttpRequest.isLoggedIn());
    }

    @Test
    public void signUpWithAnEmailInUseShowsItExists() throws Exception {
        MainActivity activity = launchToArScreen().get();
        clickPreference(openSettings(activity), "sign_up");
        type(activity, R.id.email_text, "ava.fan@example.com");
        next(activity);
        type(activity, R.id.email_text, "another-pass");
        next(activity);

        waitUntil("the error", () -> shownText(activity, R.string.sign_up_already_exist_error) != null);
        assertTrue(overlay(activity) instanceof EmailSignInContainerFragment);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    private static ApiServer.User accountOf(String email) {
        for (ApiServer.User user : server.getUsers()) {
            if (email.equals(user.email)) {
                return user;
            }
        }
        throw new AssertionError("no account " + email);
    }
}
