package com.welreno.tango.player.utilities;

import android.os.Looper;
import android.support.v4.app.Fragment;

import com.welreno.holo.android.R;
import com.welreno.holo.context.Preferences;
import com.welreno.holo.data.model.Pose;
import com.welreno.holo.ui.store.adapters.PoseBrowseAdapter;
import com.welreno.tango.player.MainActivity;
import com.welreno.tango.player.fragments.RotationHintFragment;
import com.welreno.tango.player.model.browse.managers.PoseManager;
import com.welreno.tango.player.model.browse.utilities.PoseUtilities;
import com.welreno.tango.player.unity.HologramInterface;
import com.welreno.tango.player.unity.HvrHologramInterface;
import com.welreno.test.HoloTestCase;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import io.realm.Realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShowRotationHintBroadcastReceiverTest extends HoloTestCase {

    private static final String JUMP = "36ffc7ce-0445-5558-bd7b-c7bdf3cbf6d7";

    /**
     * The rotation hint shows while a hologram is placed, goes when it is cleared, shows once however the
     * pose is placed, and once the user has rotated a hologram it is gone for good.
     */
    @Test
    public void hintShowsUntilTheUserRotates() throws Exception {
        ActivityController<MainActivity> controller = launchToArScreen();
        MainActivity activity = controller.get();
        // The hint's animation loops for as long as it shows, so frames are made to run only as the clock
        // is moved (settle), or Robolectric's idle() would keep drawing them.
        ShadowChoreographer.setPaused(true);
        HvrHologramInterface hologram = new HvrHologramInterface("HvrHologram");
        PoseManager.updatePoses();
        waitUntil("Jump in Realm", () -> pose() != null);

        placeFromStore();
        assertEquals(1, hints(activity));
        assertEquals(R.id.main_underlayFragmentFrame,
                activity.getSupportFragmentManager().findFragmentByTag(RotationHintFragment.getTAG()).getId());

        hologram.clearHologram();
        settle();
        assertEquals(0, hints(activity));

        // The "ready" snackbar of a finished download places the pose (selected, then placement mode).
        PoseUtilities.showDownloadedSnackbar(pose(), activity.findViewById(android.R.id.content));
        settle();
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        settle();
        assertEquals(1, hints(activity));

        // Unity reports the user's gesture: rotating, then done.
        hologram.onControlStateChanged(activity, HologramInterface.TRANSFORM_ROTATE);
        hologram.onControlStateChanged(activity, HologramInterface.TRANSFORM_NONE);
        settle();
        assertEquals(0, hints(activity));
        assertTrue(Preferences.getInstance().hasShownHint(Preferences.HINT_ROTATION));

        hologram.clearHologram();
        placeFromStore();
        assertEquals(0, hints(activity));
        controller.pause().resume();
        hologram.clearHologram();
        placeFromStore();
        assertEquals(0, hints(activity));
    }

    /** The store card's place button, as the user taps it. */
    private void placeFromStore() {
        assertTrue(pose().setAsCurrentHologram(true));
        PoseBrowseAdapter.POSE_PLACED_BROWSE.invoke(JUMP);
        settle();
    }

    /**
     * Runs half a second of frames, one at a time: the broadcast, then the fragment transaction it commits,
     * each wait for the next frame while the views have a traversal pending, and a removed hint fades out.
     */
    private static void settle() {
        for (int frame = 0; frame < 30; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
        }
    }

    private static Pose pose() {
        return Realm.getDefaultInstance().where(Pose.class).equalTo("id", JUMP).findFirst();
    }

    /** Hint fragments added and shown. */
    private static int hints(MainActivity activity) {
        int shown = 0;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof RotationHintFragment && fragment.isAdded() && fragment.isVisible()) {
                shown++;
            }
        }
        return shown;
    }
}
