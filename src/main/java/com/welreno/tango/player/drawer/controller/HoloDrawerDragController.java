/*
 * Adds this app's drawer rules on top of DrawerDragController. setupBehaviour wires the store
 * fragment, the recent-poses strip and a fullscreen background into app events that move the
 * drawer between CLOSED, OPEN and FULLSCREEN. While a video capture runs, mFullscreenLocked keeps
 * the drawer out of FULLSCREEN in three ways: it clamps drag positions, rewrites FULLSCREEN
 * requests to OPEN, and tells the drag handle to show its locked look. Entering and leaving
 * fullscreen starts and stops camera hibernation and refreshes the store and recent-pose data.
 * Listeners are registered without being stored, so each call to setupBehaviour adds another set.
 */
package com.welreno.tango.player.drawer.controller;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.welreno.holo.data.model.Pose;
import com.welreno.holo.ui.store.HoloStoreFragment;
import com.welreno.holo.ui.store.adapters.PoseBrowseAdapter;
import com.welreno.tango.player.CameraHibernator;
import com.welreno.tango.player.MainActivity;
import com.welreno.tango.player.ar.CaptureManager;
import com.welreno.tango.player.drawer.RecentPoseAdapter;
import com.welreno.tango.player.model.browse.utilities.PoseUtilities;
import com.welreno.tango.player.unity.HologramInterface;
import com.welreno.tango.player.unity.HologramManager;
import com.welreno.tango.player.unity.HvrHologramInterface;
import com.welreno.tango.player.utilities.Action;
import com.welreno.tango.player.utilities.BackButtonProvider;
import com.welreno.tango.player.utilities.UIAction;

public class HoloDrawerDragController extends DrawerDragController{

    private View mFullscreenBackground;
    /**
     * True between the video capture start event and the stopping event.
     */
    private boolean mFullscreenLocked;

    public HoloDrawerDragController(Activity activity, DrawerDragHandle dragHandle, View drawerView, View fullscreenView, View backgroundDragView) {
        super(activity, dragHandle, drawerView, fullscreenView, backgroundDragView);
    }

