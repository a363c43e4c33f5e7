/*
 * Binds a pose card in a staggered grid to a PoseCardPresenter. setPose hands the holder to the
 * presenter, which then fills the card through the PoseCardView callbacks for names, thumbnail,
 * background, placeholder, download status and progress. Taps and long presses go back to the
 * presenter; while the delete group is visible, a tap deletes the pose instead of toggling the
 * download or opening the character. The card height is fixed at construction from half the screen
 * width and the view type, and that height gates the sprite animation, which scrolls the image
 * frame by frame on a Handler. recycle cancels the handler, the image load and the animators
 * before deregistering, so a reused holder keeps no callbacks from its previous pose.
 */
package com.welreno.tango.player.store.views;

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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;

import com.bumptech.glide.Glide;
import com.welreno.holo.android.R;
import com.welreno.tango.player.model.browse.ImageSprite;
import com.welreno.tango.player.model.browse.Pose;
import com.welreno.tango.player.store.generic.PoseCardPresenter;
import com.welreno.tango.player.store.generic.PoseCardView;
import com.welreno.tango.player.utilities.DisplayUtilities;

/**
 * View holder for the pose card view.
 */

public class PoseCardViewHolder extends RecyclerView.ViewHolder implements PoseCardView {

	/**
	 * Shown only after a long press when the presenter offers delete; its isShown state decides
	 * what a tap on the card does.
	 */
	@BindView(R.id.pose_delete_group)
	View                vDeleteGroup;
	@BindView(R.id.pose_content_root)
	View                vContentRoot;
	@BindView(R.id.pose_loading_progress)
	ProgressBar         vDownloadProgress;
	@BindView(R.id.pose_placeholder_tile)
	View                vPlaceholderTile;
	@BindView(R.id.pose_name)
	TextView            vPoseName;
	@BindView(R.id.pose_image)
	ImageView           vPoseImage;
	@BindView(R.id.pose_download_completed)
	View                vDownloadCompleted;
	@BindView(R.id.pose_download_stop)
	View                vDownloadStop;
	@BindView(R.id.pose_character_name)
	TextView            vCharacterName;
	@BindView(R.id.pose_downloading_overlay)
	View                vDownloadOverlay;
	@BindView(R.id.pose_download_required)
	View                vDownloadRequired;
	@BindView(R.id.pose_character_button)
	View                vPoseCharacterButton;
	@BindView(R.id.pose_gradient_background)
	View                vBackground;
	@BindView(R.id.pose_character_arrow)
	View                vCharacterArrow;

	private PoseCardPresenter mPresenter;
	private View              mView;
	/**
	 * Half the screen width in pixels, the base for both the tile width and the card height.
	 */
	private int               mCardWidth;
	/**
	 * Set by updateLayout; the sprite watcher compares the image view's measured height against it
	 * before stepping frames.
	 */
	private int               mCardHeight;
	private int               mCardPadding;
	/**
	 * Animators are kept in fields so that recycle and the click handlers can cancel or end the
	 * one currently running.
	 */
	private ObjectAnimator mDeleteButtonAnimator;
	private ValueAnimator  mVisibilityAnimator;
	private ValueAnimator  mDownloadAnimator;
	private int            mViewType;


	/**
	 * Posts sprite frame steps; every pending post is dropped on each step and on recycle.
	 */
	private Handler mSpriteHandler;
	private int mCardCornerRadius;

	public PoseCardViewHolder(View layoutView, PoseCardPresenter presenter, int viewType) {
		super(layoutView);
		ButterKnife.bind(this, layoutView);
		mView = layoutView;
		mViewType = viewType;
		mSpriteHandler = new Handler();
		mPresenter = presenter;
		// For example, a 1080 px wide screen gives a 540 px card.
		mCardWidth = (int) (DisplayUtilities.getScreenWidthMetrics(mView.getContext()) / 2.0f);
		mCardPadding = layoutView.getContext().getResources().getDimensionPixelSize(R.dimen.poses_padding);
		mCardCornerRadius = layoutView.getContext().getResources().getDimensionPixelSize(R.dimen.browse_pose_card_corner_radius);
		// Runs after the width and padding are read, because the height is derived from both.
		updateLayout();
	}

