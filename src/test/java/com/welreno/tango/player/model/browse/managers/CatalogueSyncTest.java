package com.welreno.tango.player.model.browse.managers;

import android.app.Activity;

import com.welreno.holo.context.Preferences;
import com.welreno.holo.data.model.Filter;
import com.welreno.holo.data.model.HoloCollection;
import com.welreno.holo.data.model.Pose;
import com.welreno.holo.data.model.PosePointer;
import com.welreno.holo.data.model.PostEffect;
import com.welreno.holo.data.model.Promotion;
import com.welreno.holo.data.model.Tag;
import com.welreno.holo.data.model.TagPointer;
import com.welreno.tango.player.utilities.Action;
import com.welreno.tango.player.utilities.ApiHost;
import com.welreno.tango.player.utilities.LoginManager;
import com.welreno.tango.player.utilities.UIAction;
import com.welreno.test.HoloTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import io.realm.Realm;
import server.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The catalogue sync as a user change starts it (Preferences.setUser), against the stand-in server. */
public class CatalogueSyncTest extends HoloTestCase {
    private static final String WAVE = "34d2d054-bfda-54a4-a97f-f1c13b92ffc9";
    private static final String DANCE = "d7cd35c6-3ced-5902-9935-b174426c6602";
    private static final String JUMP = "36ffc7ce-0445-5558-bd7b-c7bdf3cbf6d7";
    private static final String SNEAK_PEEK = "6947b7de-e470-57ee-86e4-ce105bc88659";

    @Test
    public void guestSyncFillsTheStoreAndResyncAppliesTheServersChanges() throws Exception {
        // A server of its own: this test takes poses out of its catalogue.
        ApiServer own = ApiServer.start(new File("stubs/server/data"));
        System.setProperty(ApiHost.PROPERTY, own.getBaseUrl());
        final List<String> outcomes = new ArrayList<>();
        Action<Void> updated = v -> outcomes.add("updated");
        Action<Void> notUpdated = v -> outcomes.add("not updated");
        PoseManager.POSES_UPDATED.register(updated);
        PoseManager.POSES_NOT_UPDATED.register(notUpdated);
        Realm realm = Realm.getDefaultInstance();
        try {
            Preferences.getInstance().setUser(null);
            TagManager.updateTags(false);
            background.settle();

            // Every page of each list is stored (two items a page); the private pose is not served to a guest.
            assertEquals(set("Wave", "Dance", "Jump"), names(realm.where(Pose.class).findAll()));
            assertEquals(3, realm.where(Tag.class).count());
            assertEquals(5, realm.where(Filter.class).count());
            assertEquals(2, realm.where(Promotion.class).count());
            assertEquals(1, realm.where(HoloCollection.class).count());
            assertEquals(1, realm.where(PostEffect.class).count());
            Pose wave = pose(realm, WAVE);
            Pose dance = pose(realm, DANCE);
            List<String> waveTags = new ArrayList<>();
            for (TagPointer t : wave.getTags()) {
                waveTags.add(realm.where(Tag.class).equalTo("id", t.getId()).findFirst().getName());
            }
            assertEquals(Arrays.asList("Greetings", "Fun"), waveTags);
            assertEquals(Arrays.asList(0, 1, -1), Arrays.asList(pose(realm, JUMP).getFeaturedOrder(),
                    wave.getFeaturedOrder(), dance.getFeaturedOrder()));
            assertEquals(Arrays.asList(120L, 80L, 45L), Arrays.asList(wave.getPopularity(), dance.getPopularity(),
                    pose(realm, JUMP).getPopularity()));
            assertTrue(outcomes.contains("updated"));

            // Local state: Wave and its watermark downloaded, a featured order the server no longer lists.
            final PostEffect effect = realm.where(PostEffect.class).findFirst();
            File watermark = effect.getWatermarkAssets().get(0).getLocalFile();
            watermark.getParentFile().mkdirs();
            Files.copy(new File("stubs/server/data/files/watermarks/ava-logo.png").toPath(), watermark.toPath());
            realm.executeTransaction(r -> {
                wave.setDownloadedInternal(true);
                effect.getDownloadedPoses().add(new PosePointer(WAVE));
                dance.setFeaturedOrder(5);
            });
            assertTrue(effect.isDownloaded());
            own.removePose(WAVE, Pose.STATE_ARCHIVED);
            own.removePose(JUMP, Pose.STATE_DELETED);
            outcomes.clear();

            Preferences.getInstance().setUser(null);
            background.settle();

            // Nothing released after the newest stored pose; the archived pose stays because it is downloaded.
            assertEquals(Arrays.asList("not updated"), outcomes);
            assertEquals(set("Wave", "Dance"), names(realm.where(Pose.class).findAll()));
            assertEquals(-1, pose(realm, DANCE).getFeaturedOrder());
            PostEffect synced = realm.where(PostEffect.class).findFirst();
            assertEquals(1, synced.getDownloadedPoses().size());
            assertEquals(WAVE, synced.getDownloadedPoses().get(0).getId());
            assertEquals(1, synced.getDownloadedWatermarkAssets().size());
        } finally {
            realm.close();
            PoseManager.POSES_UPDATED.deregister(updated);
            PoseManager.POSES_NOT_UPDATED.deregister(notUpdated);
            System.setProperty(ApiHost.PROPERTY, server.getBaseUrl());
            own.stop();
        }
    }

    @Test
    public void privatePoseComesWithSignInAndGoesWithSignOut() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LoginManager login = new LoginManager();
        login.signIn("tester@example.com", "tester-pass-1", null);
        background.settle();
        Realm realm = Realm.getDefaultInstance();
        assertEquals(set("Wave", "Dance", "Jump", "Sneak Peek"), names(realm.where(Pose.class).findAll()));
        assertEquals("internal", pose(realm, SNEAK_PEEK).getVisibility());

        final List<Boolean> loggedOut = new ArrayList<>();
        login.logOut(new UIAction<Boolean>(activity) {
            @Override
            public void invokeOnUi(Boolean result) {
                loggedOut.add(result);
            }
        });
        background.settle();
        // As a guest again, the private list answers 403 and the private pose leaves the store.
        assertEquals(Arrays.asList(true), loggedOut);
        assertEquals(set("Wave", "Dance", "Jump"), names(realm.where(Pose.class).findAll()));
        realm.close();
    }

    private static Pose pose(Realm realm, String id) {
        return realm.where(Pose.class).equalTo("id", id).findFirst();
    }

    private static TreeSet<String> set(String... names) {
        return new TreeSet<>(Arrays.asList(names));
    }

    private static TreeSet<String> names(List<Pose> poses) {
        TreeSet<String> names = new TreeSet<>();
        for (Pose pose : poses) {
            names.add(pose.getName());
        }
        return names;
    }
}
