package com.welreno.holo.ui.user;

import android.support.design.widget.TextInputLayout;
import android.view.View;

import com.welreno.holo.android.R;
import com.welreno.tango.player.MainActivity;
import com.welreno.tango.player.settings.AccountTestCase;
import com.welreno.tango.player.settings.PasswordResetFragment;
import com.welreno.tango.player.settings.SettingsFragment;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import server.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class ForgotPasswordTest extends AccountTestCase {

    /**
     * Sign-in → "forgot password" → the reset mail is sent to the address typed; its link starts the
     * app on the new-password screen, and the server then takes the new password and no longer the old one.
     */
    @Test
    public void resetMailThenLinkSetsTheNewPassword() throws Exception {
        String email = uniqueEmail();
        activeAccount(email, "old-password");
        ActivityController<MainActivity> app = launchToArScreen();
        MainActivity activity = app.get();
        clickPreference(openSettings(activity), "login_email");
        type(activity, R.id.email_text, email);
        shown(activity.getWindow().getDecorView(), R.id.forgot_password_text).performClick();
        idle();
        next(activity);

        waitUntil("reset mail", () -> !mailsTo(email).isEmpty());
        waitUntil("message", () -> shownText(activity.getWindow().getDecorView(),
                activity.getString(R.string.password_reset_message, email)) != null);
        assertTrue(overlay(activity) instanceof SettingsFragment);
        ApiServer.Mail mail = mailsTo(email).get(0);

        app.pause().stop().destroy();
        MainActivity linked = coldStart(mail.link).get();
        assertTrue(overlay(linked) instanceof PasswordResetFragment);
        type(linked, R.id.email_text, "short");
        next(linked);
        assertNotNull(shownText(linked, R.string.password_validation_rules));
        type(linked, R.id.email_text, "new-password");
        next(linked);
        waitUntil("changed", () -> shownText(linked, R.string.snackbar_password_changed_message) != null);

        assertFalse(overlay(linked) instanceof PasswordResetFragment);
        assertTrue(passwordGranted(email, "new-password"));
        assertFalse(passwordGranted(email, "old-password"));
    }

    /** No request goes out for an empty field; an unknown address is sent and the server's refusal shown. */
    @Test
    public void emptyOrUnknownEmailIsRefused() throws Exception {
        MainActivity activity = launchToArScreen().get();
        clickPreference(openSettings(activity), "login_email");
        shown(activity.getWindow().getDecorView(), R.id.forgot_password_text).performClick();
        idle();
        int mails = server.getMails().size();

        View button = shown(activity.getWindow().getDecorView(), R.id.next_button);
        assertFalse(button.isEnabled());
        next(activity);
        type(activity, R.id.email_text, "nobody@example.com");
        next(activity);
        TextInputLayout layout = (TextInputLayout) shown(activity.getWindow().getDecorView(), R.id.textInputLayout);
        waitUntil("refusal", () -> layout.getError() != null);
        assertEquals("No account with this e-mail", layout.getError().toString());

        assertTrue(overlay(activity).getChildFragmentManager().findFragmentById(R.id.container) instanceof ForgotPasswordFragment);
        assertEquals(mails, server.getMails().size());
    }

    private static List<ApiServer.Mail> mailsTo(String email) {
        List<ApiServer.Mail> found = new ArrayList<>();
        for (ApiServer.Mail mail : server.getMails()) {
            if (email.equals(mail.to) && ApiServer.Mail.PASSWORD_RESET.equals(mail.kind)) {
                found.add(mail);
            }
        }
        return found;
    }
}
