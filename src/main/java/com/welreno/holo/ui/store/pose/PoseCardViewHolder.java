/*
 * Binds one pose card in the store's RecyclerView grid and implements PoseCardView so a presenter
 * can push visuals into it. onBindViewHolder wires the name row and click targets for the holder's
 * type, and setThumbnail cross-fades from the placeholder tile to the content, then animates a
 * sprite sheet by stepping poseImage's horizontal scroll frame by frame on a Handler. Clicks and
 * long clicks report back through weakly held PoseRecyclerAdapterCallbacks, and a long press on a
 * downloaded pose reveals a delete group that hides itself. recycle should run before reuse so the
 * old pose's sprite frames, layout listener, Glide load and animators stop.
 */
package com.welreno.holo.ui.store.pose;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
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

import java.lang.ref.WeakReference;

import org.jetbrains.annotations.NotNull;

/**
 * Handler for pose card actions
 */
public class PoseCardViewHolder extends RecyclerView.ViewHolder implements PoseCardView, View.OnClickListener, View.OnLongClickListener {
    /**
     * Held weakly, so the holder alone does not keep the callbacks object reachable.
     */
    private WeakReference<PoseRecyclerAdapterCallbacks> callbacksWR;
    /**
     * Posts delayed sprite frames on the constructing thread's looper; each sprite step and
     * recycle clear it, so at most one frame chain is pending.
     */
    private Handler spriteHandler;
    /**
     * Kept so a pending wait-for-layout listener can be removed before a new one is added, and by
     * recycle.
     */
    private View.OnLayoutChangeListener spriteLayoutListener;

    private View contentRoot;
    private View placeholderTile;

    private String poseId;
    private View background;
    private Button poseButton;
    private TextView poseName;
    private TextView characterName;
    private View characterArrow;
    private View characterButton;
    private View deleteGroup;
    private View downloadCompleted;
    private View downloadRequired;
    private View downloadStop;
    private ProgressBar downloadProgress;
    private View downloadOverlay;
    private ImageView poseImage;
    /**
     * Cross-fade between placeholderTile and contentRoot; cancelled before each new fade and on
     * recycle.
     */
    private ValueAnimator visibilityAnimator;
    /**
     * Set from the model on bind; only a downloaded pose answers a long press with the delete
     * group.
     */
    private boolean poseDownloaded;

    /**
     * Half the screen width in pixels, matching one column of the fragment's two-span grid.
     */
    private int cardWidth;
    private int cardPadding;
    private int cardCornerRadius;

    /**
     * Drives the delete group's fade-in and then its delayed fade-out; each phase replaces this
     * reference, so it points at the latest phase.
     */
    private ObjectAnimator deleteButtonAnimator;
    /**
     * Shared by setDownloadProgress and onDownloadCompleted; whichever ran last holds it.
     */
    private ValueAnimator downloadAnimator;
    /**
     * Fixed for the holder's life; selects the bind branch and multiplies the card height in
     * updateLayout.
     */
    private int viewType;
    /**
     * Set by updateLayout; the sprite watcher waits until poseImage is laid out near this height.
     */
    private int cardHeight;
    /**
     * Adapter position from the last bind, reported with poseId in every callback.
     */
    private int position;

    public PoseCardViewHolder(@NotNull View itemView, @PoseCardPresenter.PoseAdapterType int viewType, @NotNull PoseRecyclerAdapterCallbacks callbacks) {
        super(itemView);

        this.viewType = viewType;
        this.callbacksWR = new WeakReference<>(callbacks);
        spriteHandler = new Handler();

        // Children views
        contentRoot = itemView.findViewById(R.id.pose_content_root);
        placeholderTile = itemView.findViewById(R.id.pose_placeholder_tile);

        poseImage = itemView.findViewById(R.id.pose_image);
        background = itemView.findViewById(R.id.pose_gradient_background);
        poseButton = itemView.findViewById(R.id.pose_button);
        poseName = itemView.findViewById(R.id.pose_name);
        characterName = itemView.findViewById(R.id.pose_character_name);
        characterArrow = itemView.findViewById(R.id.pose_character_arrow);
        characterButton = itemView.findViewById(R.id.pose_character_button);
        deleteGroup = itemView.findViewById(R.id.pose_delete_group);
        downloadCompleted = itemView.findViewById(R.id.pose_download_completed);
        downloadRequired = itemView.findViewById(R.id.pose_download_required);
        downloadStop = itemView.findViewById(R.id.pose_download_stop);
        downloadProgress = itemView.findViewById(R.id.pose_loading_progress);
        downloadOverlay = itemView.findViewById(R.id.pose_downloading_overlay);

        // Metrics
        cardWidth = (int) (DisplayUtilities.getScreenWidthMetrics(itemView.getContext()) / 2f);
        cardPadding = itemView.getContext().getResources().getDimensionPixelSize(R.dimen.poses_padding);
        cardCornerRadius = itemView.getContext().getResources().getDimensionPixelSize(R.dimen.browse_pose_card_corner_radius);
        // Must follow the metric fields, since updateLayout reads cardWidth and cardPadding.
        updateLayout();
    }

