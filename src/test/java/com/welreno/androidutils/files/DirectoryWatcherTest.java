package com.welreno.androidutils.files;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.welreno.holo.android.R;
import com.welreno.tango.player.MainActivity;
import com.welreno.tango.player.Paths;
import com.welreno.test.HoloTestCase;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

public class DirectoryWatcherTest extends HoloTestCase {

    @Test
    public void galleryFollowsFilesAddedToAndRemovedFromItsFolder() throws Exception {
        MainActivity activity = launchToArScreen().get();
        activity.findViewById(R.id.secondary_controls_open_gallery).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        RecyclerView list = activity.findViewById(R.id.gallery_list_recycler_view);
        waitUntil("the empty gallery", () -> fileItems(list) == 0 && emptyHeaderShown(list));

        // Another app (or a save) writes a file into the folder, then it is removed from outside.
        File photo = new File(Paths.GALLERY_PATH, "HoloMix_1.jpg");
        new FileOutputStream(photo).close();
        waitUntil("the new file listed", () -> fileItems(list) == 1 && !emptyHeaderShown(list));
        photo.delete();
        waitUntil("the removed file gone", () -> fileItems(list) == 0 && emptyHeaderShown(list));
    }

    private static int fileItems(RecyclerView list) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        int count = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.gallery_list_item_root) != null) {
                count++;
            }
        }
        return count;
    }

    private static boolean emptyHeaderShown(RecyclerView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child instanceof TextView && ((TextView) child).getText().toString()
                    .equals(child.getContext().getString(R.string.gallery_empty_message))) {
                return true;
            }
        }
        return false;
    }
}
