/*
 * Shows the secondary AR controls over the camera view: delete, recenter, mute/unmute, play/pause,
 * text editing and an open-gallery button. Callbacks are built in onAttach, subscribed to static
 * events in onViewCreated and released in onDestroyView, and the click listeners publish the
 * BUTTON_PRESSED events. Drawer drags, hologram state changes and the show/hide animator all feed
 * a single float "position" into updateControlsPosition. There, 0 to 1 means fully shown, 1 to 2
 * fades the group out while sliding it up, and anything outside that range hides it.
 * mDrawerPosition, mIsHologramControlsVisible and mVisibilityAnimator are shared by these paths
 * and decide which of them moves the hologram controls.
 */
package com.welreno.tango.player.ar.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.welreno.holo.android.R;
import com.welreno.holo.context.HoloApplication;
import com.welreno.holo.ui.store.adapters.PoseBrowseAdapter;
import com.welreno.tango.player.MainActivity;
import com.welreno.tango.player.ar.CaptureManager;
import com.welreno.tango.player.core.HoloFragment;
import com.welreno.tango.player.drawer.RecentPoseAdapter;
import com.welreno.tango.player.drawer.controller.HoloDrawerDragController;
import com.welreno.tango.player.unity.HologramInterface;
import com.welreno.tango.player.unity.HologramManager;
import com.welreno.tango.player.unity.HvrHologramInterface;
import com.welreno.tango.player.unity.TextHologramInterface;
import com.welreno.tango.player.utilities.Action;
import com.welreno.tango.player.utilities.DisplayUtilities;
import com.welreno.tango.player.utilities.Event;
import com.welreno.tango.player.utilities.UIAction;
import com.welreno.tango.player.views.KeyboardEditText;

import java.io.File;
import java.util.List;

public class SecondaryControlsFragment extends HoloFragment {
    public static final String TAG = SecondaryControlsFragment.class.getSimpleName();

    //Events
    public static final Event<Void> BUTTON_PRESSED_PLAY = new Event<>();
    /**
     * Static events shared by every instance of this fragment, fired from the click listeners
     * below.
     */
    public static final Event<Void> BUTTON_PRESSED_PAUSE = new Event<>();
    public static final Event<Void> BUTTON_PRESSED_MUTE = new Event<>();
    public static final Event<Void> BUTTON_PRESSED_UNMUTE = new Event<>();
    public static final Event<Void> BUTTON_PRESSED_TRASH = new Event<>();
    public static final Event<Void> BUTTON_PRESSED_RESET = new Event<>();
    public static final Event<Void> BUTTON_PRESSED_RECENTER = new Event<>();

    /**
     * Built in onAttach, so they exist before onViewCreated registers them; the same instances
     * must be passed to deregister in onDestroyView.
     */
    private UIAction<Void> hologramStateUpdatedAction;
    private UIAction<Void> videoCaptureStartAction;
    private UIAction<Void> videoCaptureStoppedAction;
    private Action<String> posePlacedRecentsAction;
    private Action<String> posePlacedBrowseAction;

    private UIAction<Boolean> poseHologramMuteStateChangedAction;
    private UIAction<Boolean> poseHologramPlayStateChangedAction;

    /**
     * Forwards drawer drag positions to drawerPositionUpdated; it is registered only when the host
     * activity supplies a drag controller.
     */
    private Action<Float> drawerPositionEventAction;

    /**
     * Length in milliseconds of the hologram-controls show/hide animation.
     */
    private static final long ANIMATED_SHOW_HIDE_DURATION = 225;

    //booleans
    private boolean mIsHologramControlsVisible = false;
    /**
     * Cleared while video capture runs so drawer moves do not bring the gallery button back.
     */
    private boolean mIsGalleryControlsVisible = true;
    /**
     * True when the text hologram holds non-empty text, as last read by
     * updateTextButtonVisibility.
     */
    private boolean mIsText;

    private HoloDrawerDragController holoDrawerDragController;

    /**
     * Non-null only while a show/hide animation is running; drawerPositionUpdated leaves the
     * hologram controls alone during that time.
     */
    private ValueAnimator mVisibilityAnimator;
    /**
     * Whichever half of the press flash (fade-in or fade-out) is current, so a new press can
     * cancel it.
     */
    private ValueAnimator mButtonPressAnimator;
    /**
     * Last drawer position on the same 0..2 scale used by updateControlsPosition; it is the target
     * when showing and the start when hiding.
     */
    private float mDrawerPosition = 0.0f;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The controller stays null for hosts that are not providers, and every later use of it is
        // guarded.
        if (context instanceof HoloDrawerDragController.Provider) {
            holoDrawerDragController = ((HoloDrawerDragController.Provider) context).getDrawerDragController();
        }

