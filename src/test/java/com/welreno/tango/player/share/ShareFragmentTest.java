package com.welreno.tango.player.share;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.ViewGroup;

import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.welreno.holo.android.R;
import com.welreno.holo.data.model.MediaFile;
import com.welreno.tango.player.MainActivity;
import com.welreno.tango.player.Paths;
import com.welreno.test.HoloTestCase;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;

import server.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShareFragmentTest extends HoloTestCase {

    private static final String MESSAGES = "com.example.messages";
    private static final String FACEBOOK = "com.facebook.katana";

    @Test
    public void nativeShareReportsTheChosenAppAndFeaturedAppsShareTheFile() throws Exception {
        MainActivity activity = launchToArScreen().get();
        useDeviceStorageLayout();
        File photo = new File(Paths.GALLERY_PATH, "HoloMix_1.jpg");
        new FileOutputStream(photo).close();
        Intent query = new Intent(Intent.ACTION_SEND).setType("image/jpeg");
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(query, app(MESSAGES, "Messages"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(query, app(FACEBOOK, "Facebook"));
        int shares = shareEvents();

        boolean[] closed = new boolean[1];
        activity.getSupportFragmentManager().beginTransaction()
                .add(R.id.main_overlayFragmentFrame, ShareFragment.newInstance(photo.getPath(), false, v -> closed[0] = true))
                .commitNow();
        idle();
        ViewGroup buttons = activity.findViewById(R.id.share_button_container);
        // A share screen made later for another caller leaves this one's close action as it was.
        ShareFragment.newInstance(photo.getPath(), false, v -> { });

        // The last button: the system chooser, with the file's content URI and a sender for the choice.
        buttons.getChildAt(2).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", share.getType());
        assertEquals(Uri.parse("content://com.welreno.holo.android.fileprovider/gallery/HoloMix_1.jpg"),
                share.getParcelableExtra(Intent.EXTRA_STREAM));
        // The chooser tells the sender which app was chosen (SDK 35 keeps it under this extra).
        IntentSender chosen = chooser.getParcelableExtra("android.intent.extra.CHOOSER_RESULT_INTENT_SENDER");
        chosen.sendIntent(activity, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT,
                new ComponentName(MESSAGES, MESSAGES + ".Share")), null, null);
        waitUntil("the share tracked", () -> shareEvents() == shares + 1);

        // Featured first: Facebook's button opens its share dialog on the photo, tagged #Holo.
        buttons.getChildAt(0).performClick();
        SharePhotoContent content = (SharePhotoContent) ShareDialog.getShown().get(0).content;
        assertEquals(Uri.parse("content://com.welreno.tango.player.fileprovider/gallery/HoloMix_1.jpg"),
                content.getPhotos().get(0).getImageUrl());
        assertEquals("#Holo", content.getShareHashtag().getHashtag());

        // Another app's button sends the file straight to it, and the share is reported.
        buttons.getChildAt(1).performClick();
        Intent direct = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(MESSAGES, direct.getPackage());
        waitUntil("the direct share tracked", () -> shareEvents() == shares + 2);

        // The featured-link listener (no screen uses it yet) shares the featured link as text.
        new FeaturedLinkShareOnClickListener(activity, app(MESSAGES, "Messages"), new MediaFile(photo.getPath()))
                .onClick(buttons);
        Intent link = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://featured.example", link.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(MESSAGES, link.getPackage());

        activity.findViewById(R.id.share_button_close).performClick();
        assertTrue(closed[0]);
    }

    /** With fewer apps than share buttons, the apps fill the first buttons and the rest stay empty. */
    @Test
    public void buttonsLeftOverByFewerAppsStayEmpty() throws Exception {
        MainActivity activity = launchToArScreen().get();
        useDeviceStorageLayout();
        File photo = new File(Paths.GALLERY_PATH, "HoloMix_1.jpg");
        new FileOutputStream(photo).close();
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("image/jpeg"), app(MESSAGES, "Messages"));
        int shares = shareEvents();

        activity.getSupportFragmentManager().beginTransaction()
                .add(R.id.main_overlayFragmentFrame, ShareFragment.newInstance(photo.getPath(), false, v -> { }))
                .commitNow();
        idle();
        ViewGroup buttons = activity.findViewById(R.id.share_button_container);

        buttons.getChildAt(0).performClick();
        Intent direct = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(MESSAGES, direct.getPackage());
        assertFalse(buttons.getChildAt(1).hasOnClickListeners());
        waitUntil("the direct share tracked", () -> shareEvents() == shares + 1);
    }

    private static ResolveInfo app(String packageName, String label) {
        ResolveInfo info = new ResolveInfo();
        info.nonLocalizedLabel = label;
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Share";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        return info;
    }

    private static int shareEvents() {
        int count = 0;
        for (ApiServer.TrackEvent event : server.getTrackEvents()) {
            if ("share".equals(event.action)) {
                count++;
            }
        }
        return count;
    }
}
