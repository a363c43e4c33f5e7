// Stands in for Mixpanel's com.mixpanel.android.mpmetrics.GCMReceiver, the receiver of GCM intents: a
// registration sets the push registration id of every MixpanelAPI; a Mixpanel push ("mp_message") is
// shown as a notification built from its mp_* extras. Every intent received is recorded (getReceived).
package com.mixpanel.android.mpmetrics;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GCMReceiver extends BroadcastReceiver {

    public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String CHANNEL_ID = "mixpanel";

    private static final List<Intent> received = new ArrayList<>();
    private static int lastNotificationId;

    @Override
    public void onReceive(Context context, Intent intent) {
        synchronized (received) {
            received.add(new Intent(intent));
        }
        if (ACTION_REGISTRATION.equals(intent.getAction())) {
            // A registration carries the new id; an unregistration or an error carries none.
            String registrationId = intent.getStringExtra("registration_id");
            for (MixpanelAPI mixpanel : MixpanelAPI.allInstances()) {
                mixpanel.setPushRegistrationId(registrationId);
            }
        } else if (ACTION_RECEIVE.equals(intent.getAction()) && intent.getStringExtra("mp_message") != null) {
            showNotification(context, intent);
        }
    }

    /** The intents received so far, oldest first (copies). */
    public static List<Intent> getReceived() {
        synchronized (received) {
            return Collections.unmodifiableList(new ArrayList<>(received));
        }
    }

    public static void clearReceived() {
        synchronized (received) {
            received.clear();
        }
    }

    @SuppressWarnings("deprecation")
    private void showNotification(Context context, Intent intent) {
        String message = intent.getStringExtra("mp_message");
        String title = intent.getStringExtra("mp_title");
        if (title == null) {
            title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }

        // mp_icnm_w (white, for the status bar) wins over mp_icnm; both name a drawable of the app.
        int icon = drawableId(context, intent.getStringExtra("mp_icnm_w"));
        if (icon == 0) {
            icon = drawableId(context, intent.getStringExtra("mp_icnm"));
        }
        if (icon == 0) {
            icon = context.getApplicationInfo().icon != 0 ? context.getApplicationInfo().icon
                    : android.R.drawable.sym_def_app_icon;
        }

        // mp_cta is the link to open; without one the app's launcher activity opens.
        String cta = intent.getStringExtra("mp_cta");
        Intent open = cta != null ? new Intent(Intent.ACTION_VIEW, Uri.parse(cta))
                : context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (open == null) {
            open = new Intent();
        }
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Mixpanel",
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new Notification.BigTextStyle().bigText(message))
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        String color = intent.getStringExtra("mp_color");
        if (color != null) {
            try {
                builder.setColor(Color.parseColor(color));
            } catch (IllegalArgumentException e) {
                // An unreadable colour leaves the default.
            }
        }
        int id;
        synchronized (received) {
            id = ++lastNotificationId;
        }
        manager.notify(id, builder.build());
    }

    private static int drawableId(Context context, String name) {
        if (name == null) {
            return 0;
        }
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }
}