    public void setupBehaviour(final HoloStoreFragment holoStoreFragment, final RecyclerView recentPoses, final RecentPoseAdapter recentPoseAdapter, final View fullscreenBackground) {
        setFullscreenFragment(holoStoreFragment);
        setFullscreenHandlePosition(holoStoreFragment);
        mFullscreenBackground = fullscreenBackground;
        registerChildView(recentPoses);

        //pop backstack on backstack else animate out
        BackButtonProvider backButtonProvider = (BackButtonProvider) getActivity();
        backButtonProvider.registerBackButtonListener(new BackButtonProvider.BackButtonListener() {
            @Override
            public boolean onBackButton() {
                // Back is consumed only in fullscreen at the root of the store's back stack, where
                // it returns the drawer to OPEN; otherwise it is left to other handlers.
                if (holoStoreFragment.getBackstackCount() == 0 && getState() == DrawerState.FULLSCREEN) {
                    moveToState(DrawerState.OPEN);
                    return true;
                }
                return false;
            }
        });
        holoStoreFragment.setNoBackStackAction(new Action<Void>() {
            @Override
            public void invoke(Void nothing) {
                moveToState(DrawerState.OPEN);
            }
        });


        HologramManager.HOLOGRAM_STATE_UPDATED.register(new Action<Void>() {
            @Override
            public void invoke(Void aVoid) {
                // The event may fire off the main thread. In that case the action re-posts itself
                // to the UI thread, and it drops the event when there is no activity.
                if (Looper.getMainLooper() != Looper.myLooper()) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                invoke(null);
                            }
                        });
                    }
                    return;
                }
                boolean hologramIsSet = HologramManager.getCurrentHologram() != null;
                recentPoseAdapter.updateRecentPoses();
                HvrHologramInterface hologram = HvrHologramInterface.getInstance();
                boolean hvrHasContent = hologram != null && !hologram.isEmpty();
                // The drawer closes when no hologram is selected but the HVR view still holds
                // content.
                if (!hologramIsSet && hvrHasContent) {
                    moveToState(DrawerState.CLOSED);
                }
            }
        });
        PoseBrowseAdapter.POSE_PLACED_BROWSE.register(new Action<String>() {
            @Override
            public void invoke(String uid) {
                moveToState(DrawerState.OPEN);
            }
        });
        PoseUtilities.POSE_PLACED_DOWNLOAD_NOTIFICATION.register(new Action<Pose>() {
            @Override
            public void invoke(Pose pose) {
                moveToState(DrawerState.OPEN);
            }
        });
        recentPoseAdapter.ON_MORE_POSES_CLICKED.register(new Action<Void>() {
            @Override
            public void invoke(Void aVoid) {
                moveToState(DrawerState.FULLSCREEN);
                holoStoreFragment.onDrawerMoreClicked();
            }
        });
        HvrHologramInterface.POSE_HOLOGRAM_SELECTED.register(new Action<String>() {
            @Override
            public void invoke(String uid) {
                // Scrolls back by the current horizontal offset, which brings the strip to its
                // start.
                recentPoses.smoothScrollBy(-recentPoses.computeHorizontalScrollOffset(),0);
            }
        });
        // One action is shared by three transform-start events; each of them closes the drawer.
        Action<HologramInterface> onTransformAction = new UIAction<HologramInterface>(getActivity()) {
            @Override
            public void invokeOnUi(HologramInterface args) {
                moveToState(DrawerState.CLOSED);
            }
        };

        CaptureManager.VIDEO_CAPTURE_START.register(new Action<Void>() {
            @Override
            public void invoke(Void aVoid) {
                mFullscreenLocked = true;
                // The negated lock is passed, so a click on the open drawer does not go fullscreen
                // during a capture.
                setDrawerOpenClickOpensFullscreen(!mFullscreenLocked);
            }
        });

        CaptureManager.VIDEO_CAPTURE_STOPPING.register(new Action<Void>() {
            @Override
            public void invoke(Void aVoid) {
                mFullscreenLocked = false;
                setDrawerOpenClickOpensFullscreen(!mFullscreenLocked);
            }
        });

        //When click on hologram it should move down to hologram for editing
        HologramInterface.HOLOGRAM_TRANSFORM_MOVE_IMMEDIATE.register(onTransformAction);
        HologramInterface.HOLOGRAM_TRANSFORM_ZOOM_STARTED.register(onTransformAction);
        HologramInterface.HOLOGRAM_TRANSFORM_ROTATE_STARTED.register(onTransformAction);

        registerForPositionEvent(new Action<Float>() {
            // A latch, so hibernation and data reloads run once per entry into and exit from
            // fullscreen rather than on every position update.
            private boolean mFullscreenOpen;

            @Override
            public void invoke(Float position) {
                // A float position is compared with the int state, so only a position exactly at
                // FULLSCREEN counts as open.
                if (position == DrawerDragController.DrawerState.FULLSCREEN) {
                    if (!mFullscreenOpen) {
                        mFullscreenOpen = true;
                        CameraHibernator.getInstance().startHibernation();
                        holoStoreFragment.updatePoseData();
                    }
                    return;
                } else if (mFullscreenOpen) {
                    mFullscreenOpen = false;
                    CameraHibernator.getInstance().stopHibernation();
                    recentPoseAdapter.updateRecentPoses();
                    MainActivity.MAIN_CAMERA_SELECTED.invoke();
                }
            }
        });

        holoStoreFragment.storeBackgroundUpdated.register(new Action<Drawable>() {
            @Override
            public void invoke(Drawable drawable) {
                fullscreenBackground.setBackground(drawable);
            }
        });
    }

    @Override
    protected void setCurrentPosition(float drawerScrollY) {
        // While locked, drag positions are kept between CLOSED and OPEN, so fullscreen cannot be
        // reached by hand.
        super.setCurrentPosition(mFullscreenLocked ? clamp(drawerScrollY, DrawerState.CLOSED, DrawerState.OPEN) : drawerScrollY);
    }

    @Override
    public void moveToState(@DrawerState int drawerState) {
        // While locked, a FULLSCREEN request is turned into OPEN; all other states pass through
        // unchanged.
        super.moveToState(mFullscreenLocked && drawerState == DrawerState.FULLSCREEN ? DrawerState.OPEN : drawerState);
    }

    @Override
    protected void updateDrawerPositions() {
        super.updateDrawerPositions();
        if (mFullscreenBackground != null) {
            // The background is hidden at or below OPEN. Above OPEN, with d = position − OPEN, its
            // alpha is (d·1.05 − 0.05)·1.33. That is 0 at d ≈ 0.048 and about 1 at d = 0.76 (0.798
            // − 0.05 = 0.748, times 1.33 ≈ 0.995).
            if (getPosition() <= DrawerState.OPEN) {
                mFullscreenBackground.setVisibility(View.GONE);
                mFullscreenBackground.setAlpha(0);
            } else {
                mFullscreenBackground.setVisibility(View.VISIBLE);
                mFullscreenBackground.setAlpha(((getPosition() - DrawerState.OPEN)*1.05f - 0.05f) * 1.33f);
            }
        }
    }

    @Override
    protected void updateDragHandlePosition(float percent) {
        super.updateDragHandlePosition(percent);
        // The lock is passed on every update, so the handle swaps its neutral image for the close
        // image during a capture.
        if (mFullscreenLocked) {
            getDragHandle().setFullscreenLocked(true);
        } else {
            getDragHandle().setFullscreenLocked(false);
        }
    }

    public interface Provider {
        HoloDrawerDragController getDrawerDragController();
    }
}
