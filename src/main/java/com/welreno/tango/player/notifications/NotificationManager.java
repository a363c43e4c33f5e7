package com.welreno.tango.player.notifications;

import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.welreno.holo.data.api.message.UserDeviceMessage;
import com.welreno.tango.player.utilities.HoloHttpRequest;

/**
 * Notification state of the device, and registration of its push token with the API
 * (PATCH /api/v1/users/device with {"notification_token": token}).
 */
public class NotificationManager {

    private static final String DEVICE_ENDPOINT = "/api/v1/users/device";

    private NotificationManager() {
    }

    public static boolean areNotificationsEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * Sends the Firebase instance token of this install. Nothing is sent while Firebase has no
     * token yet.
     */
    public static void sendDeviceNotificationToken() {
        sendDeviceNotificationToken(FirebaseInstanceId.getInstance().getToken());
    }

    /**
     * Sends the given push token for the current user (the guest or the signed-in one, whichever
     * HoloHttpRequest holds). A null or empty token is not sent.
     */
    public static void sendDeviceNotificationToken(String token) {
        if (TextUtils.isEmpty(token)) {
            return;
        }

        // HttpURLConnection has no PATCH, so it goes as POST with the override header, as the
        // other partial updates of the user do.
        HoloHttpRequest.create(DEVICE_ENDPOINT, false)
                .setContentType("application/json")
                .addRequestProperty("X-HTTP-Method-Override", "PATCH")
                .setRequestMethod("POST")
                .setBodyData(new UserDeviceMessage(token))
                .setAsync(true)
                .execute();
    }
}
