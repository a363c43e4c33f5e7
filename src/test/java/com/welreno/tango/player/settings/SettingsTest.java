package com.welreno.tango.player.settings;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.unity3d.player.UnityPlayer;
import com.welreno.holo.android.R;
import com.welreno.holo.context.Preferences;
import com.welreno.tango.player.MainActivity;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AccountTestCase {

    /**
     * Colour correction goes to the AR camera when switched and again at the next camera load;
     * a new storage limit is stored and asks for a new confirmation.
     */
    @Test
    public void colourCorrectionAndStorageLimit() {
        MainActivity activity = launchToArScreen().get();
        SettingsFragment settings = openSettings(activity);
        assertEquals("DisableColorTransfer", lastCameraMessage());

        clickPreference(settings, "dynamic_color_correction");
        assertEquals("EnableColorTransfer", lastCameraMessage());

        Preferences.getInstance().setUserConfirmedStorageLimit(true);
        clickPreference(settings, "storage_limit");
        DialogFragment dialog = (DialogFragment) settings.getFragmentManager()
                .findFragmentByTag("android.support.v14.preference.PreferenceFragment.DIALOG");
        ListView choices = ((AlertDialog) dialog.getDialog()).getListView();
        choices.performItemClick(choices.getChildAt(3), 3, choices.getItemIdAtPosition(3));
        idle();
        assertEquals(2000, Preferences.getInstance().getStorageLimit());
        assertFalse(Preferences.getInstance().hasUserConfirmedStorageLimit());

        UnityPlayer.clearSentMessages();
        activity.onCameraLoaded();
        idle();
        assertEquals("EnableColorTransfer", lastCameraMessage());
    }

    /** Feedback opens a mail to support with the device and build; notifications open the system page. */
    @Test
    public void feedbackMailAndNotificationSettings() {
        MainActivity activity = launchToArScreen().get();
        SettingsFragment settings = openSettings(activity);

        clickPreference(settings, "feedback");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("support@store.example", mail.getData().getSchemeSpecificPart());
        assertEquals("support@store.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("App version: 2.2.3-588b2d1"));

        clickPreference(settings, "notifications");
        Intent notifications = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", notifications.getAction());
        assertEquals(activity.getPackageName(), notifications.getStringExtra("android.provider.extra.APP_PACKAGE"));
    }

    /** Legal → each page opens in a browser tab (a Custom Tabs view intent), here with no Chrome to warm up. */
    @Test
    public void legalPagesOpenInABrowserTab() {
        shadowOf(app()).declareActionUnbindable("android.support.customtabs.action.CustomTabsService");
        MainActivity activity = launchToArScreen().get();
        clickPreference(openSettings(activity), "legal");
        LegalFragment legal = (LegalFragment) overlay(activity);

        clickPreference(legal, "terms_of_use");
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals(Uri.parse(activity.getString(R.string.terms_uri)), tab.getData());
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));

        clickPreference(legal, "oss_libraries");
        assertEquals(Uri.parse(activity.getString(R.string.oss_uri)), shadowOf(activity).getNextStartedActivity().getData());
    }

    private static String lastCameraMessage() {
        List<UnityPlayer.Message> messages = UnityPlayer.getSentMessages();
        for (int i = messages.size() - 1; i >= 0; i--) {
            if ("ARCamera".equals(messages.get(i).gameObject)) {
                return messages.get(i).method;
            }
        }
        return null;
    }
}
