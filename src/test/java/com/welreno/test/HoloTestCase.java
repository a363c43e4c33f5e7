package com.welreno.test;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.liulishuo.filedownloader.FileDownloader;
import com.unity3d.player.UnityPlayer;
import com.welreno.holo.context.Preferences;
import com.welreno.tango.player.MainActivity;
import com.welreno.tango.player.model.browse.managers.PoseDownloadManager;
import com.welreno.tango.player.unity.HologramManager;
import com.welreno.tango.player.unity.HvrHologramInterface;
import com.welreno.tango.player.unity.SceneLoader;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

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

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) {
            server = ApiServer.start(new File("stubs/server/data"));
            System.setProperty("holo.api.url", server.getBaseUrl());
        }
    }

    /** The app keeps some state in statics; each test starts from a fresh application. */
    @After
    public void resetStatics() throws Exception {
        setStatic(Preferences.class, "preferences", null);
        UnityPlayer.clearSentMessages();
        FileDownloader.getImpl().unBindService();
        setStatic(HvrHologramInterface.class, "sInstance", null);
        setStatic(HologramManager.class, "sCurrentHologram", null);
        setStatic(HologramManager.class, "sLastHologram", null);
        PoseDownloadManager.POSE_DOWNLOAD_FINISHED.clear();
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs what is due on the main looper. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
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
            Thread.sleep(20);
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
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    /**
     * Onboarding already done (birthday, permissions, OBB), MainActivity started, then answered
     * as Unity would: a scene becomes active and the camera reports loaded.
     */
    protected static ActivityController<MainActivity> launchToArScreen() {
        Preferences.getInstance().setBirthdayRequested(946684800000L);
        grantCriticalPermissions();
        Preferences.getInstance().setLastUnpackedObb("none");
        addGyroscope();
        ActivityController<MainActivity> controller = launchMain();
        SceneLoader.updateActiveScene("Main");
        controller.get().onCameraLoaded();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        return controller;
    }
}
