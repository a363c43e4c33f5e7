/*
 * Drives a single capture button through three states (photo, start video, stop video), starting
 * and stopping recording through CaptureManager and then opening a preview overlay for the
 * captured file. Input comes either through a drawer drag controller supplied by the host activity
 * or through plain click listeners. CaptureManager events switch the button state on the UI
 * thread: the start event shows the stop control and launches a progress animator whose natural
 * end stops the recording at the maximum length. The view fades and shifts with the drawer
 * position and an animated navigation-bar offset, both combined in drawerPositionUpdated, and each
 * event registration made in onViewCreated is removed in onDestroyView.
 */
package com.welreno.tango.player.ar.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.transition.Fade;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;

import com.welreno.holo.android.R;
import com.welreno.tango.player.Paths;
import com.welreno.tango.player.ar.CaptureManager;
import com.welreno.tango.player.core.HoloFragment;
import com.welreno.tango.player.core.PermissionsManager;
import com.welreno.tango.player.drawer.controller.HoloDrawerDragController;
import com.welreno.tango.player.fragments.PreviewAndShareFragment;
import com.welreno.tango.player.utilities.Action;
import com.welreno.tango.player.utilities.DisplayUtilities;
import com.welreno.tango.player.utilities.UIAction;

public class CaptureFragment extends HoloFragment {
    public static final String TAG = CaptureFragment.class.getSimpleName();

    /**
     * Compared against the progress bar value, which the animator advances by one unit per
     * millisecond, so a stop press before one second of recording is ignored.
     */
    private static final long MINIMUM_VIDEO_DURATION = 1000;
    /**
     * Used as both the progress bar maximum and the animator duration, so the bar fills after 15
     * seconds and the end callback then stops the recording.
     */
    private static final long MAXIMUM_VIDEO_DURATION = 15000;

    /**
     * Set when the preview overlay is added and cleared when that preview is destroyed; while
     * true, the camera button does nothing.
     */
    private boolean mInPreview;
    /**
     * Stays null when the host activity is not a Provider, in which case plain click listeners are
     * used instead.
     */
    private HoloDrawerDragController drawerDragController;

    private View cameraButton;
    private View switchToVideoButton;
    private View switchToPhotoButton;
    private View photoActiveButton;
    private View videoActiveButton;
    private View innerCircle;
    private View outerRing;
    private View stopVideoButton;
    private ProgressBar videoProgress;

    /**
     * The fragment opens in video mode, not photo mode.
     */
    private CameraButtonState mButtonState = CameraButtonState.VIDEO_START;
    private ObjectAnimator progressAnimator;

    private Animator mSystemUiAnimator;
    /**
     * Navigation-bar offset in pixels, subtracted from the view's Y and animated between 0 and the
     * bar height.
     */
    private int mSystemUiOffset;
    /**
     * Last drawer position, kept so each offset animation frame can re-lay out the view with the
     * current drawer position.
     */
    private float mCurrentDrawerPosition;

