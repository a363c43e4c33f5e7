/*
 * Drives a camera through the legacy android.hardware.Camera API. open scans camera indices and
 * takes the first one with the requested facing whose preview texture can be set. For that camera
 * it picks the preview size nearest the suggested one, runs the caller's texture callback, binds a
 * SurfaceTexture over the renderer's camera texture and starts preview. A frame listener stamps
 * each frame's arrival, and fetchPreviewTexture latches the newest frame and returns that stamp.
 * reopen and close reuse the index, preview size, renderer and surface kept from a successful
 * open, so open must have succeeded first.
 */
package com.welreno.tancam;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.SystemClock;
import android.util.Log;
import android.util.Size;

import java.io.IOException;
import java.util.List;

/** Legacy API Driver Wrapper
 *
 */
class CameraLegacyDriver extends AbstractCameraDriver {

    private Camera camera;
    private Camera.Parameters cameraParameters;
    private TanCamRenderer renderer;
    static final String TAG = "CameraLegacyDriver";

    private int cameraIndex;
    /**
     * Arrival time of the newest frame in elapsedRealtime nanoseconds. It stays 0 until the first
     * frame arrives.
     */
    private long lastCaptureTimestamp;

    private boolean mFrontFacing;

    /**
     * The SurfaceTexture argument is not used; the listener only records when a frame arrives.
     */
    private SurfaceTexture.OnFrameAvailableListener createPreviewCallback(SurfaceTexture surfaceTexture){
        return new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                lastCaptureTimestamp = SystemClock.elapsedRealtimeNanos();
            }
        };
    }

    public CameraLegacyDriver(Activity activity, int camTexHandle) {
        super(activity, camTexHandle);
    }

    @Override
    public void open(int suggestedWidth, int suggestedHeight, Runnable createTextureCallback, TanCamRenderer renderer, boolean frontFacing){
        mFrontFacing = frontFacing;
        // Releases any camera left from an earlier open before scanning again.
        if(camera != null){
            close();
        }
        int cameraCount = Camera.getNumberOfCameras();
        // The loop variable shadows the cameraIndex field. The field is written only after a
        // camera has accepted its preview texture.
        for(int cameraIndex = 0; cameraIndex < cameraCount; cameraIndex++){
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraIndex, cameraInfo);
            if(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && !mFrontFacing){
                continue;
            }
            // The empty branch lets a front camera through when front is requested, and the
            // else-if skips non-front cameras in that case. Together with the check above, only
            // cameras matching the requested facing reach Camera.open.
            if(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && mFrontFacing){

            } else if (cameraInfo.facing != Camera.CameraInfo.CAMERA_FACING_FRONT && mFrontFacing) {
                continue;
            }
            camera = Camera.open(cameraIndex);
            cameraParameters = camera.getParameters();
            Camera.Size bestRes = closestResolution(cameraParameters.getSupportedPreviewSizes(), suggestedWidth, suggestedHeight);
            previewRes = new Size(bestRes.width, bestRes.height);
            //Callback to create TanCam Texture because the reconstructor requires prior knowledge of camera resolution.
            createTextureCallback.run();
            this.renderer = renderer;
            // The handle from the renderer replaces the one given to the constructor, so the
            // SurfaceTexture wraps the renderer's camera texture.
            cameraTextureHandle = renderer.getCameraTexture();
            surfaceTexture = new SurfaceTexture(cameraTextureHandle);
            //Configure the size of the camera buffer
            surfaceTexture.setDefaultBufferSize(previewRes.getWidth(), previewRes.getHeight());
            surfaceTexture.setOnFrameAvailableListener(createPreviewCallback(surfaceTexture));
            cameraParameters.setPreviewSize(previewRes.getWidth(), previewRes.getHeight());

            configureCameraParameters(cameraParameters);

            camera.setParameters(cameraParameters);

            calculateFOV();

            try {
                camera.setPreviewTexture(surfaceTexture);
            } catch (IOException ioe) {
                LogError("Failed to set SurfaceTexture for camera " + this.cameraIndex +
                        ". Might encounter errors");
                notifyUnityCameraDeactivated();
                // This camera is released before the loop moves on to the next index.
                camera.release();
                camera = null;
                surfaceTexture.setOnFrameAvailableListener(null);
                surfaceTexture.release();
                surfaceTexture = null;
                continue;
            }
            // Saved only on success, so reopen opens the camera that actually started preview. If
            // no index gets here, camera stays null and no activation message is sent.
            this.cameraIndex = cameraIndex;
            camera.startPreview();
            notifyUnityCameraActivated();
            break;
        }
    }

    //Calculate Vertical and Horizontal FOVs of the camera
    void calculateFOV(){

        // The legacy parameters give view angles in degrees, and they are stored in radians.
        horizontalFOV = (float) Math.toRadians(cameraParameters.getHorizontalViewAngle());
        verticalFOV = (float) Math.toRadians(cameraParameters.getVerticalViewAngle());
        Log.d(TAG, "Camera Horizontal FOV: " + Math.toDegrees(horizontalFOV));
        Log.d(TAG, "Camera Vertical FOV: " + Math.toDegrees(verticalFOV));
    }

    //Configure camera parameters
    static void configureCameraParameters(Camera.Parameters cameraParameters){
        //Disable all camera stabilization
        cameraParameters.setVideoStabilization(false);

        //Configure focus mode
        if(cameraParameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            // Continuous video focus is set only when the camera lists it; otherwise the current
            // focus mode is kept.
            cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }

        //Pick the preview FPS range whose maximum is closest to 30 fps
        List<int[]> fpsRange = cameraParameters.getSupportedPreviewFpsRange();
        // Values are in frames per second times 1000, so 30000 means 30 fps. Example: among
        // [15000,15000], [7000,30000] and [30000,60000], the maxima differ from 30000 by 15000, 0
        // and 30000, so [7000,30000] is chosen. Ties keep the earlier range, and an empty list
        // throws.
        int[] bestFramerate = fpsRange.get(0);
        for(int i = 0, len = fpsRange.size(); i < len; ++i) {
            int[] fps = fpsRange.get(i);
            int curDelta, bestDelta;
            curDelta = Math.abs(fps[1] - 30000);
            bestDelta = Math.abs(bestFramerate[1] - 30000);
            if(curDelta < bestDelta) {
                bestFramerate = fps;
            }
        }
        cameraParameters.setPreviewFpsRange(bestFramerate[0], bestFramerate[1]);
        Log.d(TAG, "Camera preview FPS from: " + bestFramerate[0] + " to: " + bestFramerate[1]);
    }

    @Override
    public void close(){
        // Needs the camera, renderer and surfaceTexture set by a successful open; when camera is
        // null this throws NullPointerException.
        try {
            camera.setPreviewTexture(null);
        } catch (IOException ioe) {
            LogError("Failed to clear SurfaceTexture for camera " + cameraIndex +
                    ". Might encounter errors");
        }
        camera.stopPreview();
        camera.release();
        camera = null;
        // The renderer is told to flush its camera texture before the SurfaceTexture bound to that
        // texture is released.
        renderer.flushCameraTexture();
        surfaceTexture.setOnFrameAvailableListener(null);
        surfaceTexture.release();
        surfaceTexture = null;
        notifyUnityCameraDeactivated();

        Log.d(TAG, "Close legacy camera");
    }

    @Override
    public void reopen() {
        if(camera != null){
            close();
        }
        camera = Camera.open(cameraIndex);
        cameraParameters = camera.getParameters();
        // Reuses the preview size from the last open instead of querying the supported sizes
        // again.
        cameraParameters.setPreviewSize(previewRes.getWidth(), previewRes.getHeight());
        configureCameraParameters(cameraParameters);
        camera.setParameters(cameraParameters);

        // The texture handle is fetched from the renderer again, so a new SurfaceTexture is made
        // over its current camera texture.
        cameraTextureHandle = renderer.getCameraTexture();
        surfaceTexture = new SurfaceTexture(cameraTextureHandle);
        surfaceTexture.setDefaultBufferSize(previewRes.getWidth(), previewRes.getHeight());
        surfaceTexture.setOnFrameAvailableListener(createPreviewCallback(surfaceTexture));

        try {
            camera.setPreviewTexture(surfaceTexture);
        } catch (IOException ioe) {
            LogError("Failed to set SurfaceTexture for camera " + cameraIndex +
                    ". Might encounter errors");
            // Returns with the camera still open and no preview running; a later close or reopen
            // releases it.
            notifyUnityCameraDeactivated();
            return;
        }
        camera.startPreview();
        notifyUnityCameraActivated();
    }

    @Override
    public long fetchPreviewTexture() {
        // updateTexImage latches the newest frame into the GL texture, so this must run on the
        // thread that owns that GL context. The returned stamp comes from the frame listener and
        // is returned even when no surface exists.
        if(surfaceTexture != null){
            surfaceTexture.updateTexImage();
        }
        return lastCaptureTimestamp;
    }

    public Camera.Parameters getParams(){
        // Reads fresh parameters from the open camera rather than the cached cameraParameters.
        return camera.getParameters();
    }

    static void LogError(String text){
        Log.e(TAG, text);
    }

    static void LogVerbose(String text){
        Log.v(TAG, text);
    }

}
