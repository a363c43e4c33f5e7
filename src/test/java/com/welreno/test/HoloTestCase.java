package com.welreno.test;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import com.facebook.share.widget.ShareDialog;
import android.support.v4.content.LocalBroadcastManager;
import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.vision.face.FaceDetector;
import com.liulishuo.filedownloader.FileDownloader;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.unity3d.player.UnityPlayer;
import com.welreno.holo.context.Preferences;
import com.welreno.holo.data.model.Pose;
import com.welreno.holo.ui.store.adapters.PoseBrowseAdapter;
import com.welreno.tango.player.MainActivity;
import com.welreno.tango.player.unity.HologramManager;
import com.welreno.tango.player.unity.HvrHologramInterface;
import com.welreno.tango.player.model.browse.managers.PoseDownloadManager;
import com.welreno.tango.player.model.browse.managers.PoseManager;
import com.welreno.tango.player.model.browse.managers.PostEffectManager;
import com.welreno.tango.player.model.browse.utilities.PoseUtilities;
import com.welreno.tango.player.share.NativeShareBroadcastReceiver;
import com.welreno.tango.player.unity.TextHologramInterface;
import com.welreno.tango.player.unity.SceneLoader;
import com.welreno.tango.player.utilities.HoloHttpRequest;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import io.realm.Realm;
import server.ApiServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the Robolectric tests: the stand-in API server runs on the sample data and the app's
 * hosts point at it (holo.api.url) before Robolectric creates HoloApplication for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HoloTestCase {
    protected static ApiServer server;

    @Rule
    public final BackgroundTasks background = new BackgroundTasks();

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) {
            server = ApiServer.start(new File("stubs/server/data"));
        }
        System.setProperty("holo.api.url", server.getBaseUrl());
    }

    /** The app keeps some state in statics; each test starts from a fresh application. */
    @After
    public void resetStatics() throws Exception {
        setStatic(Preferences.class, "preferences", null);
        UnityPlayer.clearSentMessages();
        HoloHttpRequest.invalidateToken();
        setStatic(SceneLoader.class, "activeScene", null);
        setStatic(SceneLoader.class, "onSceneLoad", null);
        setStatic(HvrHologramInterface.class, "sInstance", null);
        HologramManager.HOLOGRAM_STATE_UPDATED.clear();
        setStatic(TextHologramInterface.class, "sInstance", null);
        setStatic(HologramManager.class, "sCurrentHologram", null);
        setStatic(HologramManager.class, "sLastHologram", null);
        setStatic(PostEffectManager.class, "activePostEffect", null);
        setStatic(PostEffectManager.class, "inactivePostEffect", null);
        getStatic(FileProvider.class, "sCache", Map.class).clear();
        ShareDialog.clearShown();
        NativeShareBroadcastReceiver.NATIVE_SHARED_PHOTO.clear();
        NativeShareBroadcastReceiver.NATIVE_SHARED_VIDEO.clear();
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        getStatic(MixpanelAPI.class, "sInstanceMap", Map.class).clear();
        FaceDetector.setFacesToFind();
        InstanceID.clearTokenRequests();
        FileDownloader.getImpl().unBindService();
        PoseDownloadManager.POSE_DOWNLOAD_FINISHED.clear();
        // The store screens of earlier tests' activities (never destroyed) would still sync on each pose update.
        PoseManager.POSES_UPDATED.clear();
        PoseManager.POSES_NOT_UPDATED.clear();
        getStatic(PoseDownloadManager.class, "sTransferDelegates", Map.class).clear();
        getStatic(PoseDownloadManager.class, "sTransferMasters", Map.class).clear();
        setStatic(PoseUtilities.class, "sDeletingPoseId", null);
        setStatic(PoseUtilities.class, "sUndoSnackbarDeleteAction", null);
        getStatic(Pose.class, "posesInDeleteProcess", Set.class).clear();
        // The main thread outlives the test: its animation clock would never run behind the last test's time.
        getStatic(AnimationUtils.class, "sAnimationState", ThreadLocal.class).remove();
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs what is due on the main looper, and the app's AsyncTasks, until neither has anything left to do. */
    protected static void idle() {
        BackgroundTasks.settleAll();
    }

    /**
     * Idles the main looper until the condition holds, for work that ends on other threads (HTTP
     * requests, downloads) and posts its result back.
     */
    protected static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.call()) {
                return;
            }
            BackgroundTasks.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** Grants the permissions the critical-permission step asks for. */
    protected static void grantCriticalPermissions() {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    /** Gives the device the gyroscope that MainActivity's sensor check asks for. */
    protected static void addGyroscope() {
        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
    }

    /** Starts MainActivity as the launcher does. */
    protected static ActivityController<MainActivity> launchMain() {
        return launchMain(null);
    }

    /** Starts MainActivity with an intent (a link), or as the launcher does for null. */
    protected static ActivityController<MainActivity> launchMain(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller;
    }

    /**
     * Onboarding already done (birthday, permissions, OBB), MainActivity started, then answered
     * as Unity would: a scene becomes active and the camera reports loaded.
     */
    protected static ActivityController<MainActivity> launchToArScreen() {
        return launchToArScreen(null);
    }

    /** As launchToArScreen(), MainActivity started with an intent (a link). */
    protected static ActivityController<MainActivity> launchToArScreen(Intent intent) {
        Preferences.getInstance().setBirthdayRequested(946684800000L);
        grantCriticalPermissions();
        Preferences.getInstance().setLastUnpackedObb("none");
        addGyroscope();
        ActivityController<MainActivity> controller = launchMain(intent);
        SceneLoader.updateActiveScene("Main");
        controller.get().onCameraLoaded();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        return controller;
    }

    /** A finger's tap on the view (down, then up at the same point), for views driven by touch listeners. */
    protected static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        idle();
    }

    /**
     * Lays out shared storage as on a device, the public Pictures folder inside the external storage
     * directory (Robolectric puts them side by side), so FileProvider's external-path covers the gallery.
     */
    protected static void useDeviceStorageLayout() {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        ShadowEnvironment.setExternalStorageDirectory(pictures.getParentFile().toPath());
    }

    protected static <T> T getStatic(Class<?> type, String name, Class<T> as) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return as.cast(field.get(null));
    }

    /**
     * The sample pose with this name, once the catalogue sync has stored it, placed as the store does
     * with a downloaded pose (PoseCardPresenterImpl.onDownloadStartStop); Unity's hologram object must
     * exist (HvrHologramInterface). The rotation hint counts as seen: its animation restarts without
     * end, and Robolectric's vsync moves the clock on each frame, so the looper would never idle.
     */
    protected static Pose placeSamplePose(String name) throws Exception {
        Preferences.getInstance().setHasShownHint(Preferences.HINT_ROTATION, true);
        waitUntil("pose " + name + " synced", () -> samplePose(name) != null);
        Pose pose = samplePose(name);
        pose.setAsCurrentHologram(true);
        PoseBrowseAdapter.POSE_PLACED_BROWSE.invoke(pose.getId());
        idle();
        return pose;
    }

    protected static Pose samplePose(String name) {
        Realm realm = Realm.getDefaultInstance();
        Pose pose = realm.where(Pose.class).equalTo("name", name).findFirst();
        realm.close();
        return pose;
    }

    /** The shown view with this id, else null. */
    protected static View shown(View root, int id) {
        return shown(root, view -> view.getId() == id);
    }

    /** The first shown view under root (root included) that matches, else null. */
    protected static View shown(View root, Predicate<View> match) {
        if (root.isShown() && match.test(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = shown(((ViewGroup) root).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** What the app told Unity since the last clear, as "object.method(argument)". */
    protected static List<String> sentToUnity() {
        List<String> sent = new ArrayList<>();
        for (UnityPlayer.Message message : UnityPlayer.getSentMessages()) {
            sent.add(message.gameObject + "." + message.method + "(" + message.argument + ")");
        }
        return sent;
    }
}
