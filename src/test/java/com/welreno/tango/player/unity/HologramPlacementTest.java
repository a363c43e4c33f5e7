package com.welreno.tango.player.unity;

import com.unity3d.player.UnityPlayer;
import com.welreno.holo.android.R;
import com.welreno.holo.data.model.Pose;
import com.welreno.tango.player.MainActivity;
import com.welreno.tango.player.Paths;
import com.welreno.test.StoreTestCase;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class HologramPlacementTest extends StoreTestCase {
    private static final String WAVE = "34d2d054-bfda-54a4-a97f-f1c13b92ffc9";
    private static final String JUMP = "36ffc7ce-0445-5558-bd7b-c7bdf3cbf6d7";
    private static final String PLACED_AT = "|[0.000000,0.000000,0.000000,0.000000]|[0.000000,0.000000,0.000000,1.000000]"
            + "|[1.000000,1.000000,1.000000,0.000000]";

    @Test
    public void aDownloadedPoseIsPlacedInTheScene() throws Exception {
        MainActivity activity = launchWithCatalogue();
        // The scene's hologram object, as Unity makes it when the scene loads.
        new HvrHologramInterface("HvrHologram");
        setUpDownloads();
        fetchWatermarks(WAVE);
        openStore(activity);
        String scenes = Paths.getInternalStorage() + "/assets/scenes/";

        // "Place" on the download's snackbar.
        tap(cardOf(selectedTabPage(activity), "Jump").findViewById(R.id.pose_button));
        waitFor("Jump downloaded", () -> pose(JUMP).isDownloadedInternal());
        idleFor(500);
        UnityPlayer.clearSentMessages();
        tap(shownSnackbar(activity).findViewById(R.id.snackbar_action));
        assertEquals(Arrays.asList(
                "HvrHologram.ClearHologram(\"\")",
                "CaptureManager.LoadWatermarkConfig(\"\")",
                "HvrHologram.AddHvrActor(\"" + scenes + "pose-bo-jump-actor.hvr|" + PLACED_AT + "\")",
                "HvrHologram.AddBackgroundAudio(\"" + scenes + "pose-bo-jump-background.wav\")",
                "HvrHologram.ReapplyState(\"\")",
                "HvrHologram.SetSelected(\"\")"), sent(6));
        assertEquals(JUMP, HvrHologramInterface.getInstance().getPoseId());
        // The store makes way for the scene.
        assertEquals(1, activity.getDrawerDragController().getState());

        // A tap on a downloaded card in the store.
        openStore(activity);
        tap(cardOf(selectedTabPage(activity), "Wave").findViewById(R.id.pose_button));
        waitFor("Wave downloaded", () -> pose(WAVE).isDownloadedInternal());
        idleFor(500);
        assertTrue(pose(WAVE).isDownloadedUnused());
        UnityPlayer.clearSentMessages();
        long tapped = System.currentTimeMillis();
        tap(cardOf(selectedTabPage(activity), "Wave").findViewById(R.id.pose_button));
        assertEquals(Arrays.asList(
                "HvrHologram.ClearHologram(\"\")",
                "CaptureManager.LoadWatermarkConfig(\"\")",
                "HvrHologram.AddHvrActor(\"" + scenes + "pose-ava-wave-actor.hvr|" + PLACED_AT + "\")",
                "HvrHologram.AddBackgroundAudio(\"" + scenes + "pose-ava-wave-background.wav\")",
                "HvrHologram.ReapplyState(\"\")",
                "HvrHologram.SetSelected(\"\")"), sent(6));
        assertEquals(WAVE, HvrHologramInterface.getInstance().getPoseId());
        Pose wave = pose(WAVE);
        assertFalse(wave.isDownloadedUnused());
        assertTrue(wave.getLastUseTimestamp() >= tapped);
        assertEquals(1, activity.getDrawerDragController().getState());
    }

    /** The first messages the app sent to the scene. */
    private static List<String> sent(int count) {
        List<String> messages = new ArrayList<>();
        for (UnityPlayer.Message message : UnityPlayer.getSentMessages().subList(0, count)) {
            messages.add(message.toString());
        }
        return messages;
    }
}