        // When an HVR hologram is loaded, the target position is forced to 1 (full alpha, no
        // offset) before the controls are animated in. If the controls are already visible, the
        // animated call does nothing.
        hologramStateUpdatedAction = new UIAction<Void>(getActivity()) {
            @Override
            public void invokeOnUi(Void arg) {
                HvrHologramInterface hologram = HvrHologramInterface.getInstance();
                boolean updateDrawer = hologram != null && !hologram.isEmpty();
                mDrawerPosition = updateDrawer ? 1 : mDrawerPosition;

                updateControlVisibilityAnimated(true);
            }
        };
        videoCaptureStartAction = new UIAction<Void>(getActivity()) {
            @Override
            public void invokeOnUi(Void arg) {
                // Hides the text group, recenter and gallery buttons while recording. Position 2
                // gives the gallery button alpha 0, and the flag keeps drawer moves from
                // re-showing it.
                getView().findViewById(R.id.hologram_controls_text_group).setVisibility(View.GONE);
                getView().findViewById(R.id.hologram_recenter_button).setVisibility(View.GONE);
                getView().findViewById(R.id.secondary_controls_open_gallery).setVisibility(View.GONE);
                updateControlsPosition(2, R.id.secondary_controls_open_gallery);
                mIsGalleryControlsVisible = false;
            }
        };
        videoCaptureStoppedAction = new UIAction<Void>(getActivity()) {
            @Override
            public void invokeOnUi(Void arg) {
                // Restores the buttons after recording. Position 1 puts the gallery button back at
                // full alpha with no offset.
                getView().findViewById(R.id.hologram_controls_text_group).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.hologram_controls_text_group).setVisibility(View.GONE);
                getView().findViewById(R.id.hologram_delete_button).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.hologram_recenter_button).setVisibility(View.VISIBLE);
                updateControlsPosition(1, R.id.secondary_controls_open_gallery);
                mIsGalleryControlsVisible = true;
            }
        };
        // A pose picked from recents goes into placement mode when the hologram is empty or new,
        // and otherwise only selects the hologram already there.
        posePlacedRecentsAction = (poseId) -> {
            if (HvrHologramInterface.getInstance() == null) {
                return;
            }
            if (HvrHologramInterface.getInstance().isEmpty()) {
                HvrHologramInterface.getInstance().enterPlacementMode();
            } else if (HvrHologramInterface.getInstance().isNew()) {
                HvrHologramInterface.getInstance().enterPlacementMode();
            } else {
                HvrHologramInterface.getInstance().setSelected();
            }
            // If the hologram is muted, the unmute icon is flashed so the muted state is visible
            // after placing.
            if (HvrHologramInterface.getInstance().isMuted()) {
                animateButtonPress(((ImageView)getView().findViewById(R.id.hologram_unmute_button)).getDrawable());
            }

        };
        // A pose picked from the browse list always enters placement mode, with the same
        // muted-state flash as for recents.
        posePlacedBrowseAction = (poseId) -> {
            HvrHologramInterface.getInstance().enterPlacementMode();
            if (HvrHologramInterface.getInstance().isMuted()) {
                animateButtonPress(((ImageView)getView().findViewById(R.id.hologram_unmute_button)).getDrawable());
            }
        };
        // The Boolean argument is ignored; button visibility is rebuilt from the current
        // hologram's state.
        poseHologramMuteStateChangedAction = new UIAction<Boolean>(getActivity()) {
            @Override
            public void invokeOnUi(Boolean arg) {
                updateHologramButtonVisibility();
            }
        };
        // Same rebuild as for mute, triggered by play-state changes.
        poseHologramPlayStateChangedAction = new UIAction<Boolean>(getActivity()) {
            @Override
            public void invokeOnUi(Boolean arg) {
                updateHologramButtonVisibility();
            }
        };

        drawerPositionEventAction = (position)-> drawerPositionUpdated(position);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_core_secondary_controls, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // TRASH fires before the hologram is cleared, then the controls are animated out.
        view.findViewById(R.id.hologram_delete_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                BUTTON_PRESSED_TRASH.invoke();
                HvrHologramInterface hologram = HvrHologramInterface.getInstance();
                if (hologram != null) {
                    hologram.clearHologram();
                }

                updateControlVisibilityAnimated(false);
            }
        });

        // Recenters only when a hologram is loaded, but RECENTER is published in every case.
        view.findViewById(R.id.hologram_recenter_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                HvrHologramInterface hologram = HvrHologramInterface.getInstance();
                if (hologram != null && !hologram.isEmpty()) {
                    hologram.recenter();
                }
                BUTTON_PRESSED_RECENTER.invoke();
            }
        });

        // Swaps in the unmute button and flashes its icon, which is the one now on screen.
        view.findViewById(R.id.hologram_mute_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                HvrHologramInterface hologram = HvrHologramInterface.getInstance();
                if (hologram != null) {
                    hologram.setMuted(true);
                }

                getView().findViewById(R.id.hologram_mute_button).setVisibility(View.GONE);
                getView().findViewById(R.id.hologram_unmute_button).setVisibility(View.VISIBLE);
                BUTTON_PRESSED_MUTE.invoke();
                animateButtonPress(((ImageView)getView().findViewById(R.id.hologram_unmute_button)).getDrawable());

            }
        });

        // Swaps back to the mute button and flashes the mute icon.
        view.findViewById(R.id.hologram_unmute_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                HvrHologramInterface hologram = HvrHologramInterface.getInstance();
                if (hologram != null) {
                    hologram.setMuted(false);
                }

                getView().findViewById(R.id.hologram_mute_button).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.hologram_unmute_button).setVisibility(View.GONE);
                BUTTON_PRESSED_UNMUTE.invoke();
                animateButtonPress(((ImageView)getView().findViewById(R.id.hologram_mute_button)).getDrawable());

            }
        });

        // Inside these listeners `view` is the clicked button, so the flash uses the play or pause
        // icon that was just pressed.
        view.findViewById(R.id.hologram_play_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                HvrHologramInterface hologram = HvrHologramInterface.getInstance();
                if (hologram != null) {
                    hologram.setPlaying(true);
                }

                getView().findViewById(R.id.hologram_pause_button).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.hologram_play_button).setVisibility(View.GONE);
                BUTTON_PRESSED_PLAY.invoke();
                animateButtonPress(((ImageView)view).getDrawable());

            }
        });

        view.findViewById(R.id.hologram_pause_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                HvrHologramInterface hologram = HvrHologramInterface.getInstance();
                if (hologram != null) {
                    hologram.setPlaying(false);
                }

                getView().findViewById(R.id.hologram_pause_button).setVisibility(View.GONE);
                getView().findViewById(R.id.hologram_play_button).setVisibility(View.VISIBLE);
                BUTTON_PRESSED_PAUSE.invoke();
                animateButtonPress(((ImageView)view).getDrawable());

            }
        });

        // Wires the text-hologram set/clear buttons, the edit field and its keyboard listener.
        setTextButtonListeners(view);

        ImageButton openGalleryButton = view.findViewById(R.id.secondary_controls_open_gallery);
        openGalleryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).openGalleryFragment();
                }
            }
        });
        // Each registration here is mirrored by a deregister in onDestroyView.
        HologramManager.HOLOGRAM_STATE_UPDATED.register(hologramStateUpdatedAction);
        CaptureManager.VIDEO_CAPTURE_START.register(videoCaptureStartAction);
        CaptureManager.VIDEO_CAPTURE_STOPPED.register(videoCaptureStoppedAction);
        RecentPoseAdapter.POSE_PLACED_RECENTS.register(posePlacedRecentsAction);
        PoseBrowseAdapter.POSE_PLACED_BROWSE.register(posePlacedBrowseAction);
        HvrHologramInterface.POSE_HOLOGRAM_MUTE_STATE_CHANGED.register(poseHologramMuteStateChangedAction);
        HvrHologramInterface.POSE_HOLOGRAM_PLAY_STATE_CHANGED.register(poseHologramPlayStateChangedAction);
        // Setting the flag to true and then asking for false guarantees a hide animator is
        // created. end() jumps it straight to 2, where alpha is 1-(2-1)^2 = 0, so the group starts
        // hidden with no visible animation. Its end listener then clears mVisibilityAnimator.
        mIsHologramControlsVisible = true;
        updateControlVisibilityAnimated(false);
        mVisibilityAnimator.end();

        // Drawer events start only after the view exists, because drawerPositionUpdated moves
        // views.
        if (holoDrawerDragController != null) {
            holoDrawerDragController.registerForPositionEvent(drawerPositionEventAction);
        }

    }

    @Override
    public void onDestroyView() {
        // Unhooks every callback registered in onViewCreated before the view is torn down.
        HologramManager.HOLOGRAM_STATE_UPDATED.deregister(hologramStateUpdatedAction);
        CaptureManager.VIDEO_CAPTURE_START.deregister(videoCaptureStartAction);
        CaptureManager.VIDEO_CAPTURE_STOPPED.deregister(videoCaptureStoppedAction);
        RecentPoseAdapter.POSE_PLACED_RECENTS.deregister(posePlacedRecentsAction);
        PoseBrowseAdapter.POSE_PLACED_BROWSE.deregister(posePlacedBrowseAction);
        HvrHologramInterface.POSE_HOLOGRAM_MUTE_STATE_CHANGED.deregister(poseHologramMuteStateChangedAction);
        HvrHologramInterface.POSE_HOLOGRAM_PLAY_STATE_CHANGED.deregister(poseHologramPlayStateChangedAction);

        if (holoDrawerDragController != null) {
            holoDrawerDragController.deregisterForPositionEvent(drawerPositionEventAction);
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Hides system navigation each time the fragment resumes.
        DisplayUtilities.hideNavigation(getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();

        // A loaded HVR hologram is recentered on non-Tango devices. On Tango devices it is
        // selected and put back into placement mode.
        HvrHologramInterface hvrHologram = HvrHologramInterface.getInstance();
        if (hvrHologram != null && !hvrHologram.isEmpty()) {
            if (!HoloApplication.isTango()) {
                //Non-Tango devices recenter instead of entering placement mode.
                hvrHologram.recenter();
            } else {
                hvrHologram.setSelected();
                hvrHologram.enterPlacementMode();
            }
        }

    }

    /**
     * The edit field is referenced by every listener below, so it is looked up once and captured
     * as final.
     */
    private void setTextButtonListeners(View view) {
        final KeyboardEditText editText = view.findViewById(R.id.hologram_text_edit_text);

        //Hologram text button listeners
        view.findViewById(R.id.hologram_text_set_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the keyboard with the hologram's current text, places the cursor at its
                // end and puts the text hologram into placement mode.
                TextHologramInterface textHologram = TextHologramInterface.getInstance();
                if (textHologram != null) {
                    editText.requestFocusAndKeyboard();
                    String currentText = textHologram.getText();
                    editText.setText(currentText);
                    editText.setSelection(currentText.length());
                    textHologram.enterPlacementMode();
                }
            }
        });

        view.findViewById(R.id.hologram_text_clear_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the text hologram, then refreshes the clear button, which hides once the
                // text is empty.
                TextHologramInterface textHologram = TextHologramInterface.getInstance();
                if (textHologram != null) {
                    textHologram.clearHologram();
                    updateTextButtonVisibility();
                }
            }
        });

        // Every edit pushes the whole current text to the text hologram; `+ ""` turns the
        // CharSequence into a String.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                TextHologramInterface textHologram = TextHologramInterface.getInstance();
                if (textHologram != null) {
                    textHologram.setText(charSequence + "");
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        editText.setOnKeyboardListener(new KeyboardEditText.KeyboardListener() {
            @Override
            public void onStateChanged(KeyboardEditText keyboardEditText, boolean isOpen) {
                // With the keyboard open, the edit field expands to full width and content height.
                // When it closes, the field shrinks to 0x0 so it stays in the layout but takes no
                // space, and navigation is hidden again as in onResume.
                if (isOpen) {
                    editText.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                    editText.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    editText.requestLayout();
                    updateTextButtonVisibility();
                    DisplayUtilities.showKeyboard(getActivity());
                } else {
                    editText.getLayoutParams().width = 0;
                    editText.getLayoutParams().height = 0;
                    editText.requestLayout();
                    updateTextButtonVisibility();
                    DisplayUtilities.hideKeyboard(getActivity(), keyboardEditText.getWindowToken());
                    DisplayUtilities.hideNavigation(getActivity());
                }
            }
        });
    }

    /**
     * Reads the hologram from HologramManager rather than the HVR singleton. For a non-HVR or null
     * hologram, it falls back to the unmuted, playing layout (mute and pause shown). The text
     * buttons are refreshed first in every case.
     */
    private void updateHologramButtonVisibility() {
        HologramInterface hologram = HologramManager.getCurrentHologram();
        updateTextButtonVisibility();
        if (hologram != null && hologram instanceof HvrHologramInterface) {
            HvrHologramInterface hvrHologram = (HvrHologramInterface) hologram;
            if (hvrHologram.isMuted()) {
                getView().findViewById(R.id.hologram_mute_button).setVisibility(View.GONE);
                getView().findViewById(R.id.hologram_unmute_button).setVisibility(View.VISIBLE);
            } else {
                getView().findViewById(R.id.hologram_mute_button).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.hologram_unmute_button).setVisibility(View.GONE);
            }

            if (hvrHologram.isPlaying()) {
                getView().findViewById(R.id.hologram_pause_button).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.hologram_play_button).setVisibility(View.GONE);
            } else {
                getView().findViewById(R.id.hologram_pause_button).setVisibility(View.GONE);
                getView().findViewById(R.id.hologram_play_button).setVisibility(View.VISIBLE);
            }
        } else {
            getView().findViewById(R.id.hologram_mute_button).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.hologram_unmute_button).setVisibility(View.GONE);

            getView().findViewById(R.id.hologram_pause_button).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.hologram_play_button).setVisibility(View.GONE);
        }
    }

    /**
     * mIsText and the clear button change only when a text hologram exists. The text group is set
     * to GONE on every call, whether or not one does.
     */
    public void updateTextButtonVisibility() {
        TextHologramInterface textHologram = TextHologramInterface.getInstance();
        if (textHologram != null) {
            mIsText = !textHologram.getText().equals("");
            if (mIsText) {
                getView().findViewById(R.id.hologram_text_clear_button).setVisibility(View.VISIBLE);
            } else {
                getView().findViewById(R.id.hologram_text_clear_button).setVisibility(View.GONE);
            }
        }

        getView().findViewById(R.id.hologram_controls_text_group).setVisibility(View.GONE);
    }

    /**
     * The position is stored even without a view, so a later animation starts or ends from it. The
     * gallery button follows the drawer unless capture hid it. The hologram controls follow only
     * when visible and no show/hide animator is running, so a drag does not fight the animation.
     */
    public void drawerPositionUpdated(float position) {
        mDrawerPosition = position;
        if (getView() != null) {
            updateTextButtonVisibility();

            if (mIsGalleryControlsVisible) {
                updateControlsPosition(position, R.id.secondary_controls_open_gallery);
            }
            if (mIsHologramControlsVisible && mVisibilityAnimator == null) {
                updateControlsPosition(position, R.id.hologram_controls_group);
            }
        }
    }

    /**
     * The argument is the wanted visibility, and a call that matches the current flag does
     * nothing. A running animator is cancelled and replaced.
     */
    public void updateControlVisibilityAnimated(boolean isActivelyRespondingToImageSelected) {
        if (mIsHologramControlsVisible != isActivelyRespondingToImageSelected) {
            updateHologramButtonVisibility();
            if (mVisibilityAnimator != null) {
                mVisibilityAnimator.cancel();
                mVisibilityAnimator = null;
            }
            mIsHologramControlsVisible = isActivelyRespondingToImageSelected;
            // Turns the root view's Y into position units as Y / (-50dp) + 1. For example, Y = 0
            // gives 1 and Y = -50dp gives 2.
            float currentRealPosition = (getView().getY() / (-DisplayUtilities.getDP(getActivity(), 50)) + 1.0f);
            // Showing animates from that measured position to mDrawerPosition. Hiding animates
            // from mDrawerPosition to 2, where alpha reaches 0; from 0.5 that is 0.5 to 2 over 225
            // ms.
            float start = mIsHologramControlsVisible ? currentRealPosition : mDrawerPosition;
            mVisibilityAnimator = ValueAnimator.ofFloat(start, mIsHologramControlsVisible ? mDrawerPosition : 2);
            mVisibilityAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                   // Each frame moves only the hologram controls group, using the same mapping as
                   // a drawer drag.
                   updateControlsPosition((float)valueAnimator.getAnimatedValue(), R.id.hologram_controls_group);
                }
            });

            mVisibilityAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // Android also calls this after cancel(). Clearing the field hands the
                    // controls back to drawer updates.
                    mVisibilityAnimator = null;
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });

            mVisibilityAnimator.setDuration(ANIMATED_SHOW_HIDE_DURATION);

            mVisibilityAnimator.start();
        }
    }

    /**
     * Returns with no change when the list is empty or its first path ends in ".temp". Otherwise
     * it loads that first file into the gallery button with Glide on the UI thread, because the
     * view may only be touched there.
     */
    private void updateGalleryButtonImage(final List<String> files) {
        if (files.size() == 0 || files.get(0).endsWith(".temp")) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ImageButton openGalleryButton = getView().findViewById(R.id.secondary_controls_open_gallery);

                Glide.with(getActivity())
                        .load(Uri.fromFile(new File(files.get(0))))
                        .into(openGalleryButton);
            }
        });
    }

    /**
     * Flashes a drawable over the controls: it fades to 0.75 alpha in 100 ms, then fades to 0 over
     * 600 ms while growing to twice its size. A flash still running is cancelled first.
     */
    public void animateButtonPress(Drawable drawable) {
        final ImageView animateView = getView().findViewById(R.id.hologram_controls_button_view);
        if (mButtonPressAnimator != null) {
            mButtonPressAnimator.cancel();
        }
        // Scale is reset because a cancelled fade-out can leave the view enlarged.
        animateView.setScaleX(1);
        animateView.setScaleY(1);
        animateView.setImageDrawable(drawable);
        animateView.setAlpha(0);
        animateView.setVisibility(View.VISIBLE);
        final ValueAnimator showAnimation = ObjectAnimator.ofFloat(animateView, "alpha", 0, 0.75f);
        final ValueAnimator hideAnimation = ObjectAnimator.ofFloat(animateView, "alpha", 0.75f, 0.f);
        showAnimation.addListener(new Animator.AnimatorListener() {
            // Android calls onAnimationEnd after a cancel as well. This flag stops a cancelled
            // fade-in from starting its fade-out.
            boolean cancelled = false;

            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (!cancelled) {
                    // The fade-out becomes the current animator so the next press can cancel it.
                    mButtonPressAnimator = hideAnimation;
                    hideAnimation.start();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                cancelled = true;
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });

        hideAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // The overlay is removed when the fade-out ends, including when it ends by cancel.
                animateView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });

        hideAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Scale is 1 plus the fraction; at the halfway point that is 1.5.
                animateView.setScaleX(1.0f + valueAnimator.getAnimatedFraction());
                animateView.setScaleY(1.0f + valueAnimator.getAnimatedFraction());
            }
        });
        hideAnimation.setDuration(600);
        showAnimation.setDuration(100);
        mButtonPressAnimator = showAnimation;
        mButtonPressAnimator.start();

    }

    /**
     * Maps a 0..2 position onto one view. From 0 to 1 it has full alpha and no offset. From 1 to
     * 2, alpha is 1-(p-1)^2 and the view moves up by 50dp*(p-1). For example, p = 1.5 gives alpha
     * 0.75 and a 25dp lift. Outside 0..2 the view is hidden at once.
     */
    public void updateControlsPosition(float position, int resourceId ) {
        if (getView() != null) {
            if (position < 0 || position > 2) {
                getView().findViewById(resourceId).setAlpha(0);
                getView().findViewById(resourceId).setVisibility(View.GONE);
                return;
            }
            float alphaProgress = 1.f - (position - 1) * (position -1);
            // alphaProgress is computed for every position but used only above 1, where the fade
            // applies.
            float alpha = position < 1.f ? 1.f : alphaProgress;
            getView().findViewById(resourceId).setAlpha(alpha);
            float buttonHeight = DisplayUtilities.getDP(getActivity(), 50);
            if (position > 1) {
                getView().findViewById(resourceId).setTranslationY(-1 * buttonHeight * (position - 1));
            } else {
                getView().findViewById(resourceId).setTranslationY(0);
            }

            // The view becomes GONE once alpha reaches 0 (for example at p = 2), so it no longer
            // takes touches.
            if (alpha <= 0) {
                getView().findViewById(resourceId).setVisibility(View.GONE);
            } else {
                getView().findViewById(resourceId).setVisibility(View.VISIBLE);
            }

        }

    }
}
