// Stands in for Firebase Cloud Messaging's com.google.firebase.messaging.FirebaseMessagingService: a
// service that turns each delivery intent it is started with into onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /** Action of the intents that carry a message (its extras are the message). */
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    /** Called for each message delivered to the app; nothing by default. */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_RECEIVE.equals(intent.getAction())) {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
