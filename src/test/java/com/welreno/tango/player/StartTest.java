package com.welreno.tango.player;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;
import com.welreno.holo.android.R;
import com.welreno.holo.context.Preferences;
import com.welreno.holo.data.model.Pose;
import com.welreno.holo.ui.store.HoloStoreFragment;
import com.welreno.tango.player.ar.fragments.CaptureFragment;
import com.welreno.tango.player.ar.fragments.SecondaryControlsFragment;
import com.welreno.tango.player.fragments.CriticalPermissionFragment;
import com.welreno.tango.player.fragments.PrepareHoloFragment;
import com.welreno.tango.player.fragments.WelcomeFragment;
import com.welreno.tango.player.notifications.gcm.GcmRegistrationService;
import com.welreno.tango.player.unity.HologramManager;
import com.welreno.tango.player.unity.SceneLoader;
import com.welreno.test.HoloTestCase;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import io.realm.Realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start as the program runs it: HoloApplication, then MainActivity's onboarding steps and the camera. */
public class StartTest extends HoloTestCase {

    @Test
    public void welcomeRefusesUnderThirteenAndSavesAndPostsAnOlderBirthday() throws Exception {
        addGyroscope();
        MainActivity activity = launchMain().get();
        assertTrue(overlay(activity) instanceof WelcomeFragment);
        activity.findViewById(R.id.start_button).performClick();
        DatePicker picker = activity.findViewById(R.id.date_picker);

        Calendar young = Calendar.getInstance();
        young.add(Calendar.YEAR, -13);
        young.add(Calendar.DATE, 1);
        picker.updateDate(young.get(Calendar.YEAR), young.get(Calendar.MONTH), young.get(Calendar.DATE));
        activity.findViewById(R.id.next_button).performClick();
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(refusal.isShowing());
        assertEquals(activity.getString(R.string.birthday_under_required_age_message), shadowOf(refusal).getMessage().toString());
        assertFalse(Preferences.getInstance().isBirthdayRequested());
        refusal.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(overlay(activity) instanceof WelcomeFragment);

        Calendar old = Calendar.getInstance();
        old.add(Calendar.YEAR, -13);
        old.add(Calendar.DATE, -1);
        picker.updateDate(old.get(Calendar.YEAR), old.get(Calendar.MONTH), old.get(Calendar.DATE));
        activity.findViewById(R.id.next_button).performClick();
        idle();
        assertTrue(Preferences.getInstance().isBirthdayRequested());
        assertTrue(overlay(activity) instanceof CriticalPermissionFragment);
        String dob = String.format("%04d-%02d-%02d", old.get(Calendar.YEAR), old.get(Calendar.MONTH) + 1, old.get(Calendar.DATE));
        String identity = Preferences.getInstance().getIdentity();
        waitUntil("the profile's dob", () -> server.getUsers().stream()
                .anyMatch(u -> identity.equals(u.identity) && dob.equals(u.dob)));
    }

