/*
 * Binds one tile of the recent-poses strip: either the "more" tile when given null, or a pose's
 * thumbnail, name, gradient backdrop and a progress bar whose value and colors show the pose's
 * state. For a pose being downloaded, it registers a watcher with PoseDownloadManager. That
 * watcher animates the bar and switches to the finished look on completion, and it checks mPose so
 * that a recycled holder now bound to another pose is left alone. Thumbnails load through
 * PoseUtilities and Glide, and the previous request is cleared first so a late image cannot land
 * on a reused tile.
 */
package com.welreno.tango.player.drawer;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.liulishuo.filedownloader.model.FileDownloadStatus;
import com.welreno.holo.android.R;
import com.welreno.holo.data.model.Pose;
import com.welreno.tango.player.model.browse.managers.PoseDownloadManager;
import com.welreno.tango.player.model.browse.utilities.PoseUtilities;
import com.welreno.tango.player.unity.HvrHologramInterface;
import com.welreno.tango.player.utilities.UIAction;
import com.makeramen.roundedimageview.RoundedImageView;

public class RecentPoseViewHolder extends RecyclerView.ViewHolder {
    private View mView;
    private Activity mActivity;

    /**
     * The pose currently bound. The download watcher reads it at callback time to tell whether
     * this holder still shows the pose it watches.
     */
    private Pose mPose;
    /**
     * The Glide target of the last thumbnail request, kept so it can be cleared on rebind.
     */
    private Target mImageTarget;

    public RecentPoseViewHolder(Activity activity, View v) {
        super(v);

        mView = v;

        mActivity = activity;


    }

