package com.welreno.tango.player.ar.fragments;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.FileObserver;
import android.os.Looper;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.widget.TextView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.welreno.androidutils.files.DirectoryWatcher;
import com.welreno.holo.android.R;
import com.welreno.holo.data.model.Pose;
import com.welreno.holo.data.model.PostEffect;
import com.welreno.holo.data.model.WatermarkAsset;
import com.welreno.tango.player.MainActivity;
import com.welreno.tango.player.Paths;
import com.welreno.tango.player.ar.CaptureManager;
import com.welreno.tango.player.fragments.PreviewAndShareFragment;
import com.welreno.tango.player.gallery.GalleryDetailFragment;
import com.welreno.tango.player.gallery.GalleryListFragment;
import com.welreno.tango.player.model.browse.utilities.PoseUtilities;
import com.welreno.tango.player.unity.HvrHologramInterface;
import com.welreno.test.HoloTestCase;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import io.realm.Realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureFragmentTest extends HoloTestCase {

    @Test
    public void photoIsCapturedSavedWithTheWatermarkListedSharedAndDeleted() throws Exception {
        MainActivity activity = launchToArScreen().get();
        // Unity names its capture and hologram objects as its scene loads.
        CaptureManager.initialise("CaptureCamera");
        new HvrHologramInterface("HvrHologram");
        waitUntil("post effects synced", () -> count(PostEffect.class) > 0);
        Pose wave = placeSamplePose("Wave");
        // The pose's download brings its post effect's watermark from the server (FileDownloader's
        // service runs in a process Robolectric doesn't start, so it is fetched here).
        WatermarkAsset watermark = PoseUtilities.getPostEffectsForPose(wave.getId()).get(0).getWatermarkAssets().get(0);
        watermark.getLocalFile().getParentFile().mkdirs();
        try (InputStream in = new URL(watermark.getImage()).openStream()) {
            Files.copy(in, watermark.getLocalFile().toPath());
        }

        tap(activity.findViewById(R.id.camera_switch_photo));
        tap(activity.findViewById(R.id.camera_button_group));
        String tempDir = Paths.getInternalStorage() + "/temp";
        assertTrue(sentToUnity().contains("CaptureCamera.CaptureImage(" + tempDir + "/temp_image.jpg)"));
        assertTrue(overlay(activity) instanceof PreviewAndShareFragment);
        View buttons = activity.findViewById(R.id.preview_share_button_group);
        assertEquals(View.INVISIBLE, buttons.getVisibility());

        // Unity renders the frame into the file, closes it and reports success.
        Bitmap frame = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(tempDir + "/temp_image.jpg")) {
            frame.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        CaptureManager.IMAGE_CAPTURE_SUCCEED.invoke();
        // The kernel reports the closed file (Robolectric's FileObserver reports create, modify and
        // delete only).
        DirectoryWatcher.getDirectoryWatcher(activity, tempDir).onEvent(FileObserver.CLOSE_WRITE, "temp_image.jpg");
        idle();
        assertEquals(View.VISIBLE, buttons.getVisibility());

        activity.findViewById(R.id.preview_share_save).performClick();
        waitUntil("photo saved", () -> savedFile() != null && !(overlay(activity) instanceof PreviewAndShareFragment)
                || advance(100));
        File saved = savedFile();
        Bitmap result = BitmapFactory.decodeFile(saved.getPath());
        assertEquals(400, result.getWidth());
        // The watermark (32 x 16, left half white, right half purple) in the bottom-right corner at 20%
        // of a landscape frame's width: 80 x 40 pixels from (320, 260).
        assertColor(Color.WHITE, result.getPixel(325, 265));
        assertColor(Color.WHITE, result.getPixel(355, 295));
        assertColor(0xFF7A3CC8, result.getPixel(365, 265));
        assertColor(0xFF7A3CC8, result.getPixel(395, 295));
        assertColor(Color.BLUE, result.getPixel(315, 280));
        assertColor(Color.BLUE, result.getPixel(340, 255));
        assertColor(Color.BLUE, result.getPixel(10, 10));

        // The gallery lists it; it opens in the detail view and is shared and deleted from there.
        useDeviceStorageLayout();
        activity.findViewById(R.id.secondary_controls_open_gallery).performClick();
        advance(500);
        assertTrue(overlay(activity) instanceof GalleryListFragment);
        RecyclerView list = activity.findViewById(R.id.gallery_list_recycler_view);
        View item = list.findViewById(R.id.gallery_overlay_button);
        item.performClick();
        advance(1000);
        assertTrue(overlay(activity) instanceof GalleryDetailFragment);
        Toolbar toolbar = (Toolbar) overlay(activity).getView().findViewById(com.google.android.gms.R.id.toolbar);

        toolbar.getMenu().performIdentifierAction(R.id.action_menu_share, 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.parse("content://com.welreno.holo.android.fileprovider/gallery/" + saved.getName()),
                share.getParcelableExtra(Intent.EXTRA_STREAM));

        toolbar.getMenu().performIdentifierAction(R.id.action_menu_delete, 0);
        waitUntil("photo deleted", () -> !saved.exists() && !(overlay(activity) instanceof GalleryDetailFragment)
                || advance(500));
        assertTrue(overlay(activity) instanceof GalleryListFragment);
    }

    @Test
    public void videoStopsOnlyAfterASecondThenIsPreviewedAndSavedAsFarAsTheCodecsGo() throws Exception {
        MainActivity activity = launchToArScreen().get();
        CaptureManager.initialise("CaptureCamera");
        // Frames run only when the test moves the clock, so the 15 s progress ring can be timed.
        ShadowChoreographer.setPaused(true);
        String video = Paths.getInternalStorage() + "/temp/temp_final.mp4";

        // The microphone was withdrawn: recording asks for it and starts once the user allows it.
        shadowOf(app()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        tap(activity.findViewById(R.id.camera_button_group));
        assertFalse(sentToUnity().contains("CaptureCamera.VideoCaptureStart()"));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(sentToUnity().contains("CaptureCamera.VideoCaptureStart()"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.camera_circle_video_stop).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.secondary_controls_open_gallery).getVisibility());
        advance(500);
        tap(activity.findViewById(R.id.camera_button_group));
        assertFalse(sentToUnity().contains("CaptureCamera.VideoCaptureStop()"));
        assertFalse(overlay(activity) instanceof PreviewAndShareFragment);
        advance(600);
        tap(activity.findViewById(R.id.camera_button_group));
        assertTrue(sentToUnity().contains("CaptureCamera.VideoCaptureStop()"));
        assertTrue(overlay(activity) instanceof PreviewAndShareFragment);

        // Unity ends the recording, is told where to write the video, writes it and reports it saved.
        CaptureManager.VIDEO_CAPTURE_STOPPED.invoke();
        idle();
        assertTrue(sentToUnity().contains("CaptureCamera.VideoCaptureFinish(" + video + ")"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.secondary_controls_open_gallery).getVisibility());
        Files.write(new File(video).toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360");
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 640, 360);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video), format, new byte[64]);
        DirectoryWatcher.getDirectoryWatcher(activity, Paths.getInternalStorage() + "/temp")
                .onEvent(FileObserver.CLOSE_WRITE, "temp_final.mp4");
        CaptureManager.VIDEO_CAPTURE_SAVING_SUCCEED.invoke();
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.camera_circle_video).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gallery_item_video_group).getVisibility());

        activity.findViewById(R.id.preview_share_save).performClick();
        TextView message = activity.findViewById(R.id.video_processing_text);
        assertEquals(activity.getString(R.string.preview_share_saving_message), message.getText().toString());
        // Robolectric's codecs decode no frame onto the filter's surface, so KfilterProcessor gives up
        // (and logs why): no video reaches the gallery, and the preview, which sets no failure
        // callback, keeps showing that it is saving.
        waitUntil("video processing over", () -> !ShadowLog.getLogsForTag("KfilterProcessor").isEmpty());
        assertEquals(0, new File(Paths.GALLERY_PATH).list().length);
        assertEquals(activity.getString(R.string.preview_share_saving_message), message.getText().toString());
    }

    /** Moves the clock on frame by frame. */
    private static boolean advance(long millis) {
        for (long frame = 0; frame < millis; frame += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        return false;
    }

    private static Fragment overlay(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_overlayFragmentFrame);
    }

    private static File savedFile() {
        File[] files = new File(Paths.GALLERY_PATH).listFiles((dir, name) -> name.startsWith("HoloMix_"));
        return files != null && files.length == 1 && files[0].length() > 0 ? files[0] : null;
    }

    private static long count(Class<? extends io.realm.RealmModel> type) {
        Realm realm = Realm.getDefaultInstance();
        long count = realm.where(type).count();
        realm.close();
        return count;
    }

    private static void assertColor(int expected, int actual) {
        assertTrue(String.format("expected #%06X, was #%06X", expected & 0xFFFFFF, actual & 0xFFFFFF),
                Math.abs(Color.red(expected) - Color.red(actual)) < 40
                        && Math.abs(Color.green(expected) - Color.green(actual)) < 40
                        && Math.abs(Color.blue(expected) - Color.blue(actual)) < 40);
    }
}
