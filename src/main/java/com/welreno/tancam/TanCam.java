/*
 * Wraps a camera preview for a host with native code. The static preSetup stores the activity, a
 * suggested preview size and four callbacks, and it must run with a non-null activity before any
 * instance is built, because the constructor dereferences hostActivity. The constructor creates a
 * renderer and picks either a Camera2 or a legacy driver, each fed the renderer's camera texture.
 * openWithPresetupParameters opens the driver at the stored size. After that, each
 * updatePreviewTexture pulls a frame, updates the renderer and records the capture timestamp under
 * a lock for getLastCaptureTimestamp.
 */
package com.welreno.tancam;

import android.app.Activity;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.os.Build;
import android.util.Log;

public class TanCam {
    final public static String TAG = "TanCam";

    /**
     * These fields are static, so every instance shares them, and a later preSetup changes the
     * size and callbacks that the next open uses.
     */
    static Activity hostActivity;
    static Runnable createTextureCB;
    static Runnable previewStartedCB;
    static Runnable previewUpdatedCB;
    static Runnable previewCloseCB;

    static int suggestedPreviewWidth;
    static int suggestedPreviewHeight;

    AbstractCameraDriver cameraDriver;
    TanCamRenderer renderer;

    public TanCam() {
        Log.e(TAG, "TanCam ctor, hostActivity = " + hostActivity.toString() + " suggestedWidth: " + suggestedPreviewWidth + " suggestedHeight: " + suggestedPreviewHeight);

        renderer = new TanCamRenderer();
        renderer.setOrientation(0, 1);
        // This must follow the renderer's creation, since the chosen driver is built from
        // renderer.getCameraTexture().
        chooseCameraDriver();
        Log.d(TAG, "TanCam init");
    }

    public static boolean preSetup(Activity activity, int width, int height,
                            Runnable createTextureCB,
                            Runnable previewStartedCB,
                            Runnable previewUpdatedCB,
                            Runnable previewCloseCB) {
        hostActivity = activity;
        suggestedPreviewWidth = width;
        suggestedPreviewHeight = height;
        TanCam.createTextureCB = createTextureCB;
        TanCam.previewStartedCB = previewStartedCB;
        TanCam.previewUpdatedCB = previewUpdatedCB;
        TanCam.previewCloseCB = previewCloseCB;
        Log.e(TAG, "TanCam.preSetup called!");
        return true;
    }

    public void destroyPreviewTexture() { renderer.unsetRenderTexture();}

    /**
     * The new texture also becomes the renderer's render target; destroyPreviewTexture clears that
     * target.
     */
    public int createPreviewTexture(int previewWidth, int previewHeight) {
        int texID = renderer.createPreviewTexture(previewWidth, previewHeight);
        renderer.setRenderTexture(texID, previewWidth, previewHeight);
        Log.d(TAG, "createPreviewTexture: " + texID);
        return texID;
    }

    public int getPreviewWidth() {
        int ret = cameraDriver.getPreviewWidth();
        Log.e(TAG, "getPreviewWidth: " + ret);
        return ret;
    }
    public int getPreviewHeight() {
        int ret = cameraDriver.getPreviewHeight();
        Log.e(TAG, "getPreviewHeight: " + ret);
        return ret;
    }

    public void close() {
        // The close callback runs before the driver shuts down, while reopen fires the started
        // callback only after the driver is back.
        if (previewCloseCB != null) previewCloseCB.run();
        if (cameraDriver != null) cameraDriver.close();
    }

    public void reopen() {
        if (cameraDriver != null) cameraDriver.reopen();
        if (previewStartedCB != null) previewStartedCB.run();
    }

    public void openWithPresetupParameters() {
        Log.e(TAG, "openWithPresetupParameters: " + suggestedPreviewWidth + ", " + suggestedPreviewHeight);
        cameraDriver.open(suggestedPreviewWidth, suggestedPreviewHeight, createTextureCB, renderer, false);
        if (previewStartedCB != null) previewStartedCB.run();
    }

    /**
     * The mutex guards this value so getLastCaptureTimestamp, possibly called on another thread,
     * sees the timestamp stored by the latest updatePreviewTexture.
     */
    long lastCaptureTimestamp;
    Object lastCaptureTimestampMutex = new Object();

    public long updatePreviewTexture() {

        long captureTimestamp = cameraDriver.fetchPreviewTexture();
        renderer.update();

        if (previewUpdatedCB != null) previewUpdatedCB.run();

        synchronized (lastCaptureTimestampMutex) {
            lastCaptureTimestamp = captureTimestamp;
            return lastCaptureTimestamp;
        }
    }
    public long getLastCaptureTimestamp() {
        synchronized (lastCaptureTimestampMutex) {
            return lastCaptureTimestamp;
        }
    }

    public float getHorizontalFOV() {
        return cameraDriver.getHorizontalFOV();
    }

    public float getVerticalFOV() {
        return cameraDriver.getVerticalFOV();
    }

    private void chooseCameraDriver() {

        // Camera2 is first available at API level 21, so older devices always get the legacy
        // driver.
        boolean supports_camera2 = Build.VERSION.SDK_INT >= 21;
        if (supports_camera2) {
            CameraManager manager = (CameraManager)hostActivity.getSystemService(Context.CAMERA_SERVICE);
            try {
                String[] cams = manager.getCameraIdList();
                // With no cameras listed, the legacy driver is chosen. If listing throws instead,
                // the flag keeps its true value and Camera2 is still chosen.
                if (cams.length == 0) {
                    supports_camera2 = false;
                } else {
                    for (String cam : cams) {
                        // The AND means one poorly supported camera forces the legacy driver for
                        // all of them. For example, a back camera at LIMITED level makes this
                        // false, whatever the other cameras report.
                        supports_camera2 &= isCamera2WellSupported(manager, cam);
                    }
                }
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
        if (supports_camera2) {
            cameraDriver = new Camera2Driver(hostActivity, renderer.getCameraTexture());
            Log.d("TanCam", "Camera2 driver chosen.");
        }
        else {
            cameraDriver = new CameraLegacyDriver(hostActivity, renderer.getCameraTexture());
            Log.d("TanCam", "LegacyCamera driver chosen.");
        }
    }

    private boolean isCamera2WellSupported(CameraManager manager, String cameraID)
    {
        try {
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraID);
            // Front cameras never rule out the Camera2 driver.
            if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT) return true;

            // Only FULL and LEVEL_3 pass. LIMITED, LEGACY and any other level fall through to
            // return false.
            int level = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
            if (level == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL ||
                    level == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_3) {
                Log.d(TAG, cameraID + " has full Camera2 support");
                return true;
            }
            Log.d(TAG, cameraID + " has limited or legacy Camera2 support");
        } catch (CameraAccessException e) {
            // A failed lookup counts as not well supported, so it also rules out Camera2 for the
            // whole device.
            e.printStackTrace();
        }
        return false;
    }


    static {
        // This runs when the class is first initialized, which includes the first call to
        // preSetup. The load throws UnsatisfiedLinkError if the library is missing.
        System.loadLibrary("tancam-jni");
    }

}
