package com.welreno.androidutils.capture;

import android.annotation.TargetApi;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Records video from the default camera into a file from CameraHelper, with no on-screen preview;
 * the preview goes to an offscreen SurfaceTexture.
 */
public class MediaRecorderUtility {

    static final String TAG = "Recorder";
    MediaRecorder mMediaRecorder;
    Camera mCamera;
    SurfaceTexture mSurfaceTexture;
    File mOutputFile;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private boolean prepareVideoRecorder(int width, int height) {
        boolean prepared = false;

        mCamera = CameraHelper.getDefaultCameraInstance();
        if (mCamera == null) {
            return prepared;
        }

        // The camera needs a preview target before recording, so an offscreen texture stands in
        // for a visible surface.
        mSurfaceTexture = new SurfaceTexture(1109);

        Camera.Parameters parameters = mCamera.getParameters();

        // Supported Preview Sizes
        List<Camera.Size> mSupportedPreviewSizes = parameters.getSupportedPreviewSizes();
        Log.d(TAG, "Supported preview sizes: ");
        for (int i = 0; i < mSupportedPreviewSizes.size(); i++) {
            Camera.Size s = mSupportedPreviewSizes.get(i);
            Log.d(TAG, "(" + Integer.toString(s.width) + ", " + Integer.toString(s.height) + ")");
        }
        Log.d(TAG, "Supported video sizes: ");
        // Null when the camera has no separate video sizes; the preview sizes are used then.
        List<Camera.Size> mSupportedVideoSizes = parameters.getSupportedVideoSizes();
        for (int i = 0; mSupportedVideoSizes != null && i < mSupportedVideoSizes.size(); i++) {
            Camera.Size s = mSupportedVideoSizes.get(i);
            Log.d(TAG, "(" + Integer.toString(s.width) + ", " + Integer.toString(s.height) + ")");
        }

        // The chosen size overrides the frame size of the high-quality profile and is also set as
        // the preview size, so the recorded and previewed frames match.
        Camera.Size size = CameraHelper.getOptimalVideoSize(mSupportedVideoSizes, mSupportedPreviewSizes, width, height);
        CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
        profile.videoFrameWidth = size.width;
        profile.videoFrameHeight = size.height;
        Log.d(TAG, "Preview size: " + Integer.toString(profile.videoFrameWidth) + ", " + Integer.toString(profile.videoFrameHeight));
        parameters.setPreviewSize(profile.videoFrameWidth, profile.videoFrameHeight);
        mCamera.setParameters(parameters);
        try {
            mCamera.setPreviewTexture(mSurfaceTexture);
        } catch (IOException e) {
            Log.e(TAG, "Surface texture is unavailable or unsuitable" + e.getMessage());
            // No recorder exists yet, so the camera and texture are released here.
            mCamera.release();
            mSurfaceTexture.release();
            return prepared;
        }


        // From here the order is fixed: unlock and setCamera, then sources, then profile, then
        // output file, then prepare; MediaRecorder throws IllegalStateException if these steps run
        // out of order.
        mMediaRecorder = new MediaRecorder();

        // Step 1: Unlock and set camera to MediaRecorder
        mCamera.unlock();
        mMediaRecorder.setCamera(mCamera);

        // Step 2: Set sources
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);


        // Step 3: Set a CamcorderProfile
        mMediaRecorder.setProfile(profile);

        // Step 4: Set output file
        mOutputFile = CameraHelper.getOutputMediaFile(CameraHelper.MEDIA_TYPE_VIDEO);
        // No output file means nothing is recorded; the recorder and camera are released.
        if (mOutputFile == null) {
            releaseMediaRecorder();
            return prepared;
        }

        mMediaRecorder.setOutputFile(mOutputFile.getPath());

        // Step 5: Prepare configured MediaRecorder
        Log.d(TAG, "before configure video recorder");
        try {
            mMediaRecorder.prepare();
        } catch (IllegalStateException e) {
            Log.d(TAG, "IllegalStateException preparing MediaRecorder: " + e.getMessage());
            releaseMediaRecorder();
            return prepared;
        } catch (IOException e) {
            Log.d(TAG, "IOException preparing MediaRecorder: " + e.getMessage());
            releaseMediaRecorder();
            return prepared;
        }

        Log.d(TAG, "prepare video recorder succeeded");
        prepared = true;
        return prepared;
    }

    /**
     * Does nothing if no recorder exists, which also skips re-locking and releasing the camera.
     */
    private void releaseMediaRecorder() {
        if (mMediaRecorder != null) {
            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;
            // The camera was unlocked for the recorder, so it is locked again to hand control back
            // to this process, then released with its preview texture for the next start.
            mCamera.lock();
            mCamera.release();
            mSurfaceTexture.release();
        }
    }

    /**
     * Starts only if preparation succeeded; on failure nothing records and no error reaches the
     * caller.
     */
    public void startMediaRecording(int width, int height){
        Log.d(TAG, "before prepare video recorder");
        if(prepareVideoRecorder(width, height)) {
            Log.d(TAG, "before recorder start");
            mMediaRecorder.start();
            Log.d(TAG, "after recorder start");
        }
    }

    /**
     * Does nothing when the start did not record.
     */
    public void stopMediaRecording() {
        if (mMediaRecorder == null) {
            return;
        }
        //Stop recording and release camera
        Log.d(TAG, "before recorder stop");
        mMediaRecorder.stop();
        Log.d(TAG, "before recorder release");
        releaseMediaRecorder();
    }

}
