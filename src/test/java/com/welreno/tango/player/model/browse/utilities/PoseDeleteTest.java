package com.welreno.tango.player.model.browse.utilities;

import android.view.View;

import com.welreno.holo.android.R;
import com.welreno.holo.data.model.Pose;
import com.welreno.tango.player.MainActivity;
import com.welreno.tango.player.Paths;
import com.welreno.test.StoreTestCase;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PoseDeleteTest extends StoreTestCase {
    private static final String WAVE = "34d2d054-bfda-54a4-a97f-f1c13b92ffc9";

    @Test
    public void longPressDeletesThePoseFilesUnlessUndone() throws Exception {
        MainActivity activity = launchWithCatalogue();
        setUpDownloads();
        fetchWatermarks(WAVE);
        openStore(activity);
        tap(cardOf(selectedTabPage(activity), "Wave").findViewById(R.id.pose_button));
        waitFor("Wave downloaded", () -> pose(WAVE).isDownloadedInternal());
        waitFor("the snackbar gone", () -> shownSnackbar(activity) == null);
        File hvr = new File(Paths.getInternalStorage(), "assets/scenes/pose-ava-wave-actor.hvr");
        File wav = new File(Paths.getInternalStorage(), "assets/scenes/pose-ava-wave-background.wav");

        // A long press offers Delete; the tap that deletes can be undone from the snackbar.
        View card = cardOf(selectedTabPage(activity), "Wave");
        longPress(card.findViewById(R.id.pose_button));
        assertTrue(card.findViewById(R.id.pose_delete_group).isShown());
        tap(card.findViewById(R.id.pose_button));
        assertEquals("Wave deleted", snackbarText(activity));
        tap(shownSnackbar(activity).findViewById(R.id.snackbar_action));
        idleFor(4000);
        assertTrue(hvr.exists() && wav.exists());
        assertTrue(pose(WAVE).isDownloadedInternal());
        assertFalse(card.findViewById(R.id.pose_download_required).isShown());

        // Without undo, the files go once the snackbar has.
        longPress(card.findViewById(R.id.pose_button));
        tap(card.findViewById(R.id.pose_button));
        assertEquals("Wave deleted", snackbarText(activity));
        assertTrue(hvr.exists());
        waitFor("the snackbar gone", () -> shownSnackbar(activity) == null);
        assertFalse(hvr.exists());
        assertFalse(wav.exists());
        Pose wave = pose(WAVE);
        assertFalse(wave.isDownloadedInternal());
        assertEquals(0, wave.getLastUseTimestamp());
        idleFor(500);
        assertTrue(card.findViewById(R.id.pose_download_required).isShown());
    }
}
