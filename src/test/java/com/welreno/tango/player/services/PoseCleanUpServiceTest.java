package com.welreno.tango.player.services;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.welreno.holo.android.R;
import com.welreno.tango.player.MainActivity;
import com.welreno.tango.player.Paths;
import com.welreno.test.BackgroundTasks;
import com.welreno.test.StoreTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.RandomAccessFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PoseCleanUpServiceTest extends StoreTestCase {
    private static final String WAVE = "34d2d054-bfda-54a4-a97f-f1c13b92ffc9";
    private static final String DANCE = "d7cd35c6-3ced-5902-9935-b174426c6602";
    private static final String JUMP = "36ffc7ce-0445-5558-bd7b-c7bdf3cbf6d7";

    @Test
    public void overTheLimitTheUserIsAskedThenTheOldestPosesGo() throws Exception {
        MainActivity activity = launchWithCatalogue();
        setUpDownloads();
        fetchWatermarks(WAVE);
        // The smallest limit Settings offers, in MB.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("storage_limit", "250").commit();
        openStore(activity);

        download(activity, "Jump", JUMP);
        download(activity, "Wave", WAVE);
        runStartedCleanUps();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        tap(tabView(activity, 1));
        download(activity, "Dance", DANCE);

        // Other content (an unpacked OBB, sparse here) takes the storage past 250 MB by less than
        // Jump's files (436 + 444 bytes): 251,000,440 bytes counts as 251 MB, 250,999,560 as 250.
        File internal = new File(Paths.getInternalStorage());
        long settled = settledSize(internal);
        try (RandomAccessFile obb = new RandomAccessFile(new File(internal, "main.obb"), "rw")) {
            obb.setLength(251_000_440L - settled);
        }

        // The clean-up started after Dance's download asks first.
        runStartedCleanUps();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.storage_warning_dialog_title), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.storage_warning_dialog_message, 250), shadowOf(dialog).getMessage().toString());
        assertTrue(pose(JUMP).isDownloadedInternal());

        // Agreed: the least recently used pose goes, and that is enough.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runStartedCleanUps();
        assertFalse(pose(JUMP).isDownloadedInternal());
        assertFalse(new File(internal, "assets/scenes/pose-bo-jump-actor.hvr").exists());
        assertFalse(new File(internal, "assets/scenes/pose-bo-jump-background.wav").exists());
        assertTrue(pose(WAVE).isDownloadedInternal());
        assertTrue(pose(DANCE).isDownloadedInternal());
        assertTrue(new File(internal, "assets/scenes/pose-ava-wave-actor.hvr").exists());
        assertTrue(new File(internal, "assets/scenes/pose-ava-dance-actor.hvr").exists());
    }

    private static void download(MainActivity activity, String name, String id) throws Exception {
        tap(cardOf(selectedTabPage(activity), name).findViewById(R.id.pose_button));
        waitFor(name + " downloaded", () -> pose(id).isDownloadedInternal());
    }

    /** Runs the clean-ups the app started, in order, as Android runs an IntentService's intents. */
    private static void runStartedCleanUps() {
        idleFor(100);
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (PoseCleanUpService.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildService(PoseCleanUpService.class, intent).create().get().onHandleIntent(intent);
            }
        }
        idleFor(500);
    }

    /** The size of the folder once the pictures the store caches there have all been written. */
    private static long settledSize(File folder) throws Exception {
        long size = -1;
        while (size != size(folder)) {
            size = size(folder);
            idleFor(1000);
            BackgroundTasks.sleep(200);
        }
        return size;
    }

    private static long size(File file) {
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        for (File child : file.listFiles()) {
            size += size(child);
        }
        return size;
    }
}
