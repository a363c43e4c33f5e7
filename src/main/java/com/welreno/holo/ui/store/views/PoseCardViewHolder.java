/*
 * Shows one pose as a card in a staggered grid and acts as the passive view for a presenter.
 * setPose hands this holder and the pose to the presenter, which pushes names, background,
 * thumbnail and download state back through the PoseCardView methods, and taps and long presses
 * are forwarded to it. The card height is fixed once in the constructor from the screen width, the
 * padding resource and the view type. That stored height later decides when a sprite sheet
 * thumbnail has been laid out at its final size and can start playing. The animators, the Handler
 * that steps sprite frames and any pending layout listener are kept in fields so recycle can stop
 * them all before deregistering from the presenter.
 */
package com.welreno.holo.ui.store.views;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.welreno.holo.android.R;
import com.welreno.holo.data.model.ImageSprite;
import com.welreno.holo.data.model.Pose;
import com.welreno.holo.ui.store.generic.PoseCardPresenter;
import com.welreno.holo.ui.store.generic.PoseCardView;
import com.welreno.tango.player.utilities.DisplayUtilities;

/**
 * Implements both click listener interfaces itself, so one onClick and one onLongClick switch on
 * the view id for every control wired up in the constructor.
 */
public class PoseCardViewHolder extends RecyclerView.ViewHolder
        implements PoseCardView, View.OnClickListener, View.OnLongClickListener
{
    /**
     * Receives this holder in registerPose and is told to let go of it in recycle.
     */
    private PoseCardPresenter presenter;

    /**
     * Cross-fades the placeholder and the content; it is cancelled before a new fade starts and on
     * recycle.
     */
    private ValueAnimator mVisibilityAnimator;
    /**
     * Holds whichever delete fade is current: first the fade-in, then, once that ends, the delayed
     * fade-out that replaces it.
     */
    private ObjectAnimator mDeleteButtonAnimator;
    /**
     * Shared by the progress tween and the completion fade, so the latest one started is the one
     * recycle cancels.
     */
    private ValueAnimator mDownloadAnimator;

    // The ViewType for this card; the card height is this many times its width.
    private int viewType;

    // Half of the screen width.
    private int cardWidth;
    // Padding around each card
    private int cardPadding;
    // Radius of the card corners.
    private int cardCornerRadius;
    // Height of the card.
    private int cardHeight;

    /**
     * Steps the sprite frames; every step clears the handler's pending messages before posting the
     * next, so only one frame chain runs at a time.
     */
    private Handler spriteHandler;
    // Layout listener waiting to start the sprite animation, if any.
    private View.OnLayoutChangeListener spriteLayoutListener;

    private View background;
    private View contentRoot;
    private View placeholderTile;
    private ImageView poseImage;
    private Button poseButton;
    private TextView poseName;
    private TextView characterName;
    private View characterArrow;
    private View characterButton;
    private View downloadOverlay;
    private View downloadRequired;
    private View downloadCompleted;
    private View downloadStop;
    private View deleteGroup;
    private ProgressBar downloadProgress;

    /**
     * Looks up every child once and attaches listeners: the pose and character buttons take both
     * click and long click, and the character name takes click only. cardWidth, cardPadding and
     * cardCornerRadius must be set before updateLayout runs, because it reads them.
     */
    public PoseCardViewHolder(@NonNull final View itemView,
                              @NonNull final PoseCardPresenter presenter,
                              final int type) {
        super(itemView);

        this.viewType = type;
        this.spriteHandler = new Handler();

        this.presenter = presenter;

        contentRoot     = itemView.findViewById(R.id.pose_content_root);
        placeholderTile = itemView.findViewById(R.id.pose_placeholder_tile);
        poseImage       = itemView.findViewById(R.id.pose_image);
        background      = itemView.findViewById(R.id.pose_gradient_background);

        poseButton      = itemView.findViewById(R.id.pose_button);
        poseButton.setOnClickListener(this);
        poseButton.setOnLongClickListener(this);

        poseName        = itemView.findViewById(R.id.pose_name);
        characterName   = itemView.findViewById(R.id.pose_character_name);
        characterName.setOnClickListener(this);
        characterArrow  = itemView.findViewById(R.id.pose_character_arrow);

        characterButton = itemView.findViewById(R.id.pose_character_button);
        characterButton.setOnClickListener(this);
        characterButton.setOnLongClickListener(this);

        deleteGroup         = itemView.findViewById(R.id.pose_delete_group);
        downloadCompleted   = itemView.findViewById(R.id.pose_download_completed);
        downloadRequired    = itemView.findViewById(R.id.pose_download_required);
        downloadStop        = itemView.findViewById(R.id.pose_download_stop);
        downloadProgress    = itemView.findViewById(R.id.pose_loading_progress);
        downloadOverlay     = itemView.findViewById(R.id.pose_downloading_overlay);

        // The cast truncates, so a 1080 px wide screen gives a cardWidth of 540 and a 1081 px
        // screen also gives 540.
        cardWidth = (int)(DisplayUtilities.getScreenWidthMetrics(itemView.getContext()) / 2.f);
        cardPadding = itemView.getContext().getResources().getDimensionPixelSize(
                R.dimen.poses_padding);
        cardCornerRadius = itemView.getContext().getResources().getDimensionPixelSize(
                R.dimen.browse_pose_card_corner_radius);

        this.updateLayout();
    }

    /**
     * Binding draws nothing here; the presenter calls back into the PoseCardView methods to fill
     * the card.
     */
    public void setPose(final Pose pose) {
        presenter.registerPose(this, pose);
    }

    /**
     * Without this, pending sprite frames or the layout listener would keep scrolling or
     * restarting a sprite on an image now bound to another pose. Glide.clear drops any load still
     * headed for poseImage.
     */
    @Override
    public void recycle() {
        if (spriteHandler != null) {
            spriteHandler.removeCallbacksAndMessages(null);
        }
        if (spriteLayoutListener != null) {
            poseImage.removeOnLayoutChangeListener(spriteLayoutListener);
            spriteLayoutListener = null;
        }
        Glide.clear(poseImage);
        if (mVisibilityAnimator != null) mVisibilityAnimator.cancel();
        if (mDeleteButtonAnimator != null) mDeleteButtonAnimator.cancel();
        if (mDownloadAnimator != null) mDownloadAnimator.cancel();

        presenter.deregisterPose();
    }

    @Override
    public View getView() {
        return itemView;
    }

    @Override
    public Context getContext() {
        return itemView.getContext();
    }

    /**
     * Progress is a 0 to 1 fraction mapped onto the 0 to 10000 range set in updateLayout. Below
     * 0.05 the bar turns indeterminate instead of showing a sliver. Otherwise it tweens linearly
     * over 750 ms from the bar's current value, so 0.42 animates toward 4200.
     */
    @Override
    public void setDownloadProgress(final float progress) {
        if (progress < 0.05f) {
            downloadProgress.setProgress(0);
            downloadProgress.setIndeterminate(true);
        } else {
            downloadProgress.setIndeterminate(false);
            // Pausing the old tween stops it writing stale values over the new one, which starts
            // from wherever the bar had got to.
            if (mDownloadAnimator != null) mDownloadAnimator.pause();
            mDownloadAnimator = ValueAnimator.ofInt(downloadProgress.getProgress(),
                    (int)(10000 * progress));
            mDownloadAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(final ValueAnimator animation) {
                    downloadProgress.setProgress((int)animation.getAnimatedValue());
                }
            });

            mDownloadAnimator.setDuration(750);
            mDownloadAnimator.setInterpolator(new LinearInterpolator());
            mDownloadAnimator.start();
        }
    }

    /**
     * Every branch sets all five download views, so no visibility is left over from an earlier
     * status or an earlier pose. downloadCompleted is hidden in every branch; only
     * onDownloadCompleted shows it.
     */
    @Override
    public void setDownloadStatus(@PoseCardPresenter.PoseDownloadStatus final int status) {
        if (status == PoseCardPresenter.STATUS_DOWNLOADED) {
            // pose is installed
            downloadCompleted.setVisibility(View.GONE);
            downloadRequired.setVisibility(View.GONE);
            downloadStop.setVisibility(View.GONE);
            downloadProgress.setVisibility(View.GONE);
            downloadOverlay.setVisibility(View.GONE);

        } else if (status == PoseCardPresenter.STATUS_DOWNLOADING) {
            // pose is downloading
            downloadCompleted.setVisibility(View.GONE);
            downloadRequired.setVisibility(View.GONE);
            downloadStop.setVisibility(View.VISIBLE);
            downloadProgress.setVisibility(View.VISIBLE);
            downloadOverlay.setVisibility(View.VISIBLE);

        } else {
            // pose is not downloaded
            downloadCompleted.setVisibility(View.GONE);
            downloadRequired.setVisibility(View.VISIBLE);
            downloadStop.setVisibility(View.GONE);
            downloadProgress.setVisibility(View.GONE);
            downloadOverlay.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDownloadCompleted() {
        // The keyframes 1, 1, 0 hold the completed mark fully opaque for the first half of the
        // animated fraction and fade it out over the second half, across 3000 ms.
        mDownloadAnimator = ValueAnimator.ofFloat(1.f, 1.f, 0.f);

        mDownloadAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator valueAnimator) {
                downloadCompleted.setAlpha((float) valueAnimator.getAnimatedValue());
                // Re-asserted every frame, so a setDownloadStatus call during the fade, which
                // hides this view, is undone on the next frame.
                downloadCompleted.setVisibility(View.VISIBLE);
            }
        });
        downloadCompleted.setVisibility(View.VISIBLE);

        mDownloadAnimator.setDuration(3000);
        mDownloadAnimator.start();
        mDownloadAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {
                // Removing the mark and zeroing the bar means the next download starts from an
                // empty bar.
                downloadCompleted.setVisibility(View.GONE);
                downloadProgress.setProgress(0);
            }

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
        mDownloadAnimator.start();
    }

    @Override
    public void setThumbnail(Bitmap bitmap, ImageSprite spriteInfo) {
        // Six paddings are taken off the card width. For example, cardWidth 540 and cardPadding 10
        // give 480, so a type 1 tile scrolls by -(480 / 4.25), which truncates to -112.
        int tileWidth = cardWidth - cardPadding * 3 * 2; // padding on each side of the tile
        // This is the adapter's type for the current binding, read from RecyclerView, not the
        // viewType field.
        int type = getItemViewType();
        poseImage.setScrollX(0);
        // A type 1 card is only as tall as it is wide (see updateLayout), so the image is zoomed
        // and given a negative Y scroll, which moves the content down. Every other type resets
        // both, because a recycled holder may still carry the zoom.
        if (type == 1) {
            // 2.1x scale with a vertical offset
            poseImage.setScrollY((int)(-tileWidth / 4.25f));
            poseImage.setScaleX(2.1f);
            poseImage.setScaleY(2.1f);
        } else {
            // Normal scale and sized tiles
            poseImage.setScrollY(0);
            poseImage.setScaleX(1.f);
            poseImage.setScaleY(1.f);
        }
        poseImage.setImageBitmap(bitmap);
        // A null bitmap shows the placeholder at once. A bitmap fades in and, when sprite data
        // came with it, starts frame playback.
        if (bitmap == null) {
            animateTileVisibility(false);
        } else {
            animateTileVisibility(true);
            if (spriteInfo != null) {
                startSpriteWatcher(spriteInfo);
            }
        }
    }

    @Override
    public void setBackground(GradientDrawable drawable) {
        // The drawable passed in is itself given the corner radius before it becomes the
        // background.
        drawable.setCornerRadius(cardCornerRadius);
        this.background.setBackground(drawable);
    }

    @Override
    public void setPlaceholder(Drawable drawable) {
        this.placeholderTile.setBackground(drawable);
    }

    @Override
    public void setPoseAndCharacterName(final String poseName,
                                        final String characterName) {
        this.poseName.setText(poseName);
        this.characterName.setText(characterName);
        // With no character the row collapses to zero height and the character controls are
        // hidden; a name shows them again.
        if (characterName == null) {
            this.characterButton.setVisibility(View.GONE);
            this.characterArrow.setVisibility(View.GONE);
            this.characterName.getLayoutParams().height = 0;

        } else {
            this.characterButton.setVisibility(View.VISIBLE);
            this.characterArrow.setVisibility(View.VISIBLE);
            this.characterName.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
    }

    /**
     * The card height is the inner width times the view type. With cardWidth 540 and cardPadding
     * 10, size is 520, so type 1 gives 520 and type 2 gives 1040. cardHeight is kept for the
     * layout check in updateSpriteWatcher.
     */
    private void updateLayout() {
        if (itemView != null) {
            // The 10000 maximum matches the scale setDownloadProgress multiplies by.
            downloadProgress.setMax(10000);
            // Resize main layout based on screen width
            int size = cardWidth - cardPadding * 2;
            int height = size * viewType;
            ViewGroup.LayoutParams params = itemView.getLayoutParams();
            if (params == null) {
                // New LayoutParams created from StaggeredGridLayoutManager
                // to support StaggeredGridLayout
                params = new StaggeredGridLayoutManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        height);
            }
            params.height = height;
            cardHeight = height;
            itemView.setLayoutParams(params);
            itemView.setPadding(cardPadding, cardPadding, cardPadding, cardPadding);
        }
    }

    /**
     * While the delete group is visible, both controls confirm deletion instead of doing their
     * usual action. Ending the fade-in runs its end listener, which still schedules the delayed
     * fade-out; ending the fade-out hides the group at once.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.pose_button:
                // isShown only looks at visibility up the view tree, so a group faded to alpha
                // zero but not yet GONE still counts as shown.
                boolean deleteShown = deleteGroup.isShown();
                if (deleteShown) {
                    presenter.onDeletePose();
                    if (mDeleteButtonAnimator != null) {
                        mDeleteButtonAnimator.end();
                    }
                } else {
                    presenter.onDownloadStartStop();
                }
                break;
            case R.id.pose_character_name:
            case R.id.pose_character_button:
                deleteShown = deleteGroup.isShown();
                if (deleteShown) {
                    presenter.onDeletePose();
                    if (mDeleteButtonAnimator != null) {
                        mDeleteButtonAnimator.end();
                    }
                } else {
                    presenter.onOpenCharacter();
                }
                break;
        }
    }

    /**
     * Only the pose and character buttons react, and only when the presenter allows deletion.
     * Returning true consumes the press, so no click follows; returning false lets the normal
     * click go through.
     */
    @Override
    public boolean onLongClick(View view) {
        switch (view.getId()) {
            case R.id.pose_button:
            case R.id.pose_character_button:
                if (presenter.shouldDisplayDelete()) {
                    // If pose can be deleted, display delete button
                    formatDeleteButton();
                    return true;
                }
        }
        return false;
    }

    /**
     * Showing cross-fades from the placeholder to the content over 250 ms. Both views use hardware
     * layers only while alpha is changing, and these are dropped on end or cancel. Hiding is
     * immediate, with no animation.
     */
    private void animateTileVisibility(boolean visible) {
        // Cancelling fires the old fade's onAnimationCancel, which clears its layers before the
        // alphas are reset below.
        if (mVisibilityAnimator != null) mVisibilityAnimator.cancel();
        if (visible) {
            contentRoot.setVisibility(View.VISIBLE);
            placeholderTile.setVisibility(View.VISIBLE);

            contentRoot.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            placeholderTile.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            placeholderTile.setAlpha(1.f);
            contentRoot.setAlpha(0);

            mVisibilityAnimator = ValueAnimator.ofFloat(0, 1);
            mVisibilityAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(final ValueAnimator animation) {
                    placeholderTile.setAlpha(1.f - animation.getAnimatedFraction());
                    contentRoot.setAlpha(animation.getAnimatedFraction());
                }
            });
            mVisibilityAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(final Animator animation) {}

                @Override
                public void onAnimationEnd(final Animator animation) {
                    // The placeholder is removed only after the fade finishes, so it never pops
                    // out from under a half-faded image.
                    contentRoot.setVisibility(View.VISIBLE);
                    placeholderTile.setVisibility(View.GONE);

                    contentRoot.setAlpha(1.f);
                    contentRoot.setLayerType(View.LAYER_TYPE_NONE, null);
                    placeholderTile.setLayerType(View.LAYER_TYPE_NONE, null);
                }

                // A cancelled fade leaves both alphas part-way. The next call to this method sets
                // them again.
                @Override
                public void onAnimationCancel(final Animator animation) {
                    contentRoot.setLayerType(View.LAYER_TYPE_NONE, null);
                    placeholderTile.setLayerType(View.LAYER_TYPE_NONE, null);
                }

                @Override
                public void onAnimationRepeat(final Animator animation) {}
            });

            mVisibilityAnimator.setDuration(250);
            mVisibilityAnimator.start();
        } else {
            placeholderTile.setAlpha(1.f);
            contentRoot.setAlpha(0.f);
            contentRoot.setVisibility(View.GONE);
            placeholderTile.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fades the delete group in over 200 ms. Its end listener then starts a fade-out that waits
     * 2500 ms, fades over 200 ms and finally sets the group GONE, so the option stays about 2.9 s
     * after a long press.
     */
    private void formatDeleteButton() {
        // Fade of delete button
        deleteGroup.setVisibility(View.VISIBLE);
        deleteGroup.setAlpha(0);
        mDeleteButtonAnimator = ObjectAnimator.ofFloat(deleteGroup, "alpha", 0.f, 1.f);
        mDeleteButtonAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {
                // Reassigning the field lets recycle and onClick reach the fade-out instead of the
                // finished fade-in.
                mDeleteButtonAnimator = ObjectAnimator.ofFloat(deleteGroup, "alpha", 1.f, 0.f);
                mDeleteButtonAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {}

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        deleteGroup.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {}

                    @Override
                    public void onAnimationRepeat(Animator animation) {}
                });
                mDeleteButtonAnimator.setStartDelay(2500);
                mDeleteButtonAnimator.setDuration(200);
                mDeleteButtonAnimator.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
        mDeleteButtonAnimator.setDuration(200);
        mDeleteButtonAnimator.start();
    }

    private void startSpriteWatcher(final ImageSprite spriteInfo) {
        // Starts at frame 0 counting upward, and shows that first frame synchronously.
        updateSpriteWatcher(true, spriteInfo, 0, true);
    }

    /**
     * Plays a horizontal sprite strip by scrolling poseImage one frame width per tick. A frame's
     * width in pixels is the view's height times the sprite's width to height ratio. Each call
     * either schedules the next frame or, if the image is not laid out near card height, waits for
     * a layout pass and restarts from frame 0.
     */
    private void updateSpriteWatcher(boolean first, final ImageSprite spriteInfo,
                                     int spritePosition, boolean incrementIn) {
        // Clearing pending messages keeps a single frame chain, so a restart or a new thumbnail
        // replaces the previous chain.
        spriteHandler.removeCallbacksAndMessages(null);
        if (first) { poseImage.setScrollX(0); }

        final int frames = spriteInfo.getCount();
        // A view that has not been laid out yet reports a height of 0, which the size check below
        // catches.
        final int spriteHeight = poseImage.getHeight();
        final float whRatio = (float) spriteInfo.getWidth() / spriteInfo.getHeight();
        final float offset = spriteHeight * whRatio;

        // A speed of zero or less falls back to 200 ms per frame.
        int speed = spriteInfo.getSpeed();
        final int spriteSpeed;
        if (speed > 0) {
            spriteSpeed = speed;

        } else {
            // Set a default if needed.
            spriteSpeed = 200;
        }

        // Playback goes ahead only when cardHeight over the measured height rounds to 1. With
        // cardHeight 520, a measured 520 gives 1 and plays, while a measured 260 gives 2 and
        // defers.
        final float scaleFactor = spriteHeight == 0 ? 0
                : (float)cardHeight / (float)spriteHeight; // Note: cardHeight not viewport height

        if (spriteHeight <= 1 || Math.round(scaleFactor) != 1) {
            if (spriteLayoutListener != null) {
                poseImage.removeOnLayoutChangeListener(spriteLayoutListener);
            }
            // The listener removes itself after one layout change and restarts playback, which
            // checks the size again. Any earlier listener is removed first, so only one waits.
            spriteLayoutListener = new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(final View v, final int left, final int top,
                                           final int right, final int bottom,
                                           final int oldLeft, final int oldTop,
                                           final int oldRight, final int oldBottom) {
                    startSpriteWatcher(spriteInfo);
                    poseImage.removeOnLayoutChangeListener(this);
                }
            };
            poseImage.addOnLayoutChangeListener(spriteLayoutListener);

            return;
        }

        // A frame count of zero would make the modulo below throw, and a zero offset would never
        // move the image, so neither case schedules anything.
        if (offset != 0 && frames != 0) {
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Copied because captured parameters must stay effectively final and cannot be
                    // changed inside the runnable.
                    int position = spritePosition;
                    boolean countingUp = incrementIn;
                    // A null play style means boomerang, which bounces between the ends: with 4
                    // frames it shows 0, 1, 2, 3, 2, 1, 0, 1. With "loop", the position goes back
                    // to 0 as soon as it reaches the last frame.
                    final String playStyle = spriteInfo.getPlayStyle() != null ?
                            spriteInfo.getPlayStyle() : "boomerang";

                    if (position >= frames - 1) {
                        if (playStyle.equals("loop")) {
                            position = 0;
                            countingUp = true;
                        } else {
                            countingUp = false;
                        }
                    } else if (position <= 0) {
                        countingUp = true;
                    }
                    final int x = (int) ((position % frames) * offset);
                    // The scroll is centred on the strip. With 4 frames of 100 px, the shift is
                    // 150, so frame 0 scrolls to -150 and frame 3 to 150.
                    poseImage.setScrollX(x - (int)(offset * ((frames - 1) / 2.f)));
                    if (countingUp) {
                        position++;
                    } else {
                        position--;
                    }
                    // Passing first as false makes this call post the next frame after spriteSpeed
                    // ms instead of running it straight away.
                    updateSpriteWatcher(false, spriteInfo, position, countingUp);
                }
            };

            // The first frame runs synchronously so the image is already in place before the next
            // draw; later frames wait spriteSpeed ms on the handler.
            if (first) {
                runnable.run();

            } else {
                spriteHandler.postDelayed(runnable, spriteSpeed);
            }
        }
    }
}
