/*
 * Shows a just-captured photo or video as a full-screen preview, waits until the capture file has
 * finished writing, then lets the user delete, save or share it with the active post effect filter
 * applied. onStart registers a back-button listener and a one-shot directory watcher on the temp
 * capture folder. When the watched file closes, previewReady builds the filter and a
 * GalleryDetailItem and slides the buttons in. Save and share both run through saveMedia, which
 * sets the saving flag and filters the media off the UI thread, posting results back to it.
 * hideFragment fades the view out and removes the fragment, and onDestroy ends camera hibernation
 * and posts ClosedEvent.
 */
package com.welreno.tango.player.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welreno.androidutils.files.DirectoryWatcher;
import com.welreno.androidutils.files.FileUtilities;
import com.welreno.holo.android.R;
import com.welreno.holo.context.Preferences;
import com.welreno.holo.data.model.MediaFile;
import com.welreno.holo.data.model.PostEffect;
import com.welreno.holo.util.DialogHelper;
import com.welreno.kfilter.BaseKfilter;
import com.welreno.kfilter.Kfilter;
import com.welreno.kfilter.KfilterProcessor;
import com.welreno.tango.player.CameraHibernator;
import com.welreno.tango.player.Paths;
import com.welreno.tango.player.ar.CaptureManager;
import com.welreno.tango.player.core.HoloFragment;
import com.welreno.tango.player.gallery.GalleryDetailItem;
import com.welreno.tango.player.model.browse.managers.PostEffectManager;
import com.welreno.tango.player.share.ShareFragment;
import com.welreno.tango.player.unity.HologramManager;
import com.welreno.tango.player.utilities.Action;
import com.welreno.tango.player.utilities.BackButtonProvider;
import com.welreno.tango.player.utilities.DisplayUtilities;
import com.welreno.tango.player.utilities.Event;
import com.welreno.tango.player.utilities.UIAction;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

public class PreviewAndShareFragment extends HoloFragment
{
	/**
	 * Posted on the default EventBus from onDestroy, so subscribers learn that the preview has
	 * closed however it was dismissed.
	 */
	public static class ClosedEvent {}
	
	/**
	 * Per-button stagger in milliseconds, multiplied by each button's position in
	 * setButtonsVisible.
	 */
	private static final long BUTTON_SLIDE_ANIMATION_DELAY = 50;
	private static final long BUTTON_SLIDE_ANIMATION_DURATION = 175;
	
	/**
	 * The path is stored in the arguments so it survives fragment recreation. It must equal the
	 * temp capture directory plus "/" plus the file name, or the watcher in onStart never matches
	 * it.
	 */
	public static PreviewAndShareFragment getInstance(final String previewFileIn)
	{
		final PreviewAndShareFragment fragment = new PreviewAndShareFragment();
		final Bundle args = new Bundle();
		args.putString(MEDIA_PATH, previewFileIn);
		fragment.setArguments(args);
		return fragment;
	}

	//******//
	// DATA //
	//******//
	
	public static final Event<String> SAVE_VIDEO = new Event<>();
	/**
	 * Together with SAVE_VIDEO above: save events carry the saved output path, while delete and
	 * share events carry the preview path. Each one fires only for the media kind that MediaFile
	 * reports.
	 */
	public static final Event<String> SAVE_PHOTO = new Event<>();
	public static final Event<String> DELETE_VIDEO = new Event<>();
	public static final Event<String> DELETE_PHOTO = new Event<>();
	public static final Event<String> SHARE_VIDEO = new Event<>();
	public static final Event<String> SHARE_PHOTO = new Event<>();
	
	/**
	 * Arguments key for the preview path.
	 */
	private static String MEDIA_PATH = "MEDIA_PATH";
	
	private BackButtonProvider.BackButtonListener mBackButtonListener;
	private String previewFile;
	private GalleryDetailItem mGalleryDetailItem;
	/**
	 * Set in saveMedia and cleared by the save callbacks. While it is true, the back button is
	 * consumed without closing the fragment.
	 */
	private boolean saving;
	/**
	 * Assigned in previewReady. It is a plain BaseKfilter when no post effect is active.
	 */
	private Kfilter kfilter;

