/*
 * Handles Firebase data messages by building and posting one local notification. Title, message
 * and "url" are read from the data map. A promotion link is preloaded through PromotionManager
 * before anything is shown. Tapping the notification opens MainActivity with the deep link as
 * intent data. Messages with an empty data map are only logged. Because a fixed notification id is
 * used, each new message replaces the previous notification.
 */
package com.welreno.tango.player.notifications.firebase;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.welreno.holo.android.R;
import com.welreno.tango.player.MainActivity;
import com.welreno.tango.player.model.browse.managers.PromotionManager;
import com.welreno.tango.player.utilities.StringUtilities;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class HoloFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = HoloFirebaseMessagingService.class.getSimpleName();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "New message from: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Map<String, String> data = remoteMessage.getData();

            // An absent or empty title falls back to "Holo".
            String title = TextUtils.isEmpty(data.get("title")) ? "Holo" : data.get("title");
            // containsKey rather than a null check, so an "mp_message" key present with a null
            // value still wins over "message".
            String message = data.containsKey("mp_message") ? data.get("mp_message") : data.get("message");
            String deeplinkUrl = data.get("url");

            Pair<String, String> linkData = StringUtilities.getDataFromUrl(deeplinkUrl);
            // equals is case-sensitive here, so only exactly "PROMOTION" triggers the preload.
            if (linkData != null && "PROMOTION".equals(linkData.first)) {
                PromotionManager.updatePromotion(linkData.second);
            }
            // Posted even when message or url is null; setContentText then shows no body text.
            sendNotification(title, message, deeplinkUrl);

        }
    }

    private void sendNotification(String title, String message, String deeplinkUrl) {
        int iconId;
        int smallIconId;
        int notificationId;
        int requestCode;

        // The launcher icon becomes the large bitmap, and the small status-bar icon is a separate
        // drawable.
        iconId = R.mipmap.ic_launcher;
        smallIconId = R.drawable.ic_search_white_36dp;
        // The fixed id 0 makes notify replace any earlier notification from this method instead of
        // stacking them.
        notificationId = 0;
        requestCode = 0;

        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), iconId);

        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP removes activities above an existing MainActivity so that instance receives
        // the intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (deeplinkUrl != null) {
            // The deep link travels as intent data, so MainActivity reads it with getData.
            intent.setData(Uri.parse(deeplinkUrl));
        }
        // Request code 0 means PendingIntents differ only by intent contents such as the data URI.
        // FLAG_ONE_SHOT lets each one fire a single time.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(smallIconId)
                .setLargeIcon(largeIcon)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(notificationId, notificationBuilder.build());
    }
}