    /**
     * The exact listener instances are kept in fields because deregistration in onDestroyView
     * needs the same objects.
     */
    private UIAction<Void> videoCaptureStartAction;
    private UIAction<Void> videoCaptureSavingSucceedAction;
    private UIAction<Void> videoCaptureSavingFailAction;
    private Action<Void> videoCaptureStoppedAction;
    private Action<DisplayUtilities.SystemUiStatus> systemUiUpdatedAction;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof HoloDrawerDragController.Provider) {
            drawerDragController = (((HoloDrawerDragController.Provider) context).getDrawerDragController());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Forwards the stop event straight to CaptureManager; it touches no views, unlike the
        // UIAction handlers below.
        videoCaptureStoppedAction = aVoid -> {
            CaptureManager.videoCaptureFinish();
        };

        // The start event is what shows the stop control and starts the progress animation that
        // times the recording.
        videoCaptureStartAction = new UIAction<Void>(getActivity()) {
            @Override
            public void invokeOnUi(Void aVoid) {
                switchToVideoStop();
                setupProgressBar();
            }
        };

        // A successful save and a failed save both return the button to the video-start state.
        videoCaptureSavingSucceedAction = new UIAction<Void>(getActivity()) {
            @Override
            public void invokeOnUi(Void aVoid) {
                switchToVideo();
            }
        };

        videoCaptureSavingFailAction = new UIAction<Void>(getActivity()) {
            @Override
            public void invokeOnUi(Void aVoid) {
                switchToVideo();
            }
        };
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_core_capture, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        cameraButton = view.findViewById(R.id.camera_button_group);
        switchToVideoButton = view.findViewById(R.id.camera_switch_video);
        switchToPhotoButton = view.findViewById(R.id.camera_switch_photo);
        stopVideoButton = view.findViewById(R.id.camera_circle_video_stop);
        photoActiveButton = view.findViewById(R.id.camera_circle_photo);
        videoActiveButton = view.findViewById(R.id.camera_circle_video);
        innerCircle = view.findViewById(R.id.camera_inner_circle);
        outerRing = view.findViewById(R.id.camera_outer_ring);
        videoProgress = view.findViewById(R.id.camera_outer_ring_progress);
        // Needs every view above to be found first, since it sets visibility on all of them for
        // the current state.
        updateButtonVisibility();

        View draggableBackground = view.findViewById(R.id.capture_background_draggable);

        // If the current activity has not wrapped drag handling, we simply attach ourselves directly
        if (drawerDragController != null) {
            // Taps go through the controller's callbacks instead of click listeners; the
            // background is registered with no callback.
            drawerDragController.registerForPositionEvent(CaptureFragment.this::drawerPositionUpdated);
            drawerDragController.registerChildView(cameraButton, aVoid -> cameraButtonClicked());
            drawerDragController.registerChildView(switchToPhotoButton, aVoid -> switchToPhoto());
            drawerDragController.registerChildView(switchToVideoButton, aVoid -> switchToVideo());
            drawerDragController.registerChildView(draggableBackground);
        } else {
            cameraButton.setOnClickListener(v -> cameraButtonClicked());
            switchToPhotoButton.setOnClickListener(v -> switchToPhoto());
            switchToVideoButton.setOnClickListener(v -> switchToVideo());
        }

        // Animate the offset when the system UI visibility changes
        DisplayUtilities.SYSTEM_UI_UPDATED.register(systemUiUpdatedAction = systemUiStatus -> {
            // When the navigation bar hides, the offset is animated back to 0.
            if (systemUiStatus.navigationVisible) {
                animateSystemUiChange(systemUiStatus.navigationHeight);
            } else {
                animateSystemUiChange(0);
            }
        });

        // Each registration here has a matching deregistration in onDestroyView.
        CaptureManager.VIDEO_CAPTURE_STOPPED.register(videoCaptureStoppedAction);
        CaptureManager.VIDEO_CAPTURE_START.register(videoCaptureStartAction);
        CaptureManager.VIDEO_CAPTURE_SAVING_SUCCEED.register(videoCaptureSavingSucceedAction);
        CaptureManager.VIDEO_CAPTURE_SAVING_FAIL.register(videoCaptureSavingFailAction);
    }

    @Override
    public void onDestroyView() {
        DisplayUtilities.SYSTEM_UI_UPDATED.deregister(systemUiUpdatedAction);
        CaptureManager.VIDEO_CAPTURE_STOPPED.deregister(videoCaptureStoppedAction);
        CaptureManager.VIDEO_CAPTURE_START.deregister(videoCaptureStartAction);
        CaptureManager.VIDEO_CAPTURE_SAVING_SUCCEED.deregister(videoCaptureSavingSucceedAction);
        CaptureManager.VIDEO_CAPTURE_SAVING_FAIL.deregister(videoCaptureSavingFailAction);
        super.onDestroyView();
    }

    /**
     * Pauses any running animator and starts a new one from the current offset, so an interrupted
     * change continues from where it stopped: an offset heading from 0 to 120 and interrupted at
     * 90 by a hide animates 90 to 0. Each frame stores the offset and reapplies the last drawer
     * position so the view's Y picks it up.
     */
    private void animateSystemUiChange(int targetOffset) {
        if (mSystemUiAnimator != null) {
            mSystemUiAnimator.pause();
        }

        mSystemUiAnimator = DisplayUtilities.getNavigationVisibilityAnimator(mSystemUiOffset, targetOffset, position -> {
            mSystemUiOffset = position;
            drawerPositionUpdated(mCurrentDrawerPosition);
        });

        mSystemUiAnimator.start();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Leaving while recording acts as a stop press, which only stops the recording once
        // progress has reached the minimum duration.
        if (mButtonState == CameraButtonState.VIDEO_STOP) {
            cameraButtonClicked();
        }

        // A recording still running keeps its progress, so later stop presses and the auto-stop work.
        if (progressAnimator != null && mButtonState != CameraButtonState.VIDEO_STOP) {
            progressAnimator.cancel();
            progressAnimator = null;
        }
    }

    /**
     * Picks a fixed temporary path by capture type and adds the preview over the overlay frame;
     * commitAllowingStateLoss lets this run even after state is saved, as when onStop stops a
     * recording.
     */
    public void captureCompleted(boolean isVideo) {
        String capturePath;

        if (isVideo) {
            capturePath = Paths.getInternalStorage() + "/temp/temp_final.mp4";
        } else {
            capturePath = Paths.getInternalStorage() + "/temp/temp_image.jpg";
        }

        PreviewAndShareFragment fragment = PreviewAndShareFragment.getInstance(capturePath);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.add(R.id.main_overlayFragmentFrame, fragment);
        ft.commitAllowingStateLoss();
        mInPreview = true;

        // The observer clears the preview flag when the preview is destroyed and removes itself so
        // it fires once.
        fragment.getLifecycle().addObserver(new LifecycleObserver() {
            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            public void onDestroy() {
                mInPreview = false;
                fragment.getLifecycle().removeObserver(this);
            }
        });

        fragment.setEnterTransition(new Fade());
        fragment.setExitTransition(new Fade());
    }

    public void switchToVideo() {
        mButtonState = CameraButtonState.VIDEO_START;
        updateButtonVisibility();
    }

    public void switchToVideoStop() {
        mButtonState = CameraButtonState.VIDEO_STOP;
        updateButtonVisibility();
    }

    public void switchToPhoto() {
        // Switching to photo is refused while a recording is in progress.
        if (mButtonState == CameraButtonState.VIDEO_STOP) {
            return;
        }

        mButtonState = CameraButtonState.PHOTO;
        updateButtonVisibility();
    }

    public void cameraButtonClicked() {
        // Presses are ignored while the preview overlay is showing.
        if (mInPreview) {
            return;
        }

        switch (mButtonState) {
            case PHOTO:
                PermissionsManager manager = new PermissionsManager(getActivity());

                if (manager.hasStoragePermission()) {
                    CaptureManager.captureImage(getActivity(), () -> captureCompleted(false));
                } else {
                    // Without storage permission the press only requests it; the user has to press
                    // again to capture.
                    manager.requestStoragePermission(null, null);
                }

                break;

            case VIDEO_START:
                // The state changes at once, so a second press goes to the stop branch, but the
                // views change only when the start event calls switchToVideoStop.
                mButtonState = CameraButtonState.VIDEO_STOP;
                CaptureManager.videoCaptureStart(getActivity());
                break;

            case VIDEO_STOP:
                // With progress at 700 a press is ignored and the recording continues; at 1000 or
                // more it stops.
                if (videoProgress.getProgress() >= MINIMUM_VIDEO_DURATION) {
                    if (progressAnimator != null) {
                        // Cancelling reaches onAnimationCancel, which removes the listeners so the
                        // end callback does not press the button again.
                        progressAnimator.cancel();
                    }

                    stopVideoButton.setVisibility(View.GONE);
                    CaptureManager.videoCaptureStop();
                    // The state stays VIDEO_STOP here until the saving succeeded or failed event
                    // switches back to video.
                    captureCompleted(true);
                }

                break;
        }
    }

    public void updateButtonVisibility() {
        // Both switch buttons are reset to visible first, then each state sets the full visibility
        // of every control.
        switchToPhotoButton.setVisibility(View.VISIBLE);
        switchToVideoButton.setVisibility(View.VISIBLE);

        switch (mButtonState) {
            case PHOTO:
                switchToPhotoButton.setVisibility(View.GONE);
                switchToVideoButton.setVisibility(View.VISIBLE);
                stopVideoButton.setVisibility(View.GONE);
                videoProgress.setVisibility(View.GONE);
                photoActiveButton.setVisibility(View.VISIBLE);
                videoActiveButton.setVisibility(View.GONE);
                innerCircle.setBackgroundResource(R.drawable.circle);
                outerRing.setBackgroundResource(R.drawable.ring_blue);
                break;

            case VIDEO_START:
                switchToPhotoButton.setVisibility(View.VISIBLE);
                switchToVideoButton.setVisibility(View.GONE);
                stopVideoButton.setVisibility(View.GONE);
                videoProgress.setVisibility(View.GONE);
                photoActiveButton.setVisibility(View.GONE);
                videoActiveButton.setVisibility(View.VISIBLE);
                innerCircle.setBackgroundResource(R.drawable.circle_red);
                outerRing.setBackgroundResource(R.drawable.ring);

                break;

            case VIDEO_STOP:
                switchToPhotoButton.setVisibility(View.GONE);
                switchToVideoButton.setVisibility(View.GONE);
                stopVideoButton.setVisibility(View.VISIBLE);
                videoProgress.setVisibility(View.VISIBLE);
                photoActiveButton.setVisibility(View.GONE);
                videoActiveButton.setVisibility(View.GONE);
                innerCircle.setBackgroundResource(R.drawable.circle_red);
                outerRing.setBackgroundResource(R.drawable.ring);
                break;
        }
    }

    /**
     * Any previous animator is cancelled, and its listeners removed, before the bar is reset to 0
     * with a maximum of 15000.
     */
    public void setupProgressBar() {
        if (progressAnimator != null) {
            progressAnimator.cancel();
        }

        videoProgress.setProgress(0);
        videoProgress.setMax((int) MAXIMUM_VIDEO_DURATION);
        videoProgress.setIndeterminate(false);


        // Animates the bar's progress property linearly from 0 to 15000 over 15000 ms, so the
        // progress value tracks elapsed milliseconds.
        progressAnimator = ObjectAnimator.ofInt(videoProgress, "progress", 0, (int) MAXIMUM_VIDEO_DURATION);
        progressAnimator.setInterpolator(new LinearInterpolator());
        progressAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Cleared before pressing so the stop branch does not cancel a finished animator;
                // progress is then 15000, above the minimum, so the stop goes ahead.
                progressAnimator = null;

                // Skips the automatic stop when the fragment is no longer attached to an activity.
                if (getActivity() != null) {
                    cameraButtonClicked();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                animation.removeAllListeners();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        progressAnimator.setDuration(MAXIMUM_VIDEO_DURATION);
        progressAnimator.start();
    }

    /**
     * Called when the controlling drawer is moved somehow
     *
     * @param position a value between 0 and 1 indicating the position of the drawer
     */
    private void drawerPositionUpdated(float position) {
        // Stored before the view check so later offset animation frames can reuse it even if the
        // view did not exist yet.
        mCurrentDrawerPosition = position;

        if (getView() == null) {
            return;
        }

        // Positions outside 0 to 1 hide the view completely.
        if ((position < 0) || (position > 1)) {
            getView().setAlpha(0);
            getView().setVisibility(View.GONE);
        } else {
            // The fade is quadratic: position 0.5 gives alpha 0.25 and a Y of minus 25 dp minus
            // the navigation offset.
            float alpha = (1 - position) * (1 - position);
            getView().setAlpha(alpha);
            float dp = DisplayUtilities.getDP(getActivity(), 50);
            getView().setY((-1 * dp * position) - mSystemUiOffset);

            // Alpha reaches 0 only at position 1, where the view is hidden instead of drawn
            // transparent.
            if (alpha <= 0.0f) {
                getView().setVisibility(View.GONE);
            } else {
                getView().setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * VIDEO_START means a press starts recording, VIDEO_STOP means a recording is running, and
     * PHOTO means a press takes a still image.
     */
    private enum CameraButtonState {VIDEO_START, VIDEO_STOP, PHOTO}
}