	@Override
	public Context getContext() {
		return mView.getContext().getApplicationContext();
	}

	@Override
	public View getView() {
		return mView;
	}

	public void setPose(Pose pose) {
		// The presenter fills the card through the PoseCardView callbacks; this holder stores no
		// pose of its own.
		mPresenter.registerPose(this, pose);
	}

	@Override
	public void recycle() {
		if (null != mSpriteHandler) {
			// Dropping pending posts stops a recycled card from scrolling the previous pose's
			// sprite.
			mSpriteHandler.removeCallbacksAndMessages(null);
		}
		Glide.clear(vPoseImage);
		if (null != mVisibilityAnimator) {
			mVisibilityAnimator.cancel();
		}
		if (null != mDeleteButtonAnimator) {
			mDeleteButtonAnimator.cancel();
		}
		if (null != mDownloadAnimator) {
			mDownloadAnimator.cancel();
		}
		mPresenter.deregisterPose();
	}

	@Override
	public void setDownloadProgress(float progress) {
		// Below 5% the bar is shown as indeterminate instead of as a nearly empty fill.
		if (progress < 0.05f) {
			vDownloadProgress.setProgress(0);
			vDownloadProgress.setIndeterminate(true);
		} else {
			vDownloadProgress.setIndeterminate(false);
			if (null != mDownloadAnimator) {
				// Pausing stops the earlier animation from writing progress while the new one runs
				// from the current value.
				mDownloadAnimator.pause();
			}
			// The bar uses the 0-10000 scale set in updateLayout, so a progress of 0.42 animates
			// from the current value to 4200 over 750 ms.
			mDownloadAnimator = ValueAnimator.ofInt(vDownloadProgress.getProgress(), (int) (10000 * progress));
			mDownloadAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					vDownloadProgress.setProgress((Integer) animation.getAnimatedValue());
				}
			});
			mDownloadAnimator.setDuration(750);
			mDownloadAnimator.setInterpolator(new LinearInterpolator());
			mDownloadAnimator.start();
		}
	}

	@Override
	public void setDownloadStatus(@PoseCardPresenter.PoseDownloadStatus int downloadStatus) {
		// STATUS_DOWNLOADED hides every download indicator, STATUS_DOWNLOADING shows the stop
		// button, progress and overlay, and any other value shows only the download-required badge.
		if (downloadStatus == PoseCardPresenter.STATUS_DOWNLOADED) {
			vDownloadCompleted.setVisibility(View.GONE);
			vDownloadRequired.setVisibility(View.GONE);
			vDownloadStop.setVisibility(View.GONE);
			vDownloadProgress.setVisibility(View.GONE);
			vDownloadOverlay.setVisibility(View.GONE);
		} else if (downloadStatus == PoseCardPresenter.STATUS_DOWNLOADING) {
			vDownloadCompleted.setVisibility(View.GONE);
			vDownloadRequired.setVisibility(View.GONE);
			vDownloadStop.setVisibility(View.VISIBLE);
			vDownloadProgress.setVisibility(View.VISIBLE);
			vDownloadOverlay.setVisibility(View.VISIBLE);
		} else {
			vDownloadCompleted.setVisibility(View.GONE);
			vDownloadRequired.setVisibility(View.VISIBLE);
			vDownloadStop.setVisibility(View.GONE);
			vDownloadProgress.setVisibility(View.GONE);
			vDownloadOverlay.setVisibility(View.GONE);
		}
	}

	@Override
	public void onDownloadCompleted() {
		// The values 1, 1, 0 keep the badge fully opaque for the first part of the 3000 ms run and
		// fade it out over the rest.
		mDownloadAnimator = ValueAnimator.ofFloat(1.0f, 1.0f, 0.0f);
		mDownloadAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				vDownloadCompleted.setAlpha((Float) valueAnimator.getAnimatedValue());
				vDownloadCompleted.setVisibility(View.VISIBLE);
			}
		});

		vDownloadCompleted.setVisibility(View.VISIBLE);
		mDownloadAnimator.setDuration(3000);
		mDownloadAnimator.start();

		mDownloadAnimator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animator) {
			}

			@Override
			public void onAnimationEnd(Animator animator) {
				// The bar is reset so the next download starts from zero.
				vDownloadCompleted.setVisibility(View.GONE);
				vDownloadProgress.setProgress(0);
			}

			@Override
			public void onAnimationCancel(Animator animator) {
			}

			@Override
			public void onAnimationRepeat(Animator animator) {
			}
		});
		mDownloadAnimator.start();
	}

	@Override
	public void setThumbnail(Bitmap bitmap, ImageSprite spriteInfo) {
		// This tile width subtracts six paddings rather than updateLayout's two. With a 540 px
		// card and 10 px padding it is 480, so view type 1 scrolls by (int)(-480/4.25) = -112 px.
		final int tileWidth = mCardWidth - mCardPadding * 6;
		int itemViewType = getItemViewType();

		//Sprite requires us to reset the scroll each new bitmap.
		vPoseImage.setScrollX(0);

		// View type 1 zooms the image 2.1x and shifts it vertically. Other types reset the scale
		// and scroll, which also clears values a recycled holder kept from type 1.
		if (itemViewType == 1) {
			vPoseImage.setScrollY((int) (-tileWidth / 4.25f));
			vPoseImage.setScaleX(2.1f);
			vPoseImage.setScaleY(2.1f);
		} else {
			vPoseImage.setScrollY((int) (0));
			vPoseImage.setScaleX(1f);
			vPoseImage.setScaleY(1f);
		}
		vPoseImage.setImageBitmap(bitmap);
		// A null bitmap shows the placeholder at once. A bitmap cross-fades to the content and,
		// when sprite info is given, starts frame stepping.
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
	public void setBackground(GradientDrawable background) {
		background.setCornerRadius(mCardCornerRadius);
		vBackground.setBackground(background);
	}

	@Override
	public void setPlaceholder(Drawable placeholder) {
		vPlaceholderTile.setBackground(placeholder);
	}

	@Override
	public void setPoseAndCharacterName(String poseName, String characterName) {
		vPoseName.setText(poseName);
		vCharacterName.setText(characterName);

		// With no character name the character row collapses to zero height; a later non-null name
		// restores the height and the button and arrow visibility.
		if (null == characterName) {
			vPoseCharacterButton.setVisibility(View.GONE);
			vCharacterArrow.setVisibility(View.GONE);
			vCharacterName.getLayoutParams().height = 0;
		} else {
			vPoseCharacterButton.setVisibility(View.VISIBLE);
			vCharacterArrow.setVisibility(View.VISIBLE);
			vCharacterName.getLayoutParams().height = RecyclerView.LayoutParams.WRAP_CONTENT;
		}
	}

	private void updateLayout() {
		if (mView != null) {
			vDownloadProgress.setMax(10000);
			int tileWidth = mCardWidth - mCardPadding * 2;
			// The height is the tile width times the view type. For example, a 540 px card with 10
			// px padding and view type 2 gives 520 * 2 = 1040.
			int height = tileWidth * mViewType;
			ViewGroup.LayoutParams params = mView.getLayoutParams();
			// A view that has no layout params yet gets new grid params.
			if (null == params) {
				params = new StaggeredGridLayoutManager.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, height);
			}
			params.height = height;
			mCardHeight = height;
			mView.setLayoutParams(params);
			mView.setPadding(mCardPadding, mCardPadding, mCardPadding, mCardPadding);
		}
	}

	@SuppressWarnings("unused")
	@OnClick(R.id.pose_button)
	protected synchronized void onClick() {
		// isShown is true only while the group and all its ancestors are visible, so a tap during
		// the delete fade-in, the hold or the fade-out deletes the pose.
		boolean shouldDeletePose = vDeleteGroup.isShown();
		if (shouldDeletePose) {
			mPresenter.onDeletePose();
			if (null != mDeleteButtonAnimator) {
				// Ending the fade-in runs its end listener, which schedules the delayed fade-out;
				// ending the fade-out hides the group.
				mDeleteButtonAnimator.end();
			}
		} else {
			mPresenter.onDownloadStartStop();
		}
	}

	@SuppressWarnings("unused")
	@OnClick({
			R.id.pose_character_button,
			R.id.pose_character_name
	})
	protected void onCharacterClick() {
		// Delete takes precedence here as in onClick; otherwise the tap opens the character.
		boolean withDelete = vDeleteGroup.isShown();
		if (withDelete) {
			mPresenter.onDeletePose();
			if (null != mDeleteButtonAnimator) {
				mDeleteButtonAnimator.end();
			}
		} else {
			mPresenter.onOpenCharacter();
		}
	}

	@SuppressWarnings("unused")
	@OnLongClick({
			R.id.pose_button,
			R.id.pose_character_button
	})
	protected boolean onPoseLongClick() {
		// Returning false when delete is not offered leaves the long press unconsumed.
		boolean consumed = false;
		if (mPresenter.shouldDisplayDelete()) {
			formatDeleteButton();
			consumed = true;
		}
		return consumed;
	}

	private void animateTileVisibility(boolean isVisible) {
		if (null != mVisibilityAnimator) {
			// Cancelling first stops an earlier fade from writing alpha after this call; its
			// cancel listener resets the layer types.
			mVisibilityAnimator.cancel();
		}

		if (isVisible) {
			vContentRoot.setVisibility(View.VISIBLE);
			vPlaceholderTile.setVisibility(View.VISIBLE);
			// Hardware layers hold both views for the 250 ms fade, and both the end and cancel
			// listeners set them back to none.
			vContentRoot.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			vPlaceholderTile.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			vPlaceholderTile.setAlpha(1f);
			vContentRoot.setAlpha(0f);
			mVisibilityAnimator = ValueAnimator.ofFloat(0f, 1f);
			mVisibilityAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					// The placeholder fades from 1 to 0 while the content fades from 0 to 1; at a
					// fraction of 0.7 the alphas are 0.3 and 0.7.
					vPlaceholderTile.setAlpha(1f - animation.getAnimatedFraction());
					vContentRoot.setAlpha(animation.getAnimatedFraction());
				}
			});
			mVisibilityAnimator.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					vContentRoot.setVisibility(View.VISIBLE);
					vPlaceholderTile.setVisibility(View.GONE);
					vContentRoot.setAlpha(1f);
					vContentRoot.setLayerType(View.LAYER_TYPE_NONE, null);
					vPlaceholderTile.setLayerType(View.LAYER_TYPE_NONE, null);
				}

				@Override
				public void onAnimationCancel(Animator animation) {
					vContentRoot.setLayerType(View.LAYER_TYPE_NONE, null);
					vPlaceholderTile.setLayerType(View.LAYER_TYPE_NONE, null);
				}

				@Override
				public void onAnimationRepeat(Animator animation) {

				}
			});
			mVisibilityAnimator.setDuration(250);
			mVisibilityAnimator.start();
		} else {
			vPlaceholderTile.setAlpha(1f);
			vContentRoot.setAlpha(0f);
			vContentRoot.setVisibility(View.GONE);
			vPlaceholderTile.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Fades the delete group in over 200 ms. Its end listener replaces mDeleteButtonAnimator with
	 * a fade-out that waits 2500 ms, runs 200 ms and then hides the group, so the field holds the
	 * current stage.
	 */
	private void formatDeleteButton() {
		vDeleteGroup.setVisibility(View.VISIBLE);
		vDeleteGroup.setAlpha(0f);
		mDeleteButtonAnimator = ObjectAnimator.ofFloat(vDeleteGroup, "alpha", 0f, 1f);
		mDeleteButtonAnimator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				mDeleteButtonAnimator = ObjectAnimator.ofFloat(vDeleteGroup, "alpha", 1f, 0f);
				mDeleteButtonAnimator.addListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {

					}

					@Override
					public void onAnimationEnd(Animator animation) {
						vDeleteGroup.setVisibility(View.GONE);
					}

					@Override
					public void onAnimationCancel(Animator animation) {

					}

					@Override
					public void onAnimationRepeat(Animator animation) {

					}
				});
				mDeleteButtonAnimator.setStartDelay(2500);
				mDeleteButtonAnimator.setDuration(200);
				mDeleteButtonAnimator.start();
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}
		});
		mDeleteButtonAnimator.setDuration(200);
		mDeleteButtonAnimator.start();
	}

	private void startSpriteWatcher(final ImageSprite spriteInfo) {
		boolean increment = true;
		// Starts at frame 0, stepping forward.
		updateSpriteWatcher(true, spriteInfo, 0, increment);
	}

	private void updateSpriteWatcher(final boolean first,final ImageSprite spriteInfo,int position,boolean increment){
		// Only one frame step is pending at a time, because each call drops the previous post.
		mSpriteHandler.removeCallbacksAndMessages(null);
		if(first) {
			vPoseImage.setScrollX(0);
		}
		// frameWidth is the frame width in pixels scaled to the view height; with a 2:1 sprite frame
		// and a 300 px tall view, each frame is 600 px.
		float whRatio=(float) spriteInfo.getWidth()/spriteInfo.getHeight();
		int imageHeight=vPoseImage.getHeight();
		final float frameWidth=imageHeight*whRatio;
		final int count=spriteInfo.getCount();
		int speed=spriteInfo.getSpeed();
		// A non-positive speed falls back to 200 ms per frame.
		if(speed<=0) {
			speed=200;
		}
		// The watcher waits for layout while the image view is unmeasured or its height is far
		// enough from the card height that the ratio does not round to 1 (for example, 1040 / 500
		// = 2.08 rounds to 2). After the next layout change the listener removes itself and
		// restarts from frame 0.
		float ratio=(float)mCardHeight/imageHeight;
		if(imageHeight<=1 || Math.round(ratio)!=1) {
			vPoseImage.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
					startSpriteWatcher(spriteInfo);
					vPoseImage.removeOnLayoutChangeListener(this);
				}
			});
			return;
		}
		// A zero count would make pos % count divide by zero, and a zero frame width leaves
		// nothing to scroll.
		if(frameWidth==0 || count==0) {
			return;
		}

		final int finalSpeed = speed;
		final int finalPosition = position;
		final boolean finalIncrement = increment;
		final boolean finalFirst = first;
		Runnable runnable=new Runnable() {
			@Override
			public void run() {
				int pos=finalPosition;
				boolean inc=finalIncrement;
				String playStyle=spriteInfo.getPlayStyle();
				if(playStyle==null) {
					playStyle="boomerang";
				}
				// At the last frame, "loop" jumps back to 0, while a null or any other play style
				// reverses direction. At frame 0 the direction turns forward again.
				if (pos >= count-1) {
					if(playStyle.equals("loop")) {
						pos=0;
						inc=true;
					}else{
						inc=false;
					}
				} else if (pos<=0) {
					inc=true;
				}
				float xPos=((pos%count)*frameWidth);
				// The offset centres the strip. With 600 px frames and a count of 5 it is -1200,
				// so frame 0 scrolls to -1200 and frame 4 to 1200.
				vPoseImage.setScrollX((int)xPos+(int)(-frameWidth*((count-1)/2f)));
				if(inc) {
					pos++;
				}else{
					pos--;
				}
				updateSpriteWatcher(false,spriteInfo,pos,inc);
			}
		};
		// The first frame is shown immediately; each later frame is posted after the speed delay
		// and schedules the next.
		if(finalFirst){
			runnable.run();
		}else{
			mSpriteHandler.postDelayed(runnable,finalSpeed);
		}
	}
}
