package com.welreno.tango.player.gallery;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.welreno.holo.android.R;
import com.welreno.tango.player.MainActivity;
import com.welreno.tango.player.Paths;
import com.welreno.test.HoloTestCase;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryListFragmentTest extends HoloTestCase {

    @Test
    public void listsSavedMediaNewestFirstOpensShowsInfoAndDeletesWithUndo() throws Exception {
        MainActivity activity = launchToArScreen().get();
        File oldest = savedPhoto("HoloMix_1000.jpg", 1000000L);
        File newest = savedPhoto("HoloMix_3000.jpg", 3000000L);
        File video = new File(Paths.GALLERY_PATH, "HoloMix_2000.mp4");
        new FileOutputStream(video).close();
        video.setLastModified(2000000L);

        activity.findViewById(R.id.secondary_controls_open_gallery).performClick();
        advance(500);
        assertTrue(overlay(activity) instanceof GalleryListFragment);
        RecyclerView list = activity.findViewById(R.id.gallery_list_recycler_view);
        assertEquals(3, items(list).length);

        // The first item is the newest file: the detail view opens on it and its info names it.
        items(list)[0].findViewById(R.id.gallery_overlay_button).performClick();
        advance(1000);
        assertTrue(overlay(activity) instanceof GalleryDetailFragment);
        Toolbar toolbar = overlay(activity).getView().findViewById(com.google.android.gms.R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_menu_info, 0);
        Dialog info = ShadowDialog.getLatestDialog();
        String text = ((TextView) info.findViewById(android.R.id.message)).getText().toString();
        assertTrue(text, text.contains("HoloMix_3000.jpg") && text.contains(Paths.GALLERY_PATH));
        info.dismiss();

        // Deleted, then undone from the snackbar: the file stays.
        toolbar.getMenu().performIdentifierAction(R.id.action_menu_delete, 0);
        advance(500);
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        advance(4000);
        assertTrue(newest.exists());

        // Deleted for good once the snackbar times out; the list no longer shows it.
        toolbar.getMenu().performIdentifierAction(R.id.action_menu_delete, 0);
        advance(4000);
        assertFalse(newest.exists());
        activity.onBackPressed();
        waitUntil("the list without the deleted photo", () -> items(list).length == 2 || advance(100));
        assertTrue(oldest.exists() && video.exists());
    }

    private static File savedPhoto(String name, long modified) throws Exception {
        File file = new File(Paths.GALLERY_PATH, name);
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        file.setLastModified(modified);
        return file;
    }

    /** The file items the list shows, in order (headers left out). */
    private static View[] items(RecyclerView list) {
        java.util.List<View> items = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.gallery_list_item_root) != null) {
                items.add(list.getChildAt(i));
            }
        }
        return items.toArray(new View[0]);
    }

    private static Fragment overlay(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_overlayFragmentFrame);
    }

    private static boolean advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return false;
    }
}
