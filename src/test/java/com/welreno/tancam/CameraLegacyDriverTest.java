package com.welreno.tancam;

import android.app.Activity;
import android.hardware.Camera;

import com.unity3d.player.UnityPlayer;
import com.welreno.test.HoloTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

public class CameraLegacyDriverTest extends HoloTestCase {

    /**
     * The legacy driver, as TanCam drives it (TanCam itself can't load here: its native library is
     * missing): the back camera previews into the renderer's camera texture at the supported size
     * nearest the one asked for, Unity is told when the camera is on and off.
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

        TanCamRenderer renderer = new TanCamRenderer();
        AbstractCameraDriver driver = new CameraLegacyDriver(activity, renderer.getCameraTexture());
        int[] preview = new int[1];
        // Unity's texture callback: TanCam.createPreviewTexture at the chosen size.
        driver.open(600, 420, () -> {
            preview[0] = renderer.createPreviewTexture(driver.getPreviewWidth(), driver.getPreviewHeight());
            renderer.setRenderTexture(preview[0], driver.getPreviewWidth(), driver.getPreviewHeight());
        }, renderer, false);

        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertNotEquals(0, preview[0]);
        Camera.Size nearest = AbstractCameraDriver.closestResolution(
                ((CameraLegacyDriver) driver).getParams().getSupportedPreviewSizes(), 600, 420);
        assertEquals(nearest.width, driver.getPreviewWidth());
        assertEquals(nearest.height, driver.getPreviewHeight());
        assertEquals(Math.toRadians(60), driver.getHorizontalFOV(), 1e-6);
        assertEquals(Math.toRadians(45), driver.getVerticalFOV(), 1e-6);
        driver.fetchPreviewTexture();
        renderer.update();

        driver.close();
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
}
