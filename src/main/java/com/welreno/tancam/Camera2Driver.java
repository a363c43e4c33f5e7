package com.welreno.tancam;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.Size;
import android.util.SizeF;
import android.view.Surface;

import java.util.Arrays;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/** Driver wrapper for Camera2 API
 *
 */
class Camera2Driver extends AbstractCameraDriver {

    static  final   String  TAG = "Camera2Driver";

    //Camera2 Streams
    CameraDevice mCameraDevice;
    CameraCaptureSession mCaptureSession;

    //Preview Requests for Camera2 Api
    CaptureRequest.Builder mPreviewRequestBuilder;

    //Camera2 details for correction
    Rect activeArraySize;
    int sensorOrientation;

    //True iff the system cannot provide a valid timestamp for frames
    boolean unknownTimestampSource;

    long lastCaptureTimestamp;

    //Used for having a thread lock for Camera Capture functions
    Semaphore mCameraOpenCloseLock = new Semaphore(1);
    //Camera capture is done using a background thread to avoid contention on the UI thread
    private Handler mBackgroundHandler;
    private HandlerThread mBackgroundThread;
    private boolean mFrontFacing;
    Object timestampMutex = new Object();


    //Driver callback to handle CameraDevice connection status
    CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {

        @Override
        public void onOpened(@NonNull CameraDevice cameraDevice) {
            // The lock taken in open() or reopen() is held until the device reports back here, in
            // onDisconnected or in onError, so exactly one of them releases it.
            mCameraOpenCloseLock.release();
            mCameraDevice = cameraDevice;
            createCameraPreviewSession();
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice cameraDevice) {
            // Before onOpened the lock is still held by the open; after it, onOpened has released
            // it already.
            if(mCameraDevice == null) {
                mCameraOpenCloseLock.release();
            }
            if(cameraDevice == mCameraDevice) {
                cameraDevice.close();
                mCameraDevice = null;
            }
        }

        @Override
        public void onError(@NonNull CameraDevice cameraDevice, int i) {
            if(mCameraDevice == null) {
                mCameraOpenCloseLock.release();
            }
            cameraDevice.close();
            mCameraDevice = null;
            notifyUnityCameraDeactivated();
        }
    };

