package com.welreno.tango.player.notifications.firebase;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.welreno.holo.data.model.Promotion;
import com.welreno.tango.player.MainActivity;
import com.welreno.tango.player.model.browse.managers.PromotionManager;
import com.welreno.test.HoloTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.atomic.AtomicInteger;

import io.realm.Realm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class HoloFirebaseMessagingServiceTest extends HoloTestCase {

    private static final String SUMMER_MOVES = "c972ee20-b5fe-5c1a-ac7e-535c74614ca1";

    /**
     * A data message as FCM delivers it to the running app: a notification that opens MainActivity on its
     * link, and the promotion it names fetched again ahead of the tap.
     */
    @Test
    public void messageIsShownWithItsDeepLinkAndItsPromotionIsPreloaded() throws Exception {
        // The app has synced its catalogue (the guest's first sign-in lists the promotions a second time),
        // then the promotion is dropped locally, so only the message's preload can bring it back.
        AtomicInteger listed = new AtomicInteger();
        PromotionManager.LOADING_PROMOTIONS_COMPLETED.register(nothing -> listed.incrementAndGet());
        PromotionManager.updatePromotions();
        waitUntil("the promotions listed twice", () -> listed.get() >= 2);
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> promotion(SUMMER_MOVES).deleteFromRealm());

        String link = "https://store.example/app/holo/PROMOTION/" + SUMMER_MOVES;
        Intent delivery = new Intent(FirebaseMessagingService.ACTION_RECEIVE)
                .putExtra("from", "sender")
                .putExtra("title", "Summer Moves")
                .putExtra("message", "New dances")
                .putExtra("url", link);
        Robolectric.buildService(HoloFirebaseMessagingService.class, delivery).create().startCommand(0, 1);

        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getNotification(0);
        assertEquals("Summer Moves", shadowOf(shown).getContentTitle().toString());
        assertEquals("New dances", shadowOf(shown).getContentText().toString());
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(link, opens.getDataString());

        waitUntil("the promotion back in Realm", () -> promotion(SUMMER_MOVES) != null);
        assertEquals("Summer Moves", promotion(SUMMER_MOVES).getName());
    }

    private static Promotion promotion(String id) {
        return Realm.getDefaultInstance().where(Promotion.class).equalTo("id", id).findFirst();
    }
}