    /**
     * Stores the ids the click handlers report, then shapes the character row for viewType;
     * poseButton gets its click and long-click listeners on every bind, for every type.
     */
    public void onBindViewHolder(@NotNull Pose model, int position) {
        this.poseId = model.getId();
        this.poseDownloaded = model.isDownloadedInternal();
        this.position = position;

        poseName.setText(model.getName());

        switch (viewType) {
            case PoseCardPresenter.TYPE_BROWSE:
                characterName.setText(model.getCharacter().getName() + " ( POSE COUNT TODO )");
                characterName.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                characterName.setOnClickListener(this);
                characterButton.setOnClickListener(this);
                characterButton.setOnLongClickListener(this);
                break;

            case PoseCardPresenter.TYPE_CHARACTER:
            case PoseCardPresenter.TYPE_PROMOTION:
            // Promotion, character and unknown types hide the character button and arrow and
            // collapse the name row to zero height; clearing the listeners stops those hidden
            // views from reporting clicks.
            default:
                characterButton.setVisibility(View.GONE);
                characterArrow.setVisibility(View.GONE);
                characterName.getLayoutParams().height = 0;
                characterName.setOnClickListener(null);
                characterButton.setOnClickListener(null);
                characterButton.setOnLongClickListener(null);
                break;
        }

        poseButton.setOnClickListener(this);
        poseButton.setOnLongClickListener(this);
    }

    @Override
    public void recycle() {
        // Clearing the handler stops the sprite frame chain, removing the layout listener stops a
        // pending restart, and Glide.clear cancels any load into poseImage.
        if (spriteHandler != null) {
            spriteHandler.removeCallbacksAndMessages(null);
        }
        poseImage.removeOnLayoutChangeListener(spriteLayoutListener);
        Glide.clear(poseImage);

        // Cancelling stops the animators' listeners from writing to views that are about to show
        // another pose.
        if (visibilityAnimator != null) {
            visibilityAnimator.cancel();
        }

        if (deleteButtonAnimator != null) {
            deleteButtonAnimator.cancel();
        }

        if (downloadAnimator != null) {
            downloadAnimator.cancel();
        }
    }

    @Override
    public View getView() {
        return null;
    }

    @Override
    public Context getContext() {
        return null;
    }

