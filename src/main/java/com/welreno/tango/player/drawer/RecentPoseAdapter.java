/*
 * Feeds the drawer's strip of recently used poses. The list comes from PoseManager, is cut to
 * RECENT_POSES_COUNT, and is followed by one extra slot with no pose that acts as a "more poses"
 * tile. The constructor loads the list and subscribes to three events that each reload it on the
 * UI thread, so release must be called to unsubscribe them. Taps are not handled by normal click
 * listeners: each bound button is handed to the DrawerDragController together with its action,
 * which then fires POSE_PLACED_RECENTS or ON_MORE_POSES_CLICKED.
 */
package com.welreno.tango.player.drawer;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.welreno.holo.android.R;
import com.welreno.holo.data.model.Pose;
import com.welreno.tango.player.drawer.controller.DrawerDragController;
import com.welreno.tango.player.model.browse.managers.PoseManager;
import com.welreno.tango.player.unity.HologramManager;
import com.welreno.tango.player.unity.HvrHologramInterface;
import com.welreno.tango.player.utilities.Action;
import com.welreno.tango.player.utilities.Event;
import com.welreno.tango.player.utilities.UIAction;

import java.util.List;

public class RecentPoseAdapter extends RecyclerView.Adapter<RecentPoseViewHolder> {
    public static final int RECENT_POSES_COUNT = 20;
    private Activity mActivity;
    private DrawerDragController mDrawerDragController;

    /**
     * Static, so every adapter instance shares it; it carries the id of the pose placed from this
     * strip.
     */
    public static final Event<String> POSE_PLACED_RECENTS = new Event<>();
    public final Event<Void> ON_MORE_POSES_CLICKED = new Event<>();

    private List<Pose> mPoses;
    private UIAction<Void> mPosesLoadedAction;
    private UIAction<Pose> mPoseUpdatedAction;
    private UIAction<String> mHologramDeselectedAction;

    public RecentPoseAdapter(final Activity activity, DrawerDragController drawerDragController) {
        mActivity = activity;
        mDrawerDragController = drawerDragController;
        updateRecentPoses();


        // Stable ids come from getItemId, which returns each valid pose's unique int.
        setHasStableIds(true);

        // Each listener is kept in a field so that release can deregister the same instance.
        PoseManager.POSES_LOADED.register(mPosesLoadedAction = new UIAction<Void>(mActivity) {
            @Override
            public void invokeOnUi(Void aVoid) {
                updateRecentPoses();
            }
        });
        Pose.POSE_UPDATED.register(mPoseUpdatedAction = new UIAction<Pose>(mActivity) {
            @Override
            public void invokeOnUi(Pose pose) {
                updateRecentPoses();
            }
        });
        HvrHologramInterface.POSE_HOLOGRAM_DESELECTED.register(mHologramDeselectedAction = new UIAction<String>(mActivity) {
            @Override
            public void invokeOnUi(String id) {
                updateRecentPoses();
            }
        });
    }

    /**
     * Drops the listeners registered in the constructor, for when the activity is destroyed.
     */
    public void release() {
        PoseManager.POSES_LOADED.deregister(mPosesLoadedAction);
        Pose.POSE_UPDATED.deregister(mPoseUpdatedAction);
        HvrHologramInterface.POSE_HOLOGRAM_DESELECTED.deregister(mHologramDeselectedAction);
    }

    public void updateRecentPoses() {
        mPoses = PoseManager.getRecentPoses();
        // Caps the list, so a recent list of 25 poses keeps only its first 20.
        if (mPoses.size() > RECENT_POSES_COUNT) {
            mPoses = mPoses.subList(0, RECENT_POSES_COUNT);
        }
        // Rebinds every row, including the trailing "more" tile.
        notifyDataSetChanged();
    }

    @Override
    public RecentPoseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        FrameLayout fl = new FrameLayout(mActivity);
        View.inflate(mActivity, R.layout.drawer_pose, fl);
        return new RecentPoseViewHolder(mActivity, fl);
    }

    @Override
    public void onBindViewHolder(RecentPoseViewHolder holder, int position) {
        final Pose pose = getPose(position);
        holder.setPose(getPose(position));
        Action<Void> onClickAction = new Action<Void>() {
            @Override
            public void invoke(Void aVoid) {

                // A null pose is the trailing "more" tile, which clears the current hologram and
                // asks for the full pose browser. A pose that is valid but not downloaded does
                // nothing on tap.
                if (pose == null) {
                    //Disable gizmo
                    HologramManager.setCurrentHologram(null);

                    //Open up more poses
                    ON_MORE_POSES_CLICKED.invoke();
                } else if (!pose.isValid()) {
                    // An invalid pose is not placed; the list is reloaded instead so the stale
                    // entry drops out.
                    updateRecentPoses();
                    return;
                } else if (pose.isDownloaded()) {
                    //Place the pose
                    pose.setAsCurrentHologram(false);
                    POSE_PLACED_RECENTS.invoke(pose.getId());
                }
            }
        };


        View poseButton = holder.getView().findViewById(R.id.pose_button);
        // The button is made non-clickable, and the drag controller is given onClickAction to run
        // for it instead.
        poseButton.setClickable(false);
        mDrawerDragController.registerChildView(poseButton, onClickAction);
    }

    private Pose getPose(int position) {
        Pose pose = null;
        // Any position past the last pose, which is only the extra last slot, gives null.
        if (position < mPoses.size()) {
            pose = mPoses.get(position);
        }
        return pose;
    }


    @Override
    public long getItemId(int position) {
        // The "more" slot and any invalid pose both get -1, while valid poses use their unique
        // int.
        long id = -1;

        if (position <= mPoses.size() - 1) {
            Pose pose = mPoses.get(position);
            if (pose != null && pose.isValid()) {
                id = pose.getUniqueInt();

            }
        }

        return id;
    }

    @Override
    public int getItemCount() {
        // One more than the pose count, for the trailing "more" tile, so an empty list still shows
        // that tile.
        return mPoses.size() + 1;
    }
}
