package com.welreno.tango.player.settings;

import android.widget.EditText;

import com.welreno.holo.android.R;
import com.welreno.tango.player.MainActivity;

import org.junit.Test;

import server.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class UsernameTest extends AccountTestCase {

    /**
     * A user without a username is asked for one at sign-in; a name someone has is refused with
     * the server's "taken" answer, a free one is saved at the server and shown in Settings.
     */
    @Test
    public void usernamePromptRefusesTakenNameAndSavesFreeOne() throws Exception {
        String email = uniqueEmail();
        String id = activeAccount(email, "no-name-pass");
        MainActivity activity = launchToArScreen().get();
        SettingsFragment settings = openSettings(activity);
        signIn(activity, settings, email, "no-name-pass");
        idle();
        assertTrue(overlay(activity) instanceof UsernameFragment);

        type(activity, R.id.email_text, "AvaFan");
        next(activity);
        waitUntil("taken", () -> shownText(activity, R.string.username_taken) != null);

        String name = "n" + id.replace("-", "").substring(0, 12);
        type(activity, R.id.email_text, name);
        next(activity);
        waitUntil("saved", () -> name.equals(user().getUsername()));
        idle();
        for (ApiServer.User account : server.getUsers()) {
            if (id.equals(account.id)) {
                assertEquals(name, account.username);
            }
        }
        assertTrue(overlay(activity) instanceof SettingsFragment);

        clickPreference(settings, "username");
        assertEquals(name, ((EditText) shown(activity.getWindow().getDecorView(), R.id.email_text)).getText().toString());
    }

    /** The prompt closed before the server refuses the name: the refusal has nowhere to show, Settings stays. */
    @Test
    public void refusalAfterThePromptIsClosedIsDropped() throws Exception {
        String email = uniqueEmail();
        activeAccount(email, "no-name-pass");
        MainActivity activity = launchToArScreen().get();
        signIn(activity, openSettings(activity), email, "no-name-pass");
        idle();
        type(activity, R.id.email_text, "AvaFan");
        shown(activity.getWindow().getDecorView(), R.id.next_button).performClick();
        activity.onBackPressed();
        idle();
        assertTrue(overlay(activity) instanceof SettingsFragment);
    }
}