    @Override
    public void setDownloadProgress(float progress) {
        // Under 5% the bar shows an indeterminate state at zero instead of animating a near-empty
        // value.
        if (progress < 0.05f) {
            downloadProgress.setProgress(0);
            downloadProgress.setIndeterminate(true);
            return;
        }

        downloadProgress.setIndeterminate(false);
        // Pausing the previous animator stops it writing progress while the new one runs.
        if (downloadAnimator != null) {
            downloadAnimator.pause();
        }

        // Animates from the bar's current value on the 0..10000 scale set in updateLayout: from
        // 2000 with progress 0.42, a 750 ms linear run goes from 2000 to 4200.
        downloadAnimator = ValueAnimator.ofInt(downloadProgress.getProgress(), (int) (progress * 10000));
        downloadAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                downloadProgress.setProgress((int) animation.getAnimatedValue());
            }
        });
        downloadAnimator.setDuration(750);
        downloadAnimator.setInterpolator(new LinearInterpolator());
        downloadAnimator.start();
    }

    @Override
    public void setDownloadStatus(@PoseCardPresenter.PoseDownloadStatus int status) {
        // Each status sets all five download views; the completed check stays hidden here and is
        // shown only by onDownloadCompleted.
        if (status == PoseCardPresenter.STATUS_DOWNLOADED) {
            downloadCompleted.setVisibility(View.GONE);
            downloadRequired.setVisibility(View.GONE);
            downloadStop.setVisibility(View.GONE);
            downloadProgress.setVisibility(View.GONE);
            downloadOverlay.setVisibility(View.GONE);
        } else if (status == PoseCardPresenter.STATUS_DOWNLOADING) {
            downloadCompleted.setVisibility(View.GONE);
            downloadRequired.setVisibility(View.GONE);
            downloadStop.setVisibility(View.VISIBLE);
            downloadProgress.setVisibility(View.VISIBLE);
            downloadOverlay.setVisibility(View.VISIBLE);
        } else { // STATUS_NOT_DOWNLOADED
            downloadCompleted.setVisibility(View.GONE);
            downloadRequired.setVisibility(View.VISIBLE);
            downloadStop.setVisibility(View.GONE);
            downloadProgress.setVisibility(View.GONE);
            downloadOverlay.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDownloadCompleted() {
        // Keyframes 1, 1, 0 keep the check fully opaque for the first half of the animation's
        // progress, then fade it to 0 over the 3000 ms run.
        downloadAnimator = ValueAnimator.ofFloat(1, 1, 0);
        downloadAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                downloadCompleted.setAlpha((float) valueAnimator.getAnimatedValue());
                downloadCompleted.setVisibility(View.VISIBLE);
            }
        });
        downloadCompleted.setVisibility(View.VISIBLE);
        downloadAnimator.setDuration(3000);
        downloadAnimator.start();
        downloadAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Once faded, the check leaves layout and the bar is reset to 0 for a later
                // download.
                downloadCompleted.setVisibility(View.GONE);
                downloadProgress.setProgress(0);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        downloadAnimator.start();
    }

    @Override
    public void setThumbnail(Bitmap bitmap, ImageSprite spriteInfo) {
        // Image width inside the card, the column less six paddings: cardWidth 540 with
        // cardPadding 16 gives 444, so type 1 scrolls by (int) (-444 / 4.25f) = -104.
        int width = cardWidth - cardPadding * 6;
        // The adapter's view type for this item picks the framing: type 1 gets a shifted image
        // enlarged 2.1 times, any other type an unscaled one.
        int colSpan = getItemViewType();

        // Horizontal scroll starts at 0; the sprite watcher moves it later.
        poseImage.setScrollX(0);
        if (colSpan == 1) {
            poseImage.setScrollY((int) (-width / 4.25f));
            poseImage.setScaleX(2.1f);
            poseImage.setScaleY(2.1f);
        } else {
            poseImage.setScrollY(0);
            poseImage.setScaleX(1);
            poseImage.setScaleY(1);
        }
        poseImage.setImageBitmap(bitmap);

        // A null bitmap shows the placeholder at once; a bitmap cross-fades in, and only then does
        // a sprite sheet start animating.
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
        // The radius is set on the caller's drawable itself before it is attached.
        drawable.setCornerRadius(cardCornerRadius);
        background.setBackground(drawable);
    }

    @Override
    public void setPlaceholder(Drawable drawable) {
        placeholderTile.setBackground(drawable);
    }

    @Override
    public void setPoseAndCharacterName(String poseName, String characterName) {
    }

    private void updateLayout() {
        if (itemView == null)
            return;

        // Matches the 0..10000 scale that setDownloadProgress writes.
        downloadProgress.setMax(10000);

        // Inner width excludes padding on both sides; height is that width times viewType, so
        // cardWidth 540 and padding 16 give 508, and TYPE_CHARACTER (2) gives 1016.
        int width = cardWidth - (cardPadding * 2);
        int height = width * viewType;

        ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();

        // A view with no parent yet may have no params; staggered-grid params are created so the
        // height can be set.
        if (layoutParams == null) {
            layoutParams = new StaggeredGridLayoutManager.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, height
            );
        }

        layoutParams.height = height;
        // Recorded so the sprite watcher can compare poseImage's laid-out height against it.
        cardHeight = height;
        itemView.setLayoutParams(layoutParams);
        itemView.setPadding(cardPadding, cardPadding, cardPadding, cardPadding);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pose_button:
                // While the delete group is visible, a tap deletes; otherwise it requests a
                // download. isShown also needs every ancestor to be visible.
                boolean deleteShown = deleteGroup.isShown();
                if (deleteShown) {
                    callbacksWR.get().onPoseDelete(position, poseId);
                    // end() jumps the current phase to its end and runs its end listener: ending
                    // the fade-in starts the delayed fade-out, and ending the fade-out hides the
                    // group.
                    if (deleteButtonAnimator != null) {
                        deleteButtonAnimator.end();
                    }
                } else {
                    callbacksWR.get().onPoseDownload(position, poseId);
                }
                break;

            // A tap on the character name or button deletes when the delete group is visible and
            // otherwise reports a pose click.
            case R.id.pose_character_name:
            case R.id.pose_character_button:
                deleteShown = deleteGroup.isShown();
                if (deleteShown) {
                    callbacksWR.get().onPoseDelete(position, poseId);
                    if (deleteButtonAnimator != null) {
                        deleteButtonAnimator.end();
                    }
                } else {
                    callbacksWR.get().onPoseClick(position, poseId);
                }
                break;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning true consumes the long press so no click follows it; for a pose not
        // downloaded, false lets the normal click run.
        boolean result = false;
        switch (v.getId()) {
            case R.id.pose_button:
            case R.id.pose_character_button:
                if (poseDownloaded) {
                    // Starts transparent but visible so the 200 ms fade from alpha 0 to 1 can
                    // show.
                    deleteGroup.setAlpha(0);
                    deleteGroup.setVisibility(View.VISIBLE);
                    deleteButtonAnimator = ObjectAnimator.ofFloat(deleteGroup, "alpha", 0, 1);
                    deleteButtonAnimator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            // After the fade-in, a second animator waits 2500 ms, fades out over
                            // 200 ms and removes the group from layout, about 2.9 s after the long
                            // press unless a tap ends it sooner.
                            deleteButtonAnimator = ObjectAnimator.ofFloat(deleteGroup, "alpha", 1, 0);
                            deleteButtonAnimator.addListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animator) {
                                }

                                @Override
                                public void onAnimationEnd(Animator animator) {
                                    deleteGroup.setVisibility(View.GONE);
                                }

                                @Override
                                public void onAnimationCancel(Animator animator) {
                                }

                                @Override
                                public void onAnimationRepeat(Animator animator) {
                                }
                            });
                            deleteButtonAnimator.setStartDelay(2500);
                            deleteButtonAnimator.setDuration(200);
                            deleteButtonAnimator.start();
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {
                        }
                    });
                    deleteButtonAnimator.setDuration(200);
                    deleteButtonAnimator.start();
                    result = true;
                }
                break;
        }

        return result;
    }

    private void animateTileVisibility(boolean showContent) {
        // Cancelling first stops an earlier fade from writing alphas over the new state.
        if (visibilityAnimator != null) {
            visibilityAnimator.cancel();
        }

        if (showContent) {
            contentRoot.setVisibility(View.VISIBLE);
            placeholderTile.setVisibility(View.VISIBLE);
            // Hardware layers let both views fade by alpha without redrawing their contents on
            // each frame.
            contentRoot.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            placeholderTile.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            placeholderTile.setAlpha(1);
            contentRoot.setAlpha(0);
            visibilityAnimator = ValueAnimator.ofFloat(0, 1);
            visibilityAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // The placeholder fades out as the content fades in, their alphas summing to
                    // 1.
                    placeholderTile.setAlpha(1 - animation.getAnimatedFraction());
                    contentRoot.setAlpha(animation.getAnimatedFraction());
                }
            });
            visibilityAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // The placeholder leaves layout and the content is pinned fully opaque.
                    contentRoot.setVisibility(View.VISIBLE);
                    placeholderTile.setVisibility(View.GONE);
                    contentRoot.setAlpha(1);
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });
            visibilityAnimator.setDuration(250);
            visibilityAnimator.start();
        } else {
            // Without a bitmap the placeholder shows at once, with no animation.
            placeholderTile.setAlpha(1);
            contentRoot.setAlpha(0);
            contentRoot.setVisibility(View.GONE);
            placeholderTile.setVisibility(View.VISIBLE);
        }
    }

    private void startSpriteWatcher(ImageSprite sprite) {
        // Begins at frame 0 moving forward, drawing the first frame immediately.
        updateSpriteWatcher(true, sprite, 0, true);
    }

    /**
     * firstFrame marks the first frame, which resets the scroll and runs at once; frameIndex is the
     * frame index and forward the current direction, true meaning forward.
     */
    private void updateSpriteWatcher(
            boolean firstFrame, ImageSprite spriteInfo, int frameIndex, boolean forward) {
        // Dropping pending frames first keeps a single chain alive, as each step posts the next.
        spriteHandler.removeCallbacksAndMessages(null);

        if (firstFrame) {
            poseImage.setScrollX(0);
        }

        // One frame's width over its height, so pixelOffset is a frame's width at poseImage's
        // current height: 300 by 400 frames in an 800 px view give 600 px per frame.
        float frameWidthRatio = (float) spriteInfo.getWidth() / spriteInfo.getHeight();
        int height = poseImage.getHeight();
        float pixelOffset = height * frameWidthRatio;
        int sprites = spriteInfo.getCount();
        // Delay between frames in ms; 200 when the sprite's speed is zero or negative.
        int speed = spriteInfo.getSpeed() > 0 ? spriteInfo.getSpeed() : 200;
        // 0 while the image has no height, which sends the method into the layout wait.
        float scaleRatio = height == 0 ? 0 : (float) cardHeight / height;

        // Wait until the image has been laid out at the card's height
        if (height <= 1 || Math.round(scaleRatio) != 1) {
            // Until poseImage is taller than 1 px and cardHeight over its height rounds to 1, a
            // one-shot layout listener restarts from frame 0: cardHeight 1016 with height 800
            // gives 1.27 and proceeds, height 600 gives 1.69 and waits.
            poseImage.removeOnLayoutChangeListener(spriteLayoutListener);
            spriteLayoutListener = new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    startSpriteWatcher(spriteInfo);
                    poseImage.removeOnLayoutChangeListener(this);
                }
            };
            poseImage.addOnLayoutChangeListener(spriteLayoutListener);
            return;
        }

        // Nothing to animate when frames have no width or the sprite has no frames.
        if (pixelOffset == 0 || sprites == 0) {
            return;
        }

        Runnable runner = new Runnable() {
            @Override
            public void run() {
                // Copied into locals because the captured parameters are effectively final.
                boolean moveRight = forward;

                int currentSprite = frameIndex;
                // A missing play style counts as boomerang; only the exact string "loop" wraps
                // around.
                String style = spriteInfo.getPlayStyle();
                if (style == null) {
                    style = "boomerang";
                }

                // At or past the last index, loop jumps back to frame 0 still moving forward while
                // other styles turn back; at 0 or below the direction turns forward. With 5
                // frames, boomerang shows 0, 1, 2, 3, 4, 3, 2, 1, 0, 1 and so on.
                if (currentSprite >= sprites - 1) {
                    if (style.equals("loop")) {
                        moveRight = true;
                        currentSprite = 0;
                    } else {
                        moveRight = false;
                    }
                } else if (currentSprite <= 0) {
                    moveRight = true;
                }

                // Scroll is centred on the middle frame: with 5 frames of 100 px, frame 0 gives 0
                // - 200 = -200, frame 2 gives 0 and frame 4 gives 200.
                int scroll = (int) ((currentSprite % sprites) * pixelOffset);
                poseImage.setScrollX(scroll - (int) (pixelOffset * ((sprites - 1) / 2f)));

                if (moveRight) {
                    currentSprite++;
                } else {
                    currentSprite--;
                }

                // The next step re-reads poseImage's height, so a relayout during the animation
                // sends it back into the layout wait.
                updateSpriteWatcher(false, spriteInfo, currentSprite, moveRight);
            }
        };

        // The first frame is drawn synchronously; later ones are posted speed ms apart on
        // spriteHandler.
        if (firstFrame) {
            runner.run();
        } else {
            spriteHandler.postDelayed(runner, speed);
        }
    }
}
