package com.welreno.tango.player.notifications;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.android.gms.iid.InstanceID;
import com.welreno.holo.context.Preferences;
import com.welreno.tango.player.MainActivity;
import com.welreno.tango.player.notifications.gcm.GcmRegistrationService;
import com.welreno.tango.player.utilities.LoginManager;
import com.welreno.test.HoloTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import server.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MixpanelGcmReceiverTest extends HoloTestCase {

    // The GCM actions Mixpanel's receiver is registered for.
    private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String AVA_FAN = "1f381d6d-df46-51c2-b642-d8439964da66";

    /**
     * The push token the server gets is the one GCM hands Mixpanel's receiver (the Play-services token
     * GcmRegistrationService asks for at start is not kept). Mixpanel keeps it once the signed-in user is
     * identified, and the next time a user is set it is sent for that user.
     */
    @Test
    public void registrationIdReachesTheServerWhenTheUserSignsIn() throws Exception {
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(GcmRegistrationService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(GcmRegistrationService.class, started).create().startCommand(0, 1);
        waitUntil("the GCM token request", () -> !InstanceID.getTokenRequests().isEmpty());

        new LoginManager().signIn("ava.fan@example.com", "ava-fan-pass", null);
        waitUntil("the user", () -> Preferences.getInstance().getUser() != null);
        String registrationId = "gcm-registration-" + System.nanoTime();
        app().sendBroadcast(new Intent(REGISTRATION).setPackage(app().getPackageName())
                .putExtra("registration_id", registrationId));
        idle();
        assertTrue(tokensOf(AVA_FAN).isEmpty());

        new LoginManager().signIn("ava.fan@example.com", "ava-fan-pass", null);
        waitUntil("the token at the server", () -> tokensOf(AVA_FAN).contains(registrationId));
    }

    /** A Mixpanel push opens its link in the app (its https link rewritten to holo://), titled by default. */
    @Test
    public void pushOpensItsLinkInTheApp() {
        String link = "https://store.example/app/holo/promotion/a6c585a6-9f04-5ab5-b18c-8db03c9d44ec";
        app().sendBroadcast(new Intent(RECEIVE).setPackage(app().getPackageName())
                .putExtra("mp_message", "Meet Bo").putExtra("url", link));
        idle();

        android.app.NotificationManager notifications =
                (android.app.NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Holo", shadowOf(shown.get(0)).getContentTitle().toString());
        Intent opens = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals("holo://store.example/app/holo/promotion/a6c585a6-9f04-5ab5-b18c-8db03c9d44ec",
                opens.getDataString());
        ResolveInfo handler = app().getPackageManager().resolveActivity(opens, 0);
        assertEquals(MainActivity.class.getName(), handler.activityInfo.name);
    }

    private static List<String> tokensOf(String userId) {
        List<String> tokens = new ArrayList<>();
        for (ApiServer.DeviceToken token : server.getDeviceTokens()) {
            if (userId.equals(token.userId)) {
                tokens.add(token.notificationToken);
            }
        }
        return tokens;
    }
}
