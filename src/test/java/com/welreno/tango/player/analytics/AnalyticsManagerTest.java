package com.welreno.tango.player.analytics;

import com.google.gson.JsonObject;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.unity3d.player.UnityPlayer;
import com.welreno.holo.context.Preferences;
import com.welreno.holo.data.model.Pose;
import com.welreno.holo.ui.store.adapters.PoseBrowseAdapter;
import com.welreno.tango.player.MainActivity;
import com.welreno.tango.player.ar.CaptureManager;
import com.welreno.tango.player.ar.fragments.CaptureFragment;
import com.welreno.tango.player.model.browse.managers.PoseManager;
import com.welreno.tango.player.unity.HvrHologramInterface;
import com.welreno.test.HoloTestCase;

import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;
import server.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AnalyticsManagerTest extends HoloTestCase {

    private static final String JUMP = "36ffc7ce-0445-5558-bd7b-c7bdf3cbf6d7";

    /**
     * The watchers AnalyticsManager starts with the app report a placement from the store and a video
     * capture to Mixpanel, and HoloBeta tells the server of the drop and the video.
     */
    @Test
    public void placementAndCaptureAreReported() throws Exception {
        // The first placement's rotation hint loops its animation for as long as it shows, which keeps
        // Robolectric's frame clock running; it is not part of this job.
        Preferences.getInstance().setHasShownHint(Preferences.HINT_ROTATION, true);
        MainActivity activity = launchToArScreen().get();
        // Unity made its hologram and capture objects when the scene loaded.
        new HvrHologramInterface("HvrHologram");
        CaptureManager.initialise("CaptureManager");
        PoseManager.updatePoses();
        waitUntil("Jump in Realm", () -> pose(JUMP) != null);
        Pose jump = pose(JUMP);
        String name = jump.getAnalyticsName();

        // The store card's place button.
        assertTrue(jump.setAsCurrentHologram(true));
        PoseBrowseAdapter.POSE_PLACED_BROWSE.invoke(JUMP);

        // The capture button (video mode first): two seconds recorded, then stopped. Frames run only as
        // the clock is moved, so the recording's progress bar advances by those two seconds.
        ShadowChoreographer.setPaused(true);
        CaptureFragment capture = (CaptureFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(CaptureFragment.TAG);
        capture.cameraButtonClicked();
        assertEquals("VideoCaptureStart", last(UnityPlayer.getSentMessages(), "CaptureManager"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        capture.cameraButtonClicked();
        assertEquals("VideoCaptureStop", last(UnityPlayer.getSentMessages(), "CaptureManager"));

        // What the SDK sends reaches the stand-in server's /track when it flushes.
        MixpanelAPI mixpanel = MixpanelAPI.getInstance(app(), "YOUR_MIXPANEL_TOKEN");
        mixpanel.flush();
        List<String> events = new ArrayList<>();
        waitUntil("the events at /track", () -> {
            events.clear();
            for (JsonObject event : server.getMixpanelEvents()) {
                JsonObject properties = event.getAsJsonObject("properties");
                String eventName = event.get("event").getAsString();
                if (mixpanel.getDistinctId().equals(properties.get("distinct_id").getAsString())
                        && !eventName.equals("Screen") && !eventName.startsWith("$")) {
                    events.add(eventName + "|" + string(properties, "action") + "|" + string(properties, "label"));
                }
            }
            return events.size() >= 4;
        });
        assertEquals(events.toString(), 4, events.size());
        assertTrue(events.toString(), events.contains("Placement|Count|" + name));
        assertTrue(events.toString(), events.contains("Placement|Browse (Filter)|" + name));
        assertTrue(events.toString(), events.contains("Capture|Video|" + name));
        assertTrue(events.toString(), events.contains("Capture Timing||" + name));

        // The start-up people property, sent once the profile is identified (the guest user, set at start).
        waitUntil("the notifications property at /engage", () -> {
            for (JsonObject update : server.getMixpanelPeopleUpdates()) {
                if (mixpanel.getDistinctId().equals(update.get("$distinct_id").getAsString()) && update.has("$set")
                        && update.getAsJsonObject("$set").has("notifications")) {
                    return "allowed".equals(update.getAsJsonObject("$set").get("notifications").getAsString());
                }
            }
            return false;
        });
        waitUntil("drop and video at the server", () -> tracked("drop") && tracked("video"));
    }

    private static String string(JsonObject properties, String name) {
        return properties.has(name) ? properties.get(name).getAsString() : "";
    }

    private static boolean tracked(String action) {
        for (ApiServer.TrackEvent event : server.getTrackEvents()) {
            if (action.equals(event.action) && JUMP.equals(event.poseId)) {
                return true;
            }
        }
        return false;
    }

    private static Pose pose(String id) {
        return Realm.getDefaultInstance().where(Pose.class).equalTo("id", id).findFirst();
    }

    private static String last(List<UnityPlayer.Message> messages, String object) {
        String method = null;
        for (UnityPlayer.Message message : messages) {
            if (object.equals(message.gameObject)) {
                method = message.method;
            }
        }
        return method;
    }
}
