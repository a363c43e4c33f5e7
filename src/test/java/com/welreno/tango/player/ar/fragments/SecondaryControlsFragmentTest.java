package com.welreno.tango.player.ar.fragments;

import android.view.View;
import android.widget.EditText;

import com.welreno.holo.android.R;
import com.welreno.tango.player.MainActivity;
import com.welreno.tango.player.unity.HvrHologramInterface;
import com.welreno.tango.player.unity.TextHologramInterface;
import com.welreno.test.HoloTestCase;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SecondaryControlsFragmentTest extends HoloTestCase {

    @Test
    public void hologramButtonsSendUnityTheirMessages() throws Exception {
        MainActivity activity = launchToArScreen().get();
        // Unity's scene holds a hologram object and a text object, and names them to the app.
        new HvrHologramInterface("HvrHologram");
        new TextHologramInterface("TextHologram");
        placeSamplePose("Wave");
        View controls = activity.findViewById(R.id.hologram_controls_group);
        assertEquals(View.VISIBLE, controls.getVisibility());

        assertSends(activity, R.id.hologram_mute_button, "HvrHologram.SetMuted(true)");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.hologram_unmute_button).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.hologram_mute_button).getVisibility());
        assertSends(activity, R.id.hologram_unmute_button, "HvrHologram.SetMuted(false)");
        assertSends(activity, R.id.hologram_pause_button, "HvrHologram.SetPlaying(false)");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.hologram_play_button).getVisibility());
        assertSends(activity, R.id.hologram_play_button, "HvrHologram.SetPlaying(true)");
        assertSends(activity, R.id.hologram_recenter_button, "HvrHologram.EnterPlacementMode()");

        // Text: the set button selects the text object and places it, typing sends each text.
        UnityPlayer.clearSentMessages();
        activity.findViewById(R.id.hologram_text_set_button).performClick();
        idle();
        assertTrue(sentToUnity().toString(), sentToUnity().containsAll(Arrays.asList(
                "HvrHologram.DeselectHologram()", "TextHologram.SetSelected()", "TextHologram.EnterPlacementMode()")));
        UnityPlayer.clearSentMessages();
        ((EditText) activity.findViewById(R.id.hologram_text_edit_text)).setText("Hi");
        assertEquals(Arrays.asList("TextHologram.SetText(Hi)"), sentToUnity());
        assertSends(activity, R.id.hologram_text_clear_button,
                "TextHologram.ClearHologram()", "TextHologram.DeselectHologram()",
                "CaptureManager.LoadWatermarkConfig()");

        HvrHologramInterface.getInstance().setSelected();
        idle();
        assertSends(activity, R.id.hologram_delete_button,
                "HvrHologram.ClearHologram()", "HvrHologram.DeselectHologram()",
                "CaptureManager.LoadWatermarkConfig()");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.GONE, controls.getVisibility());
    }

    private static void assertSends(MainActivity activity, int button, String... messages) {
        UnityPlayer.clearSentMessages();
        activity.findViewById(button).performClick();
        idle();
        assertEquals(Arrays.asList(messages), sentToUnity());
    }
}
