package com.welreno.tango.player.ar;

import android.app.Activity;

import com.welreno.tango.player.Paths;
import com.welreno.tango.player.core.PermissionsManager;
import com.welreno.tango.player.utilities.Action;
import com.welreno.tango.player.utilities.Event;
import com.unity3d.player.UnityPlayer;

/**
 * Responsible for managing Image capture and video recording
 */
public class CaptureManager {

    public static final String VIDEO_CAPTURE_TYPE = ".mp4";
    public static final String IMAGE_CAPTURE_TYPE = ".jpg";

    private static final String FILE_NAME_ADDITION = "HoloMix_";

    /**
     * A simple event system to notify listeners of asynchronous Unity callbacks
     */
    public static final Event<Void> IMAGE_CAPTURE_SUCCEED = new Event<>();
    public static final Event<Void> VIDEO_CAPTURE_START = new Event<>();
    public static final Event<Void> VIDEO_CAPTURE_STOPPING = new Event<>();
    public static final Event<Void> VIDEO_CAPTURE_STOPPED = new Event<>();
    public static final Event<Void> VIDEO_CAPTURE_SAVING_SUCCEED = new Event<>();
    public static final Event<Void> VIDEO_CAPTURE_SAVING_FAIL = new Event<>();

    /**
     * Unset until initialise runs, so every UnitySendMessage call below depends on initialise
     * having been called first.
     */
    private static String mUnityObjectName;

    //RecordingStartTime defines the time this recording started.  -1 once a recording has stopped.
    private static long mVideoCaptureStartTime;

    /**
     * Initialize the image and video capture manager to pass commands back to Unity
     *
     * @param unityObjectName the name of the unity object
     */
    public static void initialise(String unityObjectName) {
        // Calling this again adds another pair of listeners to the static events; they only set
        // the start time, so repeats are harmless but accumulate.
        mUnityObjectName = unityObjectName;

        //register for any unity callbacks
        VIDEO_CAPTURE_START.register(new Action<Void>() {
            @Override
            public void invoke(Void aVoid) {
                mVideoCaptureStartTime = System.currentTimeMillis();
            }
        });
        VIDEO_CAPTURE_STOPPING.register(new Action<Void>() {
            @Override
            public void invoke(Void aVoid) {
                // A start time of -1 makes getProgress report 0 as soon as a stop is requested,
                // without waiting for Unity to confirm.
                mVideoCaptureStartTime = -1;
            }
        });
    }

    /**
     * Captures the image currently on facing the screen.
     */
    public static void captureImage(Activity activity) {
        captureImage(activity, null);
    }


    /**
     * Captures the image currently on facing the screen.
     *
     * @param onCapture a runnable to run when capture is finished.
     */
    public static void captureImage(Activity activity, final Runnable onCapture) {
        PermissionsManager permissionsManager = new PermissionsManager(activity);
        permissionsManager.requestStoragePermission(new Runnable() {
            @Override
            public void run() {
                CaptureManager.captureImageInternal();

                if (onCapture != null) {
                    onCapture.run();
                }
            }
        }, null);
    }

    /**
     * An internal method to capture the image after permissions requested
     */
    private static void captureImageInternal() {
        // Every capture writes to the same temporary path, so a new capture overwrites the
        // previous one.
        String path = Paths.getInternalStorage() + "/temp/temp_image" + IMAGE_CAPTURE_TYPE;
        UnityPlayer.UnitySendMessage(mUnityObjectName, "CaptureImage", path);
    }

    /**
     * Starts a new video recording.
     */
    public static void videoCaptureStart(Activity activity) {
        // Final so the inner callback can reuse the same manager for the audio request.
        final PermissionsManager permissionsManager = new PermissionsManager(activity);
        permissionsManager.requestStoragePermission(new Runnable() {
            @Override
            public void run() {
                //request permissions first!
                permissionsManager.requestAudioPermission(new Runnable() {
                    @Override
                    public void run() {
                        CaptureManager.videoCaptureStartInternal();
                    }
                }, null);
            }
        }, null);
    }

    /**
     * Purely internal.  Starts the video capture from Unity
     */
    private static void videoCaptureStartInternal() {
        // The start event fires before the Unity message, so the progress clock starts a little
        // ahead of the real recording.
        VIDEO_CAPTURE_START.invoke();
        UnityPlayer.UnitySendMessage(mUnityObjectName, "VideoCaptureStart", "");
    }

    /**
     * Requests that the video recording be stopped
     */
    public static void videoCaptureStop() {
        // The Unity message goes out first and the stopping event after it, which resets progress
        // to 0.
        UnityPlayer.UnitySendMessage(mUnityObjectName, "VideoCaptureStop", "");
        VIDEO_CAPTURE_STOPPING.invoke();
    }

    /**
     * Signals to Unity that the video capture is finished
     */
    public static void videoCaptureFinish() {
        // The finished video is written to one fixed temporary file, which the next recording
        // replaces.
        String videoPath = Paths.getInternalStorage() + "/temp/temp_final" + VIDEO_CAPTURE_TYPE;
        UnityPlayer.UnitySendMessage(mUnityObjectName, "VideoCaptureFinish", videoPath);
    }

    /**
     * Returns the progress of the current video recording in seconds
     *
     * @return a float of the current recording
     */
    public static float getProgress() {
        // Also 0 before any recording has started, because a static long begins at 0, not at -1,
        // and then this branch is skipped. Only a value reset to -1 is caught here.
        if (mVideoCaptureStartTime < 0) {
            return 0f;
        } else {
            // Elapsed milliseconds turned into seconds: a 2500 ms gap gives 2.5.
            return (float) (System.currentTimeMillis() - mVideoCaptureStartTime) / 1000f;
        }
    }

    /**
     * Gets the absolute path to save the video to
     *
     * @return the absolute path to save the video to
     */
    public static String getVideoSavePath() {
        // Names are unique to the millisecond; two calls within the same millisecond return the
        // same path.
        return Paths.GALLERY_PATH + "/" + FILE_NAME_ADDITION + System.currentTimeMillis() +
                CaptureManager.VIDEO_CAPTURE_TYPE;
    }

    /**
     * Gets the absolute path to save the image to
     *
     * @return the absolute path to save the image to
     */
    public static String getPhotoSavePath() {
        return Paths.GALLERY_PATH + "/" + FILE_NAME_ADDITION + System.currentTimeMillis() +
                CaptureManager.IMAGE_CAPTURE_TYPE;
    }
}