    public void setPose(Pose pose) {
        // Null is the trailing "more" tile: the thumbnail and progress are hidden, and the more
        // group and its label are shown.
        if (pose == null) {
            mView.findViewById(R.id.pose_thumbnail_group).setVisibility(View.GONE);
            mView.findViewById(R.id.drawer_pose_download_progress).setVisibility(View.GONE);
            mView.findViewById(R.id.pose_more_group).setVisibility(View.VISIBLE);
            ((TextView) mView.findViewById(R.id.pose_name)).setText(R.string.drawer_recent_pose_more);
        } else {
            mView.findViewById(R.id.pose_thumbnail_group).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.pose_more_group).setVisibility(View.GONE);
            boolean poseChanged = true;
            if (mPose != null && mPose.isValid() && mPose.getId().equals(pose.getId())) {
            }

            mPose = pose;
            final ImageView thumbnail = mView.findViewById(R.id.pose_thumbnail);
            View downloadingOverlay = mView.findViewById(R.id.pose_downloading_overlay);
            ProgressBar downloadProgress = mView.findViewById(R.id.drawer_pose_download_progress);
            RoundedImageView thumbnailBackground = mView.findViewById(R.id.pose_thumbnail_background);

            downloadProgress.setVisibility(View.VISIBLE);
            // mutate gives this bar its own drawable, so changing its colors does not change other
            // bars that share the same resource.
            GradientDrawable drawable = (GradientDrawable) downloadProgress.getProgressDrawable().mutate();
            final int startColor = 0xFFFFFFFF;

            // There are four looks. Downloading shows a dimmed thumbnail, the overlay and a white
            // bar driven by the watcher. The current hologram shows a full bar in the pose's own
            // colors. Downloaded but unused shows a full white bar. Anything else shows an empty
            // bar.
            if (mPose.isDownloading()) {
                thumbnail.setAlpha(0.66f);
                downloadingOverlay.setVisibility(View.VISIBLE);
                downloadProgress.setVisibility(View.VISIBLE);
                // Once registered, the watcher alone moves the bar's value during the download.
                setTransferListener(mPose);

                drawable.setColors(new int[]{startColor, startColor});
            } else {
                thumbnail.setAlpha(1f);
                downloadingOverlay.setVisibility(View.GONE);
                final HvrHologramInterface hologram = HvrHologramInterface.getInstance();

                // Compared with the pose id that the hologram interface reports; a null instance
                // means no pose counts as current.
                if (hologram != null && mPose.getId().equals(hologram.getPoseId())) {
                    //This is the current pose
                    downloadProgress.setProgress(100);
                    // OR-ing with 0xFF000000 sets the alpha byte to full, so both display colors
                    // are drawn opaque whatever alpha they carry.
                    drawable.setColors(new int[]{mPose.getDisplay().getBottomColorInt() | 0xFF000000, mPose.getDisplay().getTopColorInt() | 0xFF000000});
                } else if (mPose.isDownloadedUnused()) {
                    downloadProgress.setProgress(100);

                    drawable.setColors(new int[]{startColor, startColor});
                } else {
                    // Not downloaded: the bar is empty and its colors are left as they were.
                    downloadProgress.setProgress(0);
                }
                downloadProgress.requestLayout();
            }

            if (poseChanged) {
                thumbnailBackground.setImageDrawable(mPose.getGradientDrawable());

                TextView name = mView.findViewById(R.id.pose_name);
                name.setText(mPose.getName());
                // The earlier request is cancelled first; otherwise the bitmap for the tile's
                // previous pose could arrive after the new one and overwrite it.
                if (mImageTarget != null) {
                    Glide.clear(mImageTarget);
                    mImageTarget = null;
                }
                mImageTarget = PoseUtilities.loadThumbnail(mPose, mView.getContext(), new UIAction<Bitmap>(mActivity) {
                    @Override
                    public void invokeOnUi(Bitmap bitmap) {
                        thumbnail.setImageBitmap(bitmap);
                    }
                });
            }
        }
    }

    private void setTransferListener(final Pose pose) {
        PoseDownloadManager.registerListener(pose.getId(), new PoseDownloadManager.PoseTransferWatcher() {
            // Captured at registration, so each callback can compare it with whatever pose the
            // holder shows at that moment.
            private final String poseId = pose.getId();
            private Animator progressAnimator;

            @Override
            public void onProgressChanged(float v) {
                // Updates are ignored while the bound pose is invalid. Any running animation is
                // cancelled before a new one starts, so two animators never drive the bar at once.
                if (!mPose.isValid()) {
                    return;
                }
                if (progressAnimator != null) {
                    progressAnimator.cancel();
                }
                if (poseId.equals(mPose.getId())) {
                    progressAnimator = animateDownloadProgress(v);
                }
            }

            @Override
            public void onStateChanged(int state) {
                // An error only stops the animation; completed also shows the finished look,
                // matching the downloaded state in setPose.
                if (state == FileDownloadStatus.error) {
                    if (progressAnimator != null) {
                        progressAnimator.cancel();
                    }
                } else if (state == FileDownloadStatus.completed) {
                    if (progressAnimator != null) {
                        progressAnimator.cancel();
                    }
                    if (poseId.equals(mPose.getId())) {
                        final ImageView thumbnail = mView.findViewById(R.id.pose_thumbnail);
                        View downloadingOverlay = mView.findViewById(R.id.pose_downloading_overlay);
                        ProgressBar downloadProgress = mView.findViewById(R.id.drawer_pose_download_progress);
                        thumbnail.setAlpha(1f);
                        downloadingOverlay.setVisibility(View.GONE);
                        downloadProgress.setProgress(100);
                        GradientDrawable drawable = (GradientDrawable) downloadProgress.getProgressDrawable().mutate();
                        final int startColor = 0xFFFFFFFF;
                        drawable.setColors(new int[]{startColor, startColor});

                        downloadProgress.requestLayout();
                    }
                }
            }
        });
    }

    private Animator animateDownloadProgress(float transferProgress) {
        ProgressBar downloadProgress = mView.findViewById(R.id.drawer_pose_download_progress);
        // Converts the fraction to a percent with truncation, so 0.42 becomes 42 and 0.999 becomes
        // 99.
        int progress = (int) (transferProgress * 100);
        // Animates the bar's "progress" property from its current value to the new one over one
        // second.
        Animator progressAnimator = ObjectAnimator.ofInt(downloadProgress, "progress", new int[]{downloadProgress.getProgress(), progress});
        progressAnimator.setDuration(1000);
        progressAnimator.start();
        // A drop in progress is not animated: with the bar at 60 and a new value of 20, the bar
        // jumps to 20 and the animator is ended at once.
        if (downloadProgress.getProgress() > progress) {
            downloadProgress.setProgress(progress);
            progressAnimator.end();
        }
        return progressAnimator;
    }

    public View getView() {
        return mView;
    }
}
