package com.welreno.tango.player.model.browse.managers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.view.View;

import com.welreno.holo.android.R;
import com.welreno.holo.data.model.Pose;
import com.welreno.holo.data.model.scene.SceneFileDescription;
import com.welreno.tango.player.MainActivity;
import com.welreno.tango.player.Paths;
import com.welreno.test.BackgroundTasks;
import com.welreno.test.StoreTestCase;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.ApiServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PoseDownloadTest extends StoreTestCase {
    private static final String WAVE = "34d2d054-bfda-54a4-a97f-f1c13b92ffc9";
    private static final String DANCE = "d7cd35c6-3ced-5902-9935-b174426c6602";
    private static final String JUMP = "36ffc7ce-0445-5558-bd7b-c7bdf3cbf6d7";

    @Test
    public void cardButtonDownloadsThePoseFiles() throws Exception {
        MainActivity activity = launchWithCatalogue();
        int reported = server.getDownloads().size();
        setUpDownloads();
        openStore(activity);

        tap(cardOf(selectedTabPage(activity), "Wave").findViewById(R.id.pose_button));
        waitFor("Wave downloaded", () -> pose(WAVE).isDownloadedInternal());
        idleFor(500);

        // The scene files, as the server has them, and the watermark of Wave's post effect.
        List<String> names = new ArrayList<>();
        for (SceneFileDescription file : pose(WAVE).getFiles()) {
            File local = new File(Paths.getInternalStorage(), "assets/scenes/" + file.getName());
            assertEquals(local, file.getLocalFile());
            assertEquals(file.getSize(), local.length());
            assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/files/scenes", file.getName()).toPath()),
                    Files.readAllBytes(local.toPath()));
            names.add(file.getName());
        }
        assertEquals(Arrays.asList("pose-ava-wave-actor.hvr", "pose-ava-wave-background.wav"), names);
        assertTrue(new File(Paths.getInternalStorage(), "assets/postEffects").list().length > 0);
        assertFalse(pose(WAVE).isDownloadingInternal());
        assertEquals("Wave is ready", snackbarText(activity));
        waitFor("the download reported", () -> downloadsReported(reported).contains(WAVE));
    }

    @Test
    public void stopCancelsTheDownload() throws Exception {
        MainActivity activity = launchWithCatalogue();
        int reported = server.getDownloads().size();
        setUpDownloads();
        openStore(activity);

        // Download, then Stop, before the download service has even answered.
        View button = cardOf(selectedTabPage(activity), "Jump").findViewById(R.id.pose_button);
        button.performClick();
        assertTrue(pose(JUMP).isDownloadingInternal());
        button.performClick();
        idleFor(3000);
        BackgroundTasks.sleep(500);
        idleFor(1000);

        Pose jump = pose(JUMP);
        assertFalse(jump.isDownloadingInternal());
        assertFalse(jump.isDownloadedInternal());
        assertEquals(0, jump.getLastUseTimestamp());
        assertFalse(new File(Paths.getInternalStorage(), "assets/scenes/pose-bo-jump-actor.hvr").exists());
        waitFor("Jump's card to offer the download again",
                () -> cardOf(selectedTabPage(activity), "Jump").findViewById(R.id.pose_download_required).isShown());
        assertFalse(downloadsReported(reported).contains(JUMP));
    }

    @Test
    public void noNetworkMobileDataAndNoSpaceHoldTheDownloadBack() throws Exception {
        MainActivity activity = launchWithCatalogue();
        int reported = server.getDownloads().size();
        setUpDownloads();
        fetchWatermarks(WAVE);
        openStore(activity);

        // No network: a snackbar offers a retry, which downloads once the network is back.
        setNetwork(-1);
        tap(cardOf(selectedTabPage(activity), "Wave").findViewById(R.id.pose_button));
        assertEquals("No internet connection", snackbarText(activity));
        assertFalse(pose(WAVE).isDownloadingInternal());
        setNetwork(ConnectivityManager.TYPE_WIFI);
        tap(shownSnackbar(activity).findViewById(R.id.snackbar_action));
        waitFor("Wave downloaded", () -> pose(WAVE).isDownloadedInternal());

        // Mobile data: the user is asked first; agreeing downloads.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        tap(cardOf(selectedTabPage(activity), "Jump").findViewById(R.id.pose_button));
        assertFalse(pose(JUMP).isDownloadingInternal());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Use mobile data?", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("Jump downloaded", () -> pose(JUMP).isDownloadedInternal());

        // No room left on the device: the download fails and leaves nothing behind.
        ShadowStatFs.registerStats(app().getFilesDir(), 1 << 20, 0, 0);
        tap(tabView(activity, 1));
        tap(cardOf(selectedTabPage(activity), "Dance").findViewById(R.id.pose_button));
        waitFor("the failure shown", () -> "The download failed. Please try again.".equals(snackbarText(activity)));
        idleFor(1000);
        Pose dance = pose(DANCE);
        assertFalse(dance.isDownloadingInternal());
        assertFalse(dance.isDownloadedInternal());
        assertFalse(new File(Paths.getInternalStorage(), "assets/scenes/pose-ava-dance-actor.hvr").exists());
        waitFor("the downloads reported", () -> downloadsReported(reported).size() == 2);
        assertEquals(Arrays.asList(WAVE, JUMP), downloadsReported(reported));
    }

    /** The poses whose downloads the server was told of, after the first ones it had. */
    private static List<String> downloadsReported(int from) {
        List<String> ids = new ArrayList<>();
        for (ApiServer.Download download : server.getDownloads().subList(from, server.getDownloads().size())) {
            ids.add(download.poseId);
        }
        return ids;
    }
}