	//*******************//
	// ACTIVITY ROUTINES //
	//*******************//
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_preview_share, container, false);
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		// Photos are recognised here only by the ".jpg" suffix, which turns off the progress
		// spinner shown for videos.
		previewFile = getArguments().getString(MEDIA_PATH);
		if (previewFile.endsWith(".jpg")) 
		{
			// Photo previews need no progress indicator
			setIndeterminateProgressVisible(false);
		}
		
		// The buttons stay hidden until previewReady slides them in.
		getView().findViewById(R.id.preview_share_button_group).setVisibility(View.INVISIBLE);
		final View deleteButton = getView().findViewById(R.id.preview_share_delete);
		final View saveButton = getView().findViewById(R.id.preview_share_save);
		final View shareButton = getView().findViewById(R.id.preview_share_share);
		
		// Delete fires the matching event, removes the file and closes with the shrink animation
		// (delete = true).
		deleteButton.setOnClickListener((view) -> {
			final MediaFile mediaFile = new MediaFile(previewFile);
			if (mediaFile.isImageFile()) DELETE_PHOTO.invoke(previewFile);
			if (mediaFile.isVideoFile()) DELETE_VIDEO.invoke(previewFile);
			
			new File(previewFile).delete();
			hideFragment(true);

			// On delete, clear hologram preferences for that file.
			Preferences.getInstance().clearFileHologramsUsed(previewFile);
		});
		
		saveButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View view)
			{
				saveMedia(false);
			}
		});
		
		shareButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View view)
			{
				// The share button only slides the buttons out. beginShare saves first and shares
				// the saved copy.
				setButtonsVisible(false, true, new Action<Void>(){
					@Override
					public void invoke(final Void value)
					{

					}
				});
				beginShare();

				final MediaFile mediaFile = new MediaFile(previewFile);
				if (mediaFile.isImageFile()) SHARE_PHOTO.invoke(previewFile);
				if (mediaFile.isVideoFile()) SHARE_VIDEO.invoke(previewFile);
			}
		});
		
		// Initialise state
		setButtonsVisible(false, false, null);
		
		// Disable the default transitions
		setEnterTransition(null);
		setExitTransition(null);
	}
	
	@Override
	public void onStart() 
	{
		super.onStart();

		// The camera hibernates while the preview is shown. It is stopped again in hideFragment
		// and onDestroy.
		CameraHibernator.getInstance().startHibernation();

		if (getActivity() instanceof BackButtonProvider)
		{
			DisplayUtilities.hideKeyboard(getView().getContext(), getView().getWindowToken());
			// The listener is created once and reused, so onStop deregisters the same instance
			// that was registered here.
			if (mBackButtonListener == null) 
			{
				mBackButtonListener = new BackButtonProvider.BackButtonListener()
				{
					@Override
					public boolean onBackButton()
					{
						if (!saving) 
						{
							hideFragment(true);
						}
						// Always returns true, so the back press is consumed even while a save is
						// running.
						return true;
					}
				};
			}
			((BackButtonProvider) getActivity()).registerBackButtonListener(mBackButtonListener);

			// The watcher is set up only when the activity is a BackButtonProvider; otherwise
			// previewReady is never triggered from here.
			final String captureDir = Paths.getInternalStorage() + "/temp";
			final DirectoryWatcher watcher = DirectoryWatcher.getDirectoryWatcher(getActivity(), captureDir);
			watcher.ON_CLOSE_WRITE.registerSingle(new UIAction<String>(getActivity())
			{
				@Override
				public void invokeOnUi(final String value)
				{
					// registerSingle handles one event only. When another file closes, the action
					// re-registers itself and keeps waiting until the preview file has been fully
					// written.
					final String path = captureDir + "/" + value;
					if (path.equals(previewFile)) previewReady();
					else watcher.ON_CLOSE_WRITE.registerSingle(this);
				}
			});
		}
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		
		if (getActivity() instanceof BackButtonProvider)
		{
			((BackButtonProvider) getActivity()).deregisterBackButtonListener(mBackButtonListener);
		}
	}
	
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode)
		{
			case ShareFragment.ACTIVITY_RESULT_NATIVE_SHARE:
			{
				// The return from the native share started by ShareFragment.nativeShare; the
				// fragment then closes without the delete animation.
				hideFragment(false);
			}
			break;
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Stops hibernation here too, covering exits that did not go through hideFragment.
		CameraHibernator.getInstance().stopHibernation();
		EventBus.getDefault().post(new ClosedEvent());
	}

	//****************//
	// MEDIA HANDLING //
	//****************//

	private void saveMedia(final boolean share)
	{
		// Buttons slide out before processing starts. Any file that MediaFile does not report as
		// an image is processed as a video.
		setButtonsVisible(false, true, null);

		final MediaFile mediaFile = new MediaFile(previewFile);
		saving = true;
		if (mediaFile.isImageFile()) savePhoto(share);
		else saveVideo(share);
	}
	
	private void saveVideo(final boolean share)
	{
		// The hologram list is recorded under the output file's short name, so the saved copy
		// carries the same metadata as the preview.
		final String outputFile = CaptureManager.getVideoSavePath();
		writePreviewMetadata(outputFile);
		
		// Show processing progress
		setProgressVisible(true);
		// The preview is hidden and the explicit progress bar with its text is shown in its place.
		mGalleryDetailItem.getView().setVisibility(View.GONE);

		final TextView loadingText = getView().findViewById(R.id.video_processing_text);
		loadingText.setVisibility(View.VISIBLE);
		loadingText.setText(R.string.preview_share_saving_message);

		mGalleryDetailItem.pause();

		// Apply effect to video, reporting progress
		final KfilterProcessor kfilterProcessor = new KfilterProcessor(kfilter, previewFile, outputFile);
		// The callback switches to the UI thread through the activity. If the fragment is
		// detached, saving is still cleared but nothing is shown. It returns null because the
		// callback type expects a return value.
		kfilterProcessor.setOnSuccess(() ->
		{
			saving = false;
			final Activity activity = getActivity();
			if (activity == null) return null;
			activity.runOnUiThread(() -> 
			{
				setCompletedProgressVisible();
				FileUtilities.notifyGalleryAboutFile(activity, outputFile);
				// When sharing, the saved file goes straight to executeShare and SAVE_VIDEO is not
				// fired; savePhoto fires SAVE_PHOTO in both cases.
				if (share) executeShare(outputFile);
				else
				{
					hideFragment(false);
					SAVE_VIDEO.invoke(outputFile);
				}
			});
			return null;
		});

		// The progress value is a fraction scaled to this maximum; for example, 0.375 becomes 375
		// of 1000.
		final int maxProgress = 1000;
		final ProgressBar progressBar = getView().findViewById(R.id.progress_explicit);
		progressBar.setMax(maxProgress);
		progressBar.setProgress(0);
		kfilterProcessor.setOnProgress((value) ->
		{
			final Activity activity = getActivity();
			if (activity != null) activity.runOnUiThread(() -> progressBar.setProgress((int) (value * maxProgress)));
			return null;
		});
		kfilterProcessor.execute();
	}

	private void savePhoto(final boolean share)
	{
		final String outputFile = CaptureManager.getPhotoSavePath();
		writePreviewMetadata(outputFile);

		mGalleryDetailItem.getView().setVisibility(View.GONE);
		setIndeterminateProgressVisible(true);

		// Posted to the UI thread from the worker's finally block, so it touches views safely.
		final Runnable onFinish = () -> 
		{
			saving = false;
			setCompletedProgressVisible();
			FileUtilities.notifyGalleryAboutFile(getActivity(), outputFile);
			SAVE_PHOTO.invoke(outputFile);
			if (share) executeShare(outputFile);
			else hideFragment(false);
		};
		
		// Decoding, filtering and compressing run on a plain background thread to keep the UI
		// responsive.
		new Thread(() -> 
		{
			FileOutputStream out = null;
			try 
			{
				final Bitmap bmp = BitmapFactory.decodeFile(previewFile);
				// Returning here still runs the finally block, so onFinish is posted and saving is
				// cleared on this path as well.
				if (bmp == null) return;

				final Bitmap modifiedBmp = kfilter.applyToBitmap(bmp);

				out = new FileOutputStream(outputFile);
				// Written as PNG; the quality argument of 100 has no effect for this lossless
				// format.
				modifiedBmp.compress(Bitmap.CompressFormat.PNG, 100, out);
				modifiedBmp.recycle();

			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			} 
			finally 
			{
				if (out != null) 
				{
					try 
					{
						out.close();
					} 
					catch (IOException e) 
					{
						e.printStackTrace();
					}
				}

				// If the fragment has been detached by now, onFinish is dropped.
				final Activity activity = getActivity();
				if (activity != null) activity.runOnUiThread(onFinish);
			}
		}).start();
	}
	
	//**********//
	// PROGRESS //
	//**********//
	
	private void setProgressVisible(final boolean visible)
	{
		// The explicit bar, its background and the text switch together, while the spinner and the
		// tick are always hidden.
		final int visibility = visible ? View.VISIBLE : View.GONE;
		getView().findViewById(R.id.progress_indeterminate).setVisibility(View.GONE);
		getView().findViewById(R.id.progress_background).setVisibility(visibility);
		getView().findViewById(R.id.progress_explicit).setVisibility(visibility);
		getView().findViewById(R.id.video_processing_completed_tick).setVisibility(View.GONE);
		getView().findViewById(R.id.video_processing_text).setVisibility(visibility);
	}

	private void setIndeterminateProgressVisible(final boolean visible)
	{
		// The spinner variant shows only the spinner and background; the bar, tick and text are
		// always hidden.
		final int visibility = visible ? View.VISIBLE : View.GONE;
		getView().findViewById(R.id.progress_indeterminate).setVisibility(visibility);
		getView().findViewById(R.id.progress_background).setVisibility(visibility);
		getView().findViewById(R.id.progress_explicit).setVisibility(View.GONE);
		getView().findViewById(R.id.video_processing_completed_tick).setVisibility(View.GONE);
		getView().findViewById(R.id.video_processing_text).setVisibility(View.GONE);
	}
	
	private void setCompletedProgressVisible()
	{
		// Fills the bar to its maximum even for photos, whose bar was never advanced, and swaps in
		// the saved message and tick.
		setProgressVisible(true);
		final ProgressBar progress = getView().findViewById(R.id.progress_explicit);
		progress.setProgress(progress.getMax());
		
		final TextView completedText = getView().findViewById(R.id.video_processing_text);
		completedText.setText(R.string.preview_share_saved_message);
		completedText.setVisibility(View.VISIBLE);
		
		getView().findViewById(R.id.video_processing_completed_tick).setVisibility(View.VISIBLE);
	}

	/** Determines the orientation of the contents of the media in previewFile. */
	private boolean isFileLandscape(){
		// A square image counts as portrait because of the <= test: 1920x1080 gives landscape,
		// 1080x1080 gives portrait. Photos are read with inJustDecodeBounds, so only their size is
		// decoded. For videos, a failed setDataSource or missing size metadata both give portrait.
		boolean isLandscape = true;
		if(previewFile.endsWith(".jpg") || previewFile.endsWith(".png")){
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(previewFile, options);
			if(options.outWidth <= options.outHeight){
				isLandscape = false;
			}
		}
		else{
			final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try{
				retriever.setDataSource(previewFile);
			}
			catch (Exception e){
				return false;
			}
			final String widthStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
			final String heightStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
			if(widthStr != null && heightStr != null) {
				final int videoWidth = Integer.parseInt(widthStr);
				final int videoHeight = Integer.parseInt(heightStr);
				if(videoWidth <= videoHeight){
					isLandscape = false;
				}
			}
			else{
				isLandscape = false;
			}
		}
		return isLandscape;
	}

	//**********//
	// DISPATCH //
	//**********//
	
	public void previewReady()
	{
		// The watcher callback can arrive after the fragment has lost its activity or view, in
		// which case nothing is done.
		if (getActivity() == null || getView() == null) return;
		
		final File preview = new File(previewFile);
		// A missing file shows an error dialog whose button closes the fragment with the shrink
		// animation.
		if (!preview.exists()) displayErrorDialog();
		else 
		{
			// The post effect can supply a different filter depending on orientation, which is why
			// isFileLandscape is asked here.
			final PostEffect postEffect = PostEffectManager.INSTANCE.getActivePostEffect();
			kfilter = new BaseKfilter();
			if(postEffect != null){
				kfilter = postEffect.getKfilter(isFileLandscape());
			}
			mGalleryDetailItem = new GalleryDetailItem(getActivity(), previewFile, kfilter);
			// Records the hologram list under the preview's own short name before anything is
			// saved.
			writePreviewMetadata(previewFile);
			((ViewGroup) getView().findViewById(R.id.preview_share_media)).addView(mGalleryDetailItem.getView());
			// Fades the preview in over 400 ms, then slides the buttons in and hides the spinner.
			ObjectAnimator.ofFloat(mGalleryDetailItem.getView(), "alpha", 0.0f, 1.0f).setDuration(400).start();

			setButtonsVisible(true, true, null);
			setIndeterminateProgressVisible(false);
		}
	}
	
	private void displayErrorDialog()
	{
		DialogHelper.dialog(getActivity(), R.string.preview_share_error_title, R.string.preview_share_error_message, R.string.preview_share_error_button, (dialog, which) -> hideFragment(true), 0, null).show();
	}

	/**
	 * Keys the stored hologram set by file name only, without the directory.
	 */
	private void writePreviewMetadata(String fileName) {
		Set<String> hologramIdentifiers = HologramManager.getHologramIdentifiers();
		String shortFileName = new File(fileName).getName();
		Preferences.getInstance().setFileHologramsUsed(shortFileName, hologramIdentifiers);
	}
	
	//****************//
	// UI AND ANIMATE //
	//****************//

	public void setButtonsVisible(final boolean visible, final boolean animate, final Action<Void> onFinishedCallback)
	{
		// Showing makes the group visible at once. Hiding leaves it visible until the delete
		// button's animation ends, or hides it immediately when not animating.
		final View buttonGroup = getView().findViewById(R.id.preview_share_button_group);
		if (visible) buttonGroup.setVisibility(View.VISIBLE);
		
		final View deleteButton = getView().findViewById(R.id.preview_share_delete);
		final View saveButton = getView().findViewById(R.id.preview_share_save);
		final View shareButton = getView().findViewById(R.id.preview_share_share);
		
		// The slide distance is the group's height: showing moves from height to 0 (up from
		// below), and hiding moves from 0 to height.
		int buttonGroupHeight = buttonGroup.getHeight();
		deleteButton.setClickable(visible);
		saveButton.setClickable(visible);
		shareButton.setClickable(visible);
		
		int fromTransY, toTransY;
		if (visible)
		{
			fromTransY = buttonGroupHeight;
			toTransY = 0;
		} 
		else
		{
			fromTransY = 0;
			toTransY = buttonGroupHeight;
		}
		
		// Staggers the start delays. Showing gives 50, 100 and 150 ms for delete, save and share;
		// hiding gives 0, 50 and 100 ms.
		int first = visible ? 1 : 0;
		if (animate)
		{
			deleteButton.setTranslationY(fromTransY);
			saveButton.setTranslationY(fromTransY);
			shareButton.setTranslationY(fromTransY);
			
			ObjectAnimator transAnim = ObjectAnimator.ofFloat(deleteButton, "translationY", fromTransY, toTransY);
			transAnim.setDuration(BUTTON_SLIDE_ANIMATION_DURATION);
			transAnim.setStartDelay(BUTTON_SLIDE_ANIMATION_DELAY * first);
			transAnim.setInterpolator(new LinearOutSlowInInterpolator());
			transAnim.start();
			
			// Only the delete animation has an end listener, and only when hiding. The group
			// becomes invisible when that animation ends at 175 ms, while save and share finish at
			// 225 and 275 ms. onFinishedCallback runs only on this path.
			if (!visible) 
			{
				transAnim.addListener(new Animator.AnimatorListener()
				{
					@Override
					public void onAnimationStart(final Animator animation) {}
					@Override
					public void onAnimationEnd(final Animator animation) 
					{
						buttonGroup.setVisibility(View.INVISIBLE);
						if (onFinishedCallback != null) onFinishedCallback.invoke(null);
					}
					@Override
					public void onAnimationCancel(final Animator animation) {}
					@Override
					public void onAnimationRepeat(final Animator animation) {}
				});
			}
	
			transAnim = ObjectAnimator.ofFloat(saveButton, "translationY", fromTransY, toTransY);
			transAnim.setDuration(BUTTON_SLIDE_ANIMATION_DURATION);
			transAnim.setStartDelay(BUTTON_SLIDE_ANIMATION_DELAY * (first + 1));
			transAnim.setInterpolator(new LinearOutSlowInInterpolator());
			transAnim.start();
	
			transAnim = ObjectAnimator.ofFloat(shareButton, "translationY", fromTransY, toTransY);
			transAnim.setDuration(BUTTON_SLIDE_ANIMATION_DURATION);
			transAnim.setStartDelay(BUTTON_SLIDE_ANIMATION_DELAY * (first + 2));
			transAnim.setInterpolator(new LinearOutSlowInInterpolator());
			transAnim.start();
		}
		else
		{
			// Without animation, the buttons jump straight to their end offset.
			deleteButton.setTranslationY(toTransY);
			saveButton.setTranslationY(toTransY);
			shareButton.setTranslationY(toTransY);
			
			if (!visible) buttonGroup.setVisibility(View.INVISIBLE);
		}
	}
	
	public void beginShare()
	{
		// Sharing saves first with share = true; executeShare is then called with the saved output
		// path.
		saveMedia(true);
	}
	
	private void executeShare(final String file)
	{
		// Restores the preview that was hidden during saving and hides its video controls. The
		// native share returns through onActivityResult, which closes the fragment.
		mGalleryDetailItem.getView().setVisibility(View.VISIBLE);
		mGalleryDetailItem.hideVideoControls();
		ShareFragment.nativeShare(this, new MediaFile(file));
	}

	public void hideFragment(final boolean delete)
	{
		setEnterTransition(null);
		setExitTransition(null);

		// Ends hibernation at once instead of waiting for onDestroy.
		CameraHibernator.getInstance().stopHibernation();
		setButtonsVisible(false, true, null);
		final ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(getView(), "alpha", 1f, 0f);
		alphaAnim.setDuration(225);
		alphaAnim.setStartDelay(50);
		alphaAnim.setInterpolator(new AccelerateInterpolator());
		alphaAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(final ValueAnimator valueAnimator)
			{
				// fract runs from 0 to 0.25. With delete, the scale falls as 1 − fract, from 1 to
				// 0.75. Otherwise it grows as 1 + fract / 1.5, up to about 1.167.
				final float fract = valueAnimator.getAnimatedFraction() / 4;
				if (mGalleryDetailItem != null)
				{
					if (delete)
					{
						mGalleryDetailItem.getView().setScaleX(0.25f - fract + 0.75f);
						mGalleryDetailItem.getView().setScaleY(0.25f - fract + 0.75f);
					}
					else
					{
						mGalleryDetailItem.getView().setScaleX(1f + (fract / 1.5f));
						mGalleryDetailItem.getView().setScaleY(1f + (fract / 1.5f));
					}
				}
			}
		});
		
		alphaAnim.addListener(new Animator.AnimatorListener()
		{
			@Override
			public void onAnimationStart(final Animator animation)
			{
				
			}

			@Override
			public void onAnimationEnd(final Animator animation)
			{
				// The fragment is removed once the fade ends. The state-loss commit allows this
				// even after state has been saved, and the null check skips removal once the
				// fragment is detached.
				if (getFragmentManager() != null) getFragmentManager().beginTransaction().remove(PreviewAndShareFragment.this).commitNowAllowingStateLoss();
			}

			@Override
			public void onAnimationCancel(final Animator animation)
			{

			}

			@Override
			public void onAnimationRepeat(final Animator animation)
			{

			}
		});

		alphaAnim.start();
	}
}