    @Test
    public void grantingThePermissionsTheStepAsksForAdvances() {
        Preferences.getInstance().setBirthdayRequested(946684800000L);
        addGyroscope();
        MainActivity activity = launchMain().get();
        assertTrue(overlay(activity) instanceof CriticalPermissionFragment);

        activity.findViewById(R.id.main_button).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA,
                android.Manifest.permission.RECORD_AUDIO), Arrays.asList(request.requestedPermissions));
        grantCriticalPermissions();
        int[] granted = new int[3];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        idle();
        assertTrue(overlay(activity) instanceof PrepareHoloFragment);
    }

    @Test
    public void denyingSwitchesTheButtonToSettingsAndGrantingThereAdvancesOnReturn() {
        Preferences.getInstance().setBirthdayRequested(946684800000L);
        addGyroscope();
        ActivityController<MainActivity> controller = launchMain();
        MainActivity activity = controller.get();
        TextView button = activity.findViewById(R.id.main_button);
        button.performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] denied = new int[3];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(activity.getString(R.string.settings_label), button.getText().toString());
        assertTrue(overlay(activity) instanceof CriticalPermissionFragment);

        button.performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());

        grantCriticalPermissions();
        controller.pause().resume();
        idle();
        assertTrue(overlay(activity) instanceof PrepareHoloFragment);
    }

    @Test
    public void theNewestObbIsUnpackedIntoInternalStorageThenTheCameraStepFollows() throws Exception {
        Preferences.getInstance().setBirthdayRequested(946684800000L);
        grantCriticalPermissions();
        addGyroscope();
        File obbDir = Environment.getExternalStoragePublicDirectory("Android/obb/com.welreno.holo.android/");
        obbDir.mkdirs();
        File older = obb(new File(obbDir, "main.1.com.welreno.holo.android.obb"), "assets/old.txt", "old", 1000);
        File current = obb(new File(obbDir, "main.2.com.welreno.holo.android.obb"), "assets/scenes/bundled-actor.hvr", "actor", 2000);
        obb(new File(obbDir, "main.20170408.com.welreno.holo.android.obb"), "assets/ignored.txt", "ignored", 3000);
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> {
            r.copyToRealmOrUpdate(pose("pose-bundled", "bundled-actor.hvr", 5));
            r.copyToRealmOrUpdate(pose("pose-online", "online-actor.hvr", 5));
        });

        MainActivity activity = launchMain().get();
        waitUntil("the camera step", () -> current.getAbsolutePath().equals(Preferences.getInstance().getLastUnpackedObb())
                && overlay(activity).getView().findViewById(R.id.message_view).getVisibility() == View.GONE);

        File internal = new File(Paths.getInternalStorage());
        assertEquals(app().getFilesDir().getAbsolutePath(), internal.getAbsolutePath());
        assertEquals("actor", new String(Files.readAllBytes(new File(internal, "assets/scenes/bundled-actor.hvr").toPath()), StandardCharsets.UTF_8));
        assertFalse(new File(internal, "assets/old.txt").exists() || new File(internal, "assets/ignored.txt").exists());
        assertTrue(older.exists());
        Pose bundled = realm.where(Pose.class).equalTo("id", "pose-bundled").findFirst();
        Pose online = realm.where(Pose.class).equalTo("id", "pose-online").findFirst();
        assertFalse(bundled.isDownloadedSprite() || bundled.isDownloadedThumbnail() || bundled.isDownloadedSpritePreview());
        assertFalse(online.isDownloadedSprite() || online.isDownloadedThumbnail() || online.isDownloadedSpritePreview());
        assertEquals(1L, bundled.getLastUseTimestamp());
        assertEquals(500L, online.getLastUseTimestamp());
        realm.close();
    }

    @Test
    public void theCameraWaitsForUnityThenTheArScreenShowsTheDrawerControlsAndStore() throws Exception {
        Preferences.getInstance().setBirthdayRequested(946684800000L);
        grantCriticalPermissions();
        Preferences.getInstance().setLastUnpackedObb("none");
        addGyroscope();
        MainActivity activity = launchMain().get();
        assertTrue(overlay(activity) instanceof PrepareHoloFragment);
        assertEquals(View.GONE, activity.findViewById(R.id.progress_view).getVisibility());
        assertEquals(new ArrayList<>(), messages());

        SceneLoader.updateActiveScene("Main");
        assertEquals(Arrays.asList("SceneLoader.LoadRenderer(\"\")"), messages());

        activity.onCameraLoaded();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        waitUntil("the hibernation message", () -> messages().size() == 3);
        assertEquals(Arrays.asList("SceneLoader.LoadRenderer(\"\")", "ARCamera.DisableColorTransfer(\"\")",
                "HibernationManager.StopHibernation(\"\")"), messages());
        assertNull(overlay(activity));
        assertTrue(fragmentIn(activity, R.id.main_capture_fragment) instanceof CaptureFragment);
        assertTrue(fragmentIn(activity, R.id.hologram_controls_fragment) instanceof SecondaryControlsFragment);
        assertTrue(fragmentIn(activity, R.id.drawer_fullscreen_group) instanceof HoloStoreFragment);
        for (int id : new int[]{R.id.drawer_recent_list, R.id.drawer_drag_handle, R.id.secondary_controls_open_gallery}) {
            View view = activity.findViewById(id);
            assertTrue(view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
        }
        assertEquals(activity.getString(R.string.drawer_recent_pose_more), ((TextView) activity.findViewById(R.id.pose_name)).getText().toString());
    }

    @Test
    public void withoutGyroscopeOrMagnetometerOnlyAnExitIsOffered() {
        MainActivity activity = launchMain().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.dialog_msg_no_sensor_available), shadowOf(dialog).getMessage().toString());
        assertNull(fragmentIn(activity, R.id.drawer_fullscreen_group));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theApplicationStartsGcmRegistrationAndBroadcastsHologramChanges() {
        assertEquals(GcmRegistrationService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        List<String> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        }, new IntentFilter("ACTION_HOLO_CHANGED"));
        HologramManager.setCurrentHologram(null, true);
        idle();
        assertEquals(Arrays.asList("ACTION_HOLO_CHANGED"), received);
    }

    private static Fragment overlay(MainActivity activity) {
        return fragmentIn(activity, R.id.main_overlayFragmentFrame);
    }

    private static Fragment fragmentIn(MainActivity activity, int id) {
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentById(id);
    }

    private static List<String> messages() {
        List<String> messages = new ArrayList<>();
        for (UnityPlayer.Message message : UnityPlayer.getSentMessages()) {
            messages.add(message.toString());
        }
        return messages;
    }

    private static File obb(File file, String entry, String content, long modified) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(content.getBytes(StandardCharsets.UTF_8));
        }
        file.setLastModified(modified * 1000);
        return file;
    }

    /** A public pose as the API sends it, with one scene file, its previews marked as cached, last used at 500. */
    private static Pose pose(String id, String file, int size) {
        Pose pose = new Gson().fromJson("{\"id\":\"" + id + "\",\"name\":\"" + id + "\",\"visibility\":\"public\",\"character_id\":\"c-" + id + "\",\"character\":{\"id\":\"c-" + id + "\",\"name\":\"Bo\"},\"display\":{},\"scene_wrapper\":{\"scene\":{\"sceneObjects\":[{\"components\":"
                + "[{\"type\":\"hvr\",\"hvrFile\":{\"name\":\"" + file + "\",\"size\":" + size + "}}]}]}}}", Pose.class);
        pose.setDownloadedSprite(true);
        pose.setDownloadedThumbnail(true);
        pose.setDownloadedSpritePreview(true);
        pose.setLastUseTimestamp(500);
        return pose;
    }
}
