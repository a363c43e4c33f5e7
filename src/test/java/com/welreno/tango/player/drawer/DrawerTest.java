package com.welreno.tango.player.drawer;

import android.support.design.widget.TabLayout;
import android.view.View;

import com.unity3d.player.UnityPlayer;
import com.welreno.holo.android.R;
import com.welreno.tango.player.MainActivity;
import com.welreno.tango.player.Paths;
import com.welreno.tango.player.unity.HvrHologramInterface;
import com.welreno.test.StoreTestCase;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DrawerTest extends StoreTestCase {
    private static final String WAVE = "34d2d054-bfda-54a4-a97f-f1c13b92ffc9";
    private static final String JUMP = "36ffc7ce-0445-5558-bd7b-c7bdf3cbf6d7";

    @Test
    public void handleOpensDrawerAndStoreAndRecentPosesPlaceAgain() throws Exception {
        MainActivity activity = launchWithCatalogue();
        new HvrHologramInterface("HvrHologram");
        setUpDownloads();
        fetchWatermarks(WAVE);
        View handle = activity.findViewById(R.id.drawer_drag_handle);
        View drawer = activity.findViewById(R.id.drawer_open_group);
        View store = activity.findViewById(R.id.drawer_fullscreen_group);

        // Down closes the drawer; up opens it again, and further up opens the full-screen store.
        drag(handle, 150);
        assertEquals(0, activity.getDrawerDragController().getState());
        assertEquals(View.INVISIBLE, drawer.getVisibility());
        drag(handle, -150);
        assertEquals(1, activity.getDrawerDragController().getState());
        assertTrue(drawer.isShown());
        assertEquals(Arrays.asList("More"), shownTexts(drawer, R.id.pose_name));
        drag(handle, -handle.getY());
        assertEquals(2, activity.getDrawerDragController().getState());
        assertTrue(store.isShown());

        // Two downloads, Jump then Wave; closing the store shows them in the drawer, newest first.
        tap(cardOf(selectedTabPage(activity), "Jump").findViewById(R.id.pose_button));
        waitFor("Jump downloaded", () -> pose(JUMP).isDownloadedInternal());
        tap(cardOf(selectedTabPage(activity), "Wave").findViewById(R.id.pose_button));
        waitFor("Wave downloaded", () -> pose(WAVE).isDownloadedInternal());
        tap(tabView(activity, 4));
        tap(activity.findViewById(R.id.store_menu_close_back));
        assertEquals(1, activity.getDrawerDragController().getState());
        assertEquals(Arrays.asList("Wave", "Jump", "More"), shownTexts(drawer, R.id.pose_name));

        // Once the "ready" snackbar over the drawer has gone, a tap on Jump places it again, and it
        // becomes the most recent.
        waitFor("the snackbar gone", () -> shownSnackbar(activity) == null);
        UnityPlayer.clearSentMessages();
        tap(cardOf(drawer, "Jump").findViewById(R.id.pose_button));
        assertEquals("AddHvrActor", UnityPlayer.getSentMessages().get(2).method);
        assertTrue(UnityPlayer.getSentMessages().get(2).argument.startsWith(
                Paths.getInternalStorage() + "/assets/scenes/pose-bo-jump-actor.hvr|"));
        assertEquals(JUMP, HvrHologramInterface.getInstance().getPoseId());
        assertEquals(Arrays.asList("Jump", "Wave", "More"), shownTexts(drawer, R.id.pose_name));

        // "More" opens the store on its featured poses (the Downloaded tab was left selected).
        tap(cardOf(drawer, "More").findViewById(R.id.pose_button));
        assertEquals(2, activity.getDrawerDragController().getState());
        assertTrue(store.isShown());
        assertEquals(Arrays.asList("Jump", "Wave"), shownTexts(selectedTabPage(activity), R.id.pose_name));
        TabLayout tabs = activity.findViewById(R.id.store_browse_filters_tablayout);
        assertEquals("Featured", tabs.getTabAt(tabs.getSelectedTabPosition()).getText().toString());
    }
}