    private CameraCaptureSession.CaptureCallback mCaptureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureProgressed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureResult partialResult) {
            //Not used
        }

        @Override
        public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
            synchronized (timestampMutex){

                // The host clock is read at completion instead of the sensor timestamp, so the
                // value stays comparable across devices even when the timestamp source is unknown.
                lastCaptureTimestamp = SystemClock.elapsedRealtimeNanos();
            }
        }

        @Override
        public void onCaptureStarted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, long timestamp, long frameNumber) {
            super.onCaptureStarted(session, request, timestamp, frameNumber);
            // Unity is told the camera is active on frame number 1 rather than on session setup,
            // so it waits until frames are flowing.
            if(frameNumber == 1){
                notifyUnityCameraActivated();
            }
        }
    };

    public Camera2Driver(Activity activity, int camTexHandle) {
        super(activity, camTexHandle);
    }

    @Override
    public void open(int suggestedWidth, int suggestedHeight, Runnable createTextureCallback, TanCamRenderer renderer, boolean frontFacing) {

        startBackgroundThread();
        mFrontFacing = frontFacing;
        CameraManager manager = (CameraManager) hostActivity.getSystemService(Context.CAMERA_SERVICE);
        boolean cameraOpening = false;
        //Try to lock the camera in this thread
        try {
            // If the lock is not free within 2500 ms this throws. On success the lock stays held
            // until mStateCallback releases it, or is released below if no camera is opened.
            if(!mCameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)){
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }
            //Check CameraManager for the preferred camera
            for(String cameraId: manager.getCameraIdList()){
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                //Skip cameras not facing the requested direction
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                // A camera that reports no facing is never skipped and can be picked whichever
                // direction was requested.
                if(facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT && !mFrontFacing){
                    continue;
                }
                if(facing != null && facing != CameraCharacteristics.LENS_FACING_FRONT && mFrontFacing){
                    continue;
                }
                StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if(map == null){
                    continue;
                }
                Log.d(TAG, "Suggested size: " + suggestedWidth + ", " + suggestedHeight);
                previewRes = closestResolution(map.getOutputSizes(SurfaceTexture.class), suggestedWidth, suggestedHeight);
                Log.d(TAG, "Final preview size:" + previewRes);

                //Callback to create TanCam Texture because the reconstructor requires prior knowledge of camera resolution.
                createTextureCallback.run();
                //Check whether the frame timestamps have an unknown time source
                unknownTimestampSource = characteristics.get(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE) == CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE_UNKNOWN;
                if(unknownTimestampSource){
                    Log.e(TAG, "TanCam image feed has unknown time source!");
                }
                sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                Log.d(TAG, "Sensor Orientation: " + sensorOrientation);
                //Configure renderer to handle orientation changes
                sensorOrientation /= 90;
                renderer.setOrientation(sensorOrientation - 1, 1);
                //Calculate horizontal and vertical FOV
                calculateFOV(characteristics);
                //Open and acquire camera
                selectedCameraId = cameraId;
                // The lock is released asynchronously by mStateCallback on the background thread,
                // not by this method.
                manager.openCamera(cameraId, mStateCallback, mBackgroundHandler);
                cameraOpening = true;
                break;
            }
        }catch(CameraAccessException e){
            e.printStackTrace();
        }catch(SecurityException e){
            e.printStackTrace();
        }catch(NullPointerException e){
            e.printStackTrace();
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera opening.", e);
        }
        // No camera matched or opening failed, so no state callback will release the lock.
        if(!cameraOpening){
            mCameraOpenCloseLock.release();
        }
    }

    String selectedCameraId;

    void calculateFOV(CameraCharacteristics characteristics){
        //Get camera information

        //Focal Length in millimeters
        float focalLength = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)[0];
        //Sensor length in millimeters
        SizeF sensorSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        //Actual size of the photodiode array
        activeArraySize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        //Pixel Array Size
        Size pixelArraySize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE);

        //Used to determine the amount of cropping done to the sensor.
        float sensorWidthScale = (float)activeArraySize.width()/ pixelArraySize.getWidth();
        float sensorHeightScale = (float)activeArraySize.height()/ pixelArraySize.getHeight();

        //Calculate the horizontal and vertical FOVs in radians
        //Compensate for sensor cropping in the capture request by scaling the sensor size with the scale used for cropping.
        //Formula: FOV = 2 * atan(sensorSize/(focalLength * 2))
        horizontalFOV =  (float) Math.atan((sensorSize.getWidth() * sensorWidthScale )/ (focalLength * 2.0f)) * 2.0f;
        verticalFOV = (float) Math.atan((sensorSize.getHeight() * sensorHeightScale) / (focalLength * 2.0f)) * 2.0f;
        Log.d(TAG, "Camera Horizontal FOV: " + Math.toDegrees(horizontalFOV));
        Log.d(TAG, "Camera Vertical FOV: " + Math.toDegrees(verticalFOV));
    }

    @Override
    public void close() {
        try{
            // This blocks without a timeout until any open in progress has reported its state.
            mCameraOpenCloseLock.acquire();
            if(null != mCaptureSession){
                mCaptureSession.close();
                mCaptureSession = null;
            }
            if(null != mCameraDevice){
                mCameraDevice.close();
                mCameraDevice = null;
                notifyUnityCameraDeactivated();
            }
        }catch (InterruptedException e){
            throw new RuntimeException("Interrupted while trying to lock camera closing.", e);
        }finally {
            // The release is in finally so the lock is always returned, even when acquire was
            // interrupted.
            mCameraOpenCloseLock.release();
        }
        // This must come after the device is closed so that pending callbacks can run before the
        // thread is joined.
        stopBackgroundThread();

    }

    private void startBackgroundThread() {
        mBackgroundThread = new HandlerThread("CameraBackground", Process.THREAD_PRIORITY_DISPLAY);
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    private void stopBackgroundThread(){
        if(mBackgroundThread != null) {
            mBackgroundThread.quitSafely();
            try {
                mBackgroundThread.join();
                mBackgroundThread = null;
                mBackgroundHandler = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void reopen() {
        startBackgroundThread();
        CameraManager manager = (CameraManager) hostActivity.getSystemService(Context.CAMERA_SERVICE);
        boolean cameraOpening = false;
        //Try to lock the camera in this thread
        try {
            if(!mCameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)){
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }

            // selectedCameraId is set only by open(); before any open() it is null.
            manager.openCamera(selectedCameraId, mStateCallback, mBackgroundHandler);
            cameraOpening = true;
        }catch(CameraAccessException e){
            e.printStackTrace();
        }catch(SecurityException e){
            e.printStackTrace();
        }catch(NullPointerException e){
            e.printStackTrace();
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera opening.", e);
        }
        if(!cameraOpening){
            mCameraOpenCloseLock.release();
        }
    }

    @Override
    public long fetchPreviewTexture() {
        // Returns 0 until the session has created the surface texture.
        long lastCaptureTimestamp = 0;
        if(surfaceTexture != null){
            // updateTexImage needs the GL context that owns cameraTextureHandle, so this must be
            // called on that thread.
            surfaceTexture.updateTexImage();
            synchronized (timestampMutex){
                lastCaptureTimestamp = this.lastCaptureTimestamp;
            }
        }
        return lastCaptureTimestamp;
    }

    private void createCameraPreviewSession(){
        try{
            Log.d(TAG, "Texture Handle: " + cameraTextureHandle);
            // The SurfaceTexture is created from the handle given to the constructor, not from the
            // renderer.
            surfaceTexture = new SurfaceTexture(cameraTextureHandle);
            assert surfaceTexture != null;
            //Configure the size of the camera buffer
            surfaceTexture.setDefaultBufferSize(previewRes.getWidth(), previewRes.getHeight());
            Log.d(TAG, "Texture Width: " + previewRes.getWidth() + " Height: " + previewRes.getHeight());
            Surface surface = new Surface(surfaceTexture);

            //Create preview request builder
            mPreviewRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            //Ensure no stabilization algorithms are used by the camera
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF);
            mPreviewRequestBuilder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_OFF);
            //Ensure that the scaler crop region is the full camera sensor size
            mPreviewRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, new Rect(0,0,activeArraySize.width(),activeArraySize.height()));

            mPreviewRequestBuilder.addTarget(surface);

            //Create callback for preview session
            mCameraDevice.createCaptureSession(Arrays.asList(surface), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(@NonNull CameraCaptureSession cameraCaptureSession) {
                    //Once session is configured, start setting the preview request
                    mCaptureSession = cameraCaptureSession;
                    try{
                        // Autofocus is set only once the session exists, and the repeating request
                        // is built from the same builder.
                        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
                        CaptureRequest previewRequest = mPreviewRequestBuilder.build();

                        mCaptureSession.setRepeatingRequest(previewRequest, mCaptureCallback, mBackgroundHandler);
                    }catch(CameraAccessException e){
                        e.printStackTrace();
                        notifyUnityCameraDeactivated();
                    }catch(IllegalStateException e){
                        //ignore
                    }
                }
                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession cameraCaptureSession) {
                    //TODO: Reconfiguring session not implemented yet
                    notifyUnityCameraDeactivated();
                }
            }, null);

        }catch(CameraAccessException e){
            e.printStackTrace();
            notifyUnityCameraDeactivated();
        }catch(IllegalStateException e){
            //ignore
        }
    }

}
