package com.welreno.tancam;

import android.app.Activity;
import android.hardware.Camera;

import com.unity3d.player.UnityPlayer;
import com.welreno.test.HoloTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class TanCamTest extends HoloTestCase {

    /**
     * TanCam as Unity drives it, on a device without full Camera2 support (Robolectric's camera
     * service lists no Camera2 camera), so on the legacy driver: the back camera previews into the
     * renderer's camera texture at the supported size nearest the one asked for, the host's
     * callbacks run in turn, Unity is told when the camera is on and off.
     */
    @Test
    public void backCameraPreviewsIntoTheRenderer() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, front);
        ShadowCamera.addCameraInfo(1, back);
        // The back camera's HAL reports its view angles (Robolectric's default parameters have none).
        Camera hal = Camera.open(1);
        Camera.Parameters reported = hal.getParameters();
        reported.set("horizontal-view-angle", "60");
        reported.set("vertical-view-angle", "45");
        hal.setParameters(reported);
        hal.release();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        TanCam[] tanCam = new TanCam[1];
        int[] preview = new int[1];
        List<String> called = new ArrayList<>();
        // Each host callback records its name and how many messages Unity had been sent by then.
        Function<String, Runnable> host =
                name -> () -> called.add(name + " " + UnityPlayer.getSentMessages().size());
        // Unity's texture callback: TanCam.createPreviewTexture at the chosen size.
        TanCam.preSetup(activity, 600, 420, () -> {
            host.apply("texture").run();
            preview[0] = tanCam[0].createPreviewTexture(tanCam[0].getPreviewWidth(), tanCam[0].getPreviewHeight());
        }, host.apply("started"), host.apply("updated"), host.apply("closed"));
        tanCam[0] = new TanCam();
        assertTrue(tanCam[0].cameraDriver instanceof CameraLegacyDriver);
        tanCam[0].openWithPresetupParameters();

        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertNotEquals(0, preview[0]);
        Camera.Size nearest = AbstractCameraDriver.closestResolution(
                ((CameraLegacyDriver) tanCam[0].cameraDriver).getParams().getSupportedPreviewSizes(), 600, 420);
        assertEquals(nearest.width, tanCam[0].getPreviewWidth());
        assertEquals(nearest.height, tanCam[0].getPreviewHeight());
        assertEquals(Math.toRadians(60), tanCam[0].getHorizontalFOV(), 1e-6);
        assertEquals(Math.toRadians(45), tanCam[0].getVerticalFOV(), 1e-6);
        tanCam[0].updatePreviewTexture();

        tanCam[0].close();
        assertEquals(Arrays.asList("texture 0", "started 1", "updated 1", "closed 1"), called);
        List<String> told = new ArrayList<>();
        for (UnityPlayer.Message message : UnityPlayer.getSentMessages()) {
            if (AbstractCameraDriver.UNITY_TANCAM_OBJECT.equals(message.gameObject)) {
                told.add(message.method);
            }
        }
        assertEquals(2, told.size());
        assertEquals("OnCameraActivated", told.get(0));
        assertEquals("OnCameraDeactivated", told.get(1));
    }

    /** The Camera2 driver's open finds no camera to open here; it leaves the open/close lock free. */
    @Test
    public void camera2OpenWithNoCameraLeavesTheLockFree() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Camera2Driver driver = new Camera2Driver(activity, 1);
        driver.open(600, 420, () -> { }, null, false);
        assertEquals(1, driver.mCameraOpenCloseLock.availablePermits());
        driver.close();
    }
}
