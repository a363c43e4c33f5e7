/*
 * Manages a pose's local media: deleting its scene files (optionally behind an undoable snackbar),
 * finding and downloading the post effects tied to it, and loading its sprite, sprite preview and
 * thumbnail bitmaps through Glide. A bitmap load reads the local file when the pose's matching
 * downloaded flag is set and the url otherwise. After a url load, the bitmap is handed to the
 * caller on the handler thread and then copied to the pose's local file in the background; the
 * flag is set only after a successful write. Load failures and several cache-write failures clear
 * the flag through BitmapLoadOptions, so the next load goes back to the url. Snackbar deletes are
 * deferred, and the static pose id and undo action track the most recent pending delete.
 */
package com.welreno.tango.player.model.browse.utilities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BaseTransientBottomBar;
import android.support.design.widget.Snackbar;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.welreno.holo.android.R;
import com.welreno.holo.data.model.HoloCollection;
import com.welreno.holo.data.model.ImageSprite;
import com.welreno.holo.data.model.Pose;
import com.welreno.holo.data.model.PoseDisplayProperties;
import com.welreno.holo.data.model.PosePointer;
import com.welreno.holo.data.model.PostEffect;
import com.welreno.holo.data.model.PostEffectPointer;
import com.welreno.holo.data.model.WatermarkAsset;
import com.welreno.holo.data.model.scene.Component;
import com.welreno.holo.data.model.scene.SceneFileDescription;
import com.welreno.holo.data.model.scene.SceneObject;
import com.welreno.holo.util.SnackBarHelper;
import com.welreno.tango.player.model.browse.managers.PoseEffectDownloadListener;
import com.welreno.tango.player.unity.HvrHologramInterface;
import com.welreno.tango.player.utilities.Action;
import com.welreno.tango.player.utilities.BitmapUtilities;
import com.welreno.tango.player.utilities.Event;
import com.welreno.tango.player.utilities.RealmUtilities;
import com.liulishuo.filedownloader.FileDownloader;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PoseUtilities {

	private static final String TAG = PoseUtilities.class.getSimpleName();

	/**
	 * Restricts image-type ints to the three constants below; the type selects the url, local file
	 * and flag in BitmapLoadOptions and the target file and flag in cacheBitmap.
	 */
	@IntDef({IMAGE_TYPE_SPRITE, IMAGE_TYPE_SPRITE_PREVIEW, IMAGE_TYPE_THUMBNAIL})
	@interface PoseImageType {}

	private static final int IMAGE_TYPE_SPRITE = 0;
	private static final int IMAGE_TYPE_SPRITE_PREVIEW = 1;
	private static final int IMAGE_TYPE_THUMBNAIL = 2;

	/**
	 * Milliseconds passed to Snackbar.setDuration, replacing the LENGTH_LONG given at creation.
	 */
	private static final int SNACKBAR_NOTIFICATION_DURATION = 5000;

	/**
	 * Posted after the pose is deleted.
	 **/
	public static final Event<Pose> POSE_USER_DELETED = new Event<>();

	/**
	 * Posted after the user undoes a delete snackbar.
	 **/
	public static final Event<Pose> POSE_USER_DELETED_UNDO = new Event<>();

	/**
	 * Posted after the download notification is clicked to place a pose.
	 **/
	public static final Event<Pose> POSE_PLACED_DOWNLOAD_NOTIFICATION = new Event<>();

	/**
	 * Set by every showDeleteSnackbar call, so only the latest pending delete can be undone
	 * through undoDeleteIfActive; neither field is cleared after an undo or delete.
	 */
	private static String sDeletingPoseId;
	private static Action<Void> sUndoSnackbarDeleteAction;


	/**
	 * The no-argument Handler binds to the looper of the thread that initializes this class;
	 * bitmap delivery and cache scheduling both post to it.
	 */
	private static Handler sHandler = new Handler();

	/**
	 * Deletes immediately, with no snackbar and no chance to undo.
	 */
	public static void deletePoseSceneFiles(final Pose pose) {

		deletePoseSceneFiles(pose, null);
	}

	/**
	 * Deletes the Pose's scene files from local storage and cleans up the Pose user data.
	 * If the Pose is already archived then the entire Pose object is deleted immediately.
	 *
	 * @param snackbarRoot if non-null will prompt the user with a {@link Snackbar}
	 *                     which will give them a change to undo the delete event.
	 */
	public static void deletePoseSceneFiles(final Pose pose, @Nullable View snackbarRoot) {

		// With a root view nothing is deleted here; the snackbar's dismiss callback later calls
		// the one-argument overload.
		if (snackbarRoot != null) {
			showDeleteSnackbar(pose, snackbarRoot);
		} else {
			// Removes every local file referenced by the scene's components: the audio file, the
			// HVR file and any extra file list. The results of File.delete are ignored, so already
			// missing files pass silently.
			for (SceneObject object : pose.getSceneWrapper().getScene().getSceneObjects()) {
				for (Component component : object.getComponents()) {
					if (component.getAudioFile() != null) {
						component.getAudioFile().getLocalFile().delete();
					}

					if (component.getHvrFile() != null) {
						component.getHvrFile().getLocalFile().delete();
					}

					if (component.getAllFiles() != null) {
						for (SceneFileDescription file : component.getAllFiles()) {
							file.getLocalFile().delete();
						}
					}
				}
			}

			Realm realm = Realm.getDefaultInstance();
			// Begins and commits only when no transaction is open, so a caller already inside a
			// transaction keeps control of the commit; the pose setters below need a transaction
			// either way.
			boolean transactionAlreadyInProgress = realm.isInTransaction();
			String poseAssetServerState = pose.getState();
			if (poseAssetServerState != null && poseAssetServerState.equals("archived")) {
				if (!transactionAlreadyInProgress) {
					realm.beginTransaction();
				}

				pose.deleteFromRealm();
				if (!transactionAlreadyInProgress) {
					realm.commitTransaction();
				}
				realm.close();
			} else {
				if (!transactionAlreadyInProgress) {
					realm.beginTransaction();
				}

				// Resets the download bookkeeping so the pose reads as not downloaded, with a
				// last-use time of 0.
				pose.setDownloadedInternal(false);
				pose.setDownloadingInternal(false);
				pose.setLastUseTimestamp(0);

				//create the Pose Pointer here to do comparisions
				PosePointer thisPosePointer = new PosePointer(pose.getId());
				// Unlinks this pose from each related post effect and deletes the effect's
				// watermark files once no downloaded pose refers to it. Example: an effect shared
				// by poses A and B keeps its watermarks when A is deleted and loses them when B is
				// deleted later.
				List<PostEffect> postEffects = PoseUtilities.getPostEffectsForPose(pose.getId());
				for (PostEffect postEffect : postEffects) {
					postEffect.getDownloadedPoses().remove(thisPosePointer);
					if (postEffect.getDownloadedPoses().size() <= 0) {
						for (WatermarkAsset asset : postEffect.getWatermarkAssets()) {
							File watermarkFile = asset.getLocalFile();
							if (watermarkFile.exists()) {
								watermarkFile.delete();
							}
						}
					}
				}

				if (!transactionAlreadyInProgress) {
					realm.commitTransaction();
				}
				realm.close();
				// Posted only on the reset path; an archived pose is removed from Realm instead,
				// and no update event is sent.
				Pose.POSE_UPDATED.invoke(pose);
			}
		}
	}

	/**
	 * Fetches all the postEffects that were purchased with this pose in a single purchase.
	 */
	public static List<PostEffect> getPostEffectsForPose(final String poseId) {

		return getPostEffectsForPose(poseId, false);
	}

	/**
	 * Fetches all the postEffects that were purchased with this pose in a single purchase.
	 *
	 * @param withCollections if true will include post effects that belong to a Hologram Collection
	 *                        that also contains this pose.
	 */
	public static List<PostEffect> getPostEffectsForPose(final String poseId, boolean withCollections) {

		// An unknown or invalid pose id yields an empty list.
		List<PostEffect> postEffects = new ArrayList<>();
		List<String> postEffectIds = new ArrayList<>();

		Pose pose = RealmUtilities.getById(Pose.class, poseId);
		if (pose == null || !pose.isValid()) {
			return postEffects;
		}

		Realm realm = Realm.getDefaultInstance();

		RealmList<PostEffectPointer> postEffectPointers = pose.getPostEffects();
		if (postEffectPointers.size() > 0) {
			for (PostEffectPointer postEffectPointer : postEffectPointers) {
				postEffectIds.add(postEffectPointer.getId());
			}
		}

		// The link query "poses.id" matches collections whose poses list holds this id. An id can
		// appear both here and on the pose, but in() filters PostEffect objects, so each matching
		// effect is returned once.
		if (withCollections) {
			//get all hologram collections that contain this pose
			RealmResults<HoloCollection> hologramCollections = realm.where(HoloCollection.class)
					.equalTo("poses.id", poseId)
					.findAll();

			for (HoloCollection collection : hologramCollections) {
				for (PostEffectPointer pointer : collection.getPostEffects()) {
					postEffectIds.add(pointer.getId());
				}
			}
		}

		// Skips the query when there are no ids, so in() never receives an empty array.
		if (postEffectIds.size() > 0) {
			RealmResults<PostEffect> results = realm.where(PostEffect.class)
					.in("id", postEffectIds.toArray(new String[postEffectIds.size()]))
					.findAll();

			postEffects.addAll(results);
		}

		realm.close();
		return postEffects;
	}

	/**
	 * For a given pose will check if all PostEffects associated with this Pose download and
	 * downloads any that have not downloaded.
	 */
	public static void verifyPostEffectsDownloaded(String poseId) {

		// The transaction opens before the effects are fetched, so adding pose pointers below
		// happens inside it; the nesting rule matches deletePoseSceneFiles.
		Realm realm = Realm.getDefaultInstance();
		boolean transactionAlreadyInProgress = realm.isInTransaction();
		if (!transactionAlreadyInProgress) {
			realm.beginTransaction();
		}

		List<PostEffect> postEffects = getPostEffectsForPose(poseId);
		for (PostEffect postEffect : postEffects) {
			// Only effects not yet downloaded get a listener keyed by the effect id, a pointer
			// back to this pose and a started downloader. While that pointer is present,
			// deletePoseSceneFiles keeps the effect's watermarks.
			if (!postEffect.isDownloaded()) {
				PoseEffectDownloadListener downloadListener = new PoseEffectDownloadListener(postEffect.getId());
				postEffect.download(downloadListener);

				PosePointer posePointer = new PosePointer(poseId);
				postEffect.getDownloadedPoses().add(posePointer);
				FileDownloader.getImpl().start(downloadListener, true);
			}
		}

		if (!transactionAlreadyInProgress) {
			realm.commitTransaction();
		}
		realm.close();
	}

	/**
	 * Returns null without loading when the pose has no image sprite.
	 */
	public static Target loadSprite(final Pose pose, final Context context, final @NonNull Action<Bitmap> loadAction) {

		Target target = null;
		ImageSprite imageSprite = pose.getDisplay().getImageSprite();
		if (imageSprite != null) {

			// The strip is frame width times frame count wide; both sides are halved together
			// until the width is at most 2048. Example: 512 px frames times 16 gives 8192 by 512,
			// then 4096 by 256, then 2048 by 128.
			int maxDim = imageSprite.getWidth() * imageSprite.getCount();
			int minDim = imageSprite.getHeight();
			while (maxDim > 2048) {
				maxDim /= 2;
				minDim /= 2;
			}

			BitmapLoadOptions options = new BitmapLoadOptions(pose, IMAGE_TYPE_SPRITE);
			options.width = maxDim;
			options.height = minDim;
			target = loadBitmap(context, loadAction, options);
		}
		return target;
	}

	public static Target loadSpritePreview(final Pose pose, final Context context, final @NonNull Action<Bitmap> loadAction) {

		BitmapLoadOptions options = new BitmapLoadOptions(pose, IMAGE_TYPE_SPRITE_PREVIEW);
		// The blur flag is read only in the url branch of loadBitmap; local-file loads ignore it.
		options.blur = true;
		return loadBitmap(context, loadAction, options);
	}

	public static Target loadThumbnail(final Pose pose, final Context context, final @NonNull Action<Bitmap> loadAction) {

		BitmapLoadOptions options = new BitmapLoadOptions(pose, IMAGE_TYPE_THUMBNAIL);
		// Width and height stay 0, so loadBitmap applies no size override to thumbnails.
		return loadBitmap(context, loadAction, options);
	}

	/**
	 * Returns the Glide target the request loads into. The same options object is reused by the
	 * retry and by the cache task, which both change its fields.
	 */
	private static Target loadBitmap(final Context context, @NonNull final Action<Bitmap> loadAction, final BitmapLoadOptions options) {

		Target target = new SimpleTarget<Bitmap>() {

			@Override
			public void onResourceReady(final Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {

				// The generation id is taken when Glide hands over the bitmap. If the bitmap is
				// recycled or reconfigured before the posted runnable runs, delivery is skipped,
				// so the caller never receives a changed or recycled bitmap.
				final int generationId = resource.getGenerationId();
				sHandler.post(new Runnable() {
					@Override
					public void run() {

						if (resource.isRecycled() || resource.getGenerationId() != generationId) {
							return;
						}

						loadAction.invoke(resource);
					}
				});

				// Queued on the same handler after the delivery runnable, so loadAction runs
				// before the cache write is scheduled, and the write is skipped if the bitmap has
				// changed in between.
				if (options.doCache) {
					sHandler.post(new Runnable() {
						@Override
						public void run() {
							if (!resource.isRecycled() && resource.getGenerationId() == generationId) {
								cacheBitmap(options.poseId, resource, generationId, options);
							}
						}
					});
				}
			}

			@Override
			public void onLoadFailed(Exception e, Drawable errorDrawable) {

				// A failure retries exactly once with the same options object; the retried flag
				// stops a second retry. The downloaded flag is cleared first, so the retry
				// loads from the url even if the first attempt read the local file.
				options.onDownloadFailed();
				if (!options.retried) {
					options.retried = true;
					loadBitmap(context, loadAction, options);
				}
			}
		};

		String dataLocation;
		// The in-memory downloaded flag decides the source, and onDownloadFailed clears it before
		// a retry.
		if (options.downloaded) {
			dataLocation = options.localFile;
		} else {
			dataLocation = options.url;
		}

		BitmapTypeRequest<String> request = Glide.with(context.getApplicationContext())
				.load(dataLocation)
				.asBitmap();

		// The size override applies only to url loads with positive dimensions, so in practice
		// only to sprites; local files decode at their stored size.
		if (!options.downloaded && options.width > 0 && options.height > 0) {
			request.override(options.width, options.height);
		}

		// Local loads use no disk cache, animation or transformation, at normal priority.
		if (options.downloaded) {
			request.diskCacheStrategy(DiskCacheStrategy.NONE)
					.dontAnimate()
					.dontTransform()
					.priority(Priority.NORMAL)
					.into(target);
		} else {

			if (options.blur) {
				request.transform(new BitmapUtilities.BlurTransform(context));
			}

			// when the object loads we want to skip any transformations
			// that should happen when they are downloaded and we will
			// write the transformed version to disk using {@link BitmapUtilities#writeBitmapToFile}
			options.doCache = true;
			// Url loads also skip the memory cache and run at high priority.
			request.skipMemoryCache(true)
					.diskCacheStrategy(DiskCacheStrategy.NONE)
					.dontTransform()
					.priority(Priority.HIGH)
					.into(target);
		}

		return target;
	}

	/**
	 * Runs on an AsyncTask background thread. It copies the bitmap and checks the generation id
	 * both before and after the copy, because the original can change while it is being copied.
	 */
	private static void cacheBitmap(final String poseId, final Bitmap bitmap, final int generationId, final BitmapLoadOptions options) {

		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {

				Bitmap writableBitmap;

				// A recycled bitmap just returns. A changed generation, an IllegalStateException
				// or an OutOfMemoryError during the copy clears the downloaded flag so the next
				// load uses the url.
				try {
					if (bitmap.isRecycled()) {
						return null;
					}

					if (bitmap.getGenerationId() != generationId) {
						options.onDownloadFailed();
						return null;
					}

					writableBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);

					if (bitmap.getGenerationId() != generationId) {
						options.onDownloadFailed();
						return null;
					}
				} catch (IllegalStateException | OutOfMemoryError e) {
					options.onDownloadFailed();
					return null;
				}

				Realm realm = Realm.getDefaultInstance();
				// Re-queries the pose in this thread's own Realm instance, since Realm objects are
				// confined to the thread that loaded them.
				Pose pose = realm.where(Pose.class).equalTo("id", poseId).findFirst();
				if (pose == null) {
					realm.close();
					return null;
				}

				File file = null;
				switch (options.imageType) {
					case IMAGE_TYPE_SPRITE:
						file = pose.getLocalSpriteFile();
						break;
					case IMAGE_TYPE_SPRITE_PREVIEW:
						file = pose.getLocalSpritePreviewFile();
						break;
					case IMAGE_TYPE_THUMBNAIL:
						file = pose.getLocalThumbnailFile();
						break;
				}

				if (file == null) {
					realm.close();
					options.onDownloadFailed();
					return null;
				}

				// A failed write closes the Realm without touching the flag; the copy is recycled
				// in both cases.
				boolean successful = BitmapUtilities.writeBitmapToFile(writableBitmap, file);
				writableBitmap.recycle();

				if (successful) {
					realm.beginTransaction();

					PoseDisplayProperties display = pose.getDisplay();
					// Sprite and thumbnail flags are set only if the pose's current url still
					// equals the url that was loaded, so an image url changed mid-load is not
					// marked downloaded. The preview flag is set without that check, and sprites
					// also record the load time.
					switch (options.imageType) {
						case IMAGE_TYPE_SPRITE:
							if (display != null && display.getImageSprite() != null
									&& display.getImageSprite().getUrl().equals(options.url)) {

								pose.setDownloadedSprite(true);
								pose.setLastSpriteLoad(System.currentTimeMillis());
							}
							break;
						case IMAGE_TYPE_SPRITE_PREVIEW:
							pose.setDownloadedSpritePreview(true);
							break;
						case IMAGE_TYPE_THUMBNAIL:
							if (display != null && display.getImage().equals(options.url)) {
								pose.setDownloadedThumbnail(true);
							}
							break;
					}

					realm.commitTransaction();
					realm.close();
				} else {
					realm.close();
				}

				return null;
			}
		}.execute();
	}

	/**
	 * Runs the stored undo action only when this pose is the one whose delete snackbar was shown
	 * most recently.
	 */
	public static void undoDeleteIfActive(Pose pose) {

		if (pose.getId().equals(sDeletingPoseId)) {
			sUndoSnackbarDeleteAction.invoke(null);
		}
	}

	private static void showDeleteSnackbar(@NonNull final Pose pose, @NonNull final View snackbarRoot) {

		final Snackbar snackbar = SnackBarHelper.showSnackbar(snackbarRoot,
				snackbarRoot.getContext().getString(R.string.snackbar_pose_deleted_message, pose.getName()),
				R.string.snackbar_pose_deleted_action_label,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// Clearing the flag before posting the event also stops onDismissed from
						// deleting, although that callback already excludes action dismissals.
						if (pose.isDeleteProcessActive()) {
							pose.setDeleteProcessActive(false);

							POSE_USER_DELETED_UNDO.invoke(pose);
						}
					}
				},
				new BaseTransientBottomBar.BaseCallback<Snackbar>() {
					@Override
					public void onDismissed(Snackbar transientBottomBar, int event) {

						super.onDismissed(transientBottomBar, event);

						// A dismissal by timeout, swipe or another snackbar performs the real
						// delete. The flag is cleared first, so a later dismissal cannot delete
						// again.
						if (pose.isDeleteProcessActive() && event != Snackbar.Callback.DISMISS_EVENT_ACTION) {
							pose.setDeleteProcessActive(false);

							PoseUtilities.deletePoseSceneFiles(pose);
							PoseUtilities.POSE_USER_DELETED.invoke(pose);
						}
					}
				});
		final String toDeletePoseId = pose.getId();

		sDeletingPoseId = pose.getId();
		// Re-fetches the pose by id, clears the flag inside a transaction and dismisses the
		// snackbar; with the flag cleared, the resulting onDismissed call does not delete.
		sUndoSnackbarDeleteAction = new Action<Void>() {
			@Override
			public void invoke(Void value) {

				if (toDeletePoseId.equals(sDeletingPoseId)) {
					final Pose pose = RealmUtilities.getById(Pose.class, toDeletePoseId);
					if (pose != null) {
						Realm realm = Realm.getDefaultInstance();
						realm.executeTransaction(new Realm.Transaction() {
							@Override
							public void execute(Realm realm) {
								pose.setDeleteProcessActive(false);
								snackbar.dismiss();

								POSE_USER_DELETED_UNDO.invoke(pose);
							}
						});
					}
				}
			}
		};

		// Set last; both snackbar callbacks act only while this flag is true.
		pose.setDeleteProcessActive(true);
	}

	/**
	 * The action makes the pose the current hologram. Selection, placement mode and the event
	 * follow only when the Unity interface instance exists.
	 */
	@SuppressLint("StringFormatMatches")
	public static void showDownloadedSnackbar(final Pose pose, final View snackbarRoot) {

		Context context = snackbarRoot.getContext();

		android.support.design.widget.Snackbar snackbar = SnackBarHelper.setup(buildNotificationSnackbar(pose, snackbarRoot));

		snackbar.setText(context.getString(R.string.snackbar_pose_ready_title, pose.getName()));
		snackbar.setAction(R.string.snackbar_pose_ready_action_label, new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				pose.setAsCurrentHologram(true);
				if (HvrHologramInterface.getInstance() != null) {
					HvrHologramInterface.getInstance().setSelected();
					HvrHologramInterface.getInstance().enterPlacementMode();
					POSE_PLACED_DOWNLOAD_NOTIFICATION.invoke(pose);
				}
			}
		});
		snackbar.show();
	}

	private static android.support.design.widget.Snackbar buildNotificationSnackbar(Pose pose, View snackbarRoot) {

		Context context = snackbarRoot.getContext();

		// One dimension serves as both the icon-to-text gap and the snackbar's left padding.
		int spacing = context.getResources().getDimensionPixelSize(R.dimen.pose_notification_padding);

		// Created with empty text, which showDownloadedSnackbar fills in.
		android.support.design.widget.Snackbar snackbar = SnackBarHelper.setup(android.support.design.widget.Snackbar.make(snackbarRoot, "", android.support.design.widget.Snackbar.LENGTH_LONG));
		snackbar.setDuration(SNACKBAR_NOTIFICATION_DURATION);
		TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
		Drawable icon = getPoseIconDrawable(context, pose);

		tv.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
		tv.setCompoundDrawablePadding(spacing);
		tv.setGravity(Gravity.CENTER_VERTICAL);

		snackbar.getView().setPadding(spacing, snackbar.getView().getPaddingTop(), snackbar.getView().getPaddingRight(), snackbar.getView().getPaddingBottom());

		return snackbar;
	}


	/**
	 * Builds a three-layer icon: the pose's gradient oval as background, the thumbnail clipped
	 * round, and a white stroke ring on top.
	 */
	private static Drawable getPoseIconDrawable(Context context, Pose pose) {

		int white = context.getResources().getColor(android.R.color.white);
		int poseIconSize = context.getResources().getDimensionPixelSize(R.dimen.pose_small_icon_size);
		int poseStrokeSize = context.getResources().getDimensionPixelSize(R.dimen.pose_small_icon_stroke_size);
		int poseDrawableInset = context.getResources().getDimensionPixelSize(R.dimen.pose_small_icon_stroke_inset);

		GradientDrawable gradientDrawable = pose.getGradientDrawable();
		gradientDrawable.setShape(GradientDrawable.OVAL);
		gradientDrawable.setSize(poseIconSize, poseIconSize);

		BitmapFactory.Options options = new BitmapFactory.Options();
		// inSampleSize 2 halves each dimension during decoding, before the bitmap is scaled to the
		// icon size.
		options.inSampleSize = 2;
		options.inMutable = true;

		Bitmap thumb = BitmapFactory.decodeFile(pose.getLocalThumbnailFile().getAbsolutePath(), options);
		if (thumb != null) {
			thumb = Bitmap.createScaledBitmap(thumb, poseIconSize, poseIconSize, true);
		} else {
			// A missing or undecodable thumbnail falls back to a 1x1 transparent pixel, so the
			// layer stack still builds.
			thumb = Bitmap.createBitmap(new int[]{0}, 1, 1, Bitmap.Config.ARGB_8888);
		}

		ShapeDrawable strokeDrawable = new ShapeDrawable();
		strokeDrawable.setShape(new OvalShape());
		strokeDrawable.getPaint().setStyle(Paint.Style.STROKE);
		strokeDrawable.getPaint().setColor(white);
		strokeDrawable.getPaint().setStrokeWidth(poseStrokeSize);

		RoundedBitmapDrawable rounded = RoundedBitmapDrawableFactory.create(context.getResources(), thumb);
		// A radius of the full icon side, which is more than half of it, draws the square bitmap
		// as a circle.
		rounded.setCornerRadius(poseIconSize);

		LayerDrawable poseIconDrawable = new LayerDrawable(
				new Drawable[]{gradientDrawable, rounded, strokeDrawable});
		// Only layer 2, the stroke ring, is inset.
		poseIconDrawable.setLayerInset(2, poseDrawableInset, poseDrawableInset, poseDrawableInset, poseDrawableInset);

		return poseIconDrawable;
	}

	/**
	 * Holds the state of one load, shared by the Glide target, the single retry and the cache
	 * task. downloaded is cleared on failure, doCache is set by url loads and retried is set once.
	 */
	private static class BitmapLoadOptions {

		String poseId;
		@PoseImageType
		int imageType;
		String url;
		String localFile;
		boolean downloaded;
		int width;
		int height;
		boolean blur;
		boolean doCache;
		boolean retried;

		private BitmapLoadOptions(final Pose pose, @PoseImageType final int imageType) {

			// For a null or invalid pose every field keeps its default: downloaded is false and
			// the url is null.
			if (pose == null || !pose.isValid()) {
				return;
			}

			this.poseId = pose.getId();
			this.imageType = imageType;
			switch (imageType) {
				case IMAGE_TYPE_SPRITE:
					this.url = pose.getDisplay().getImageSprite().getUrl();
					this.localFile = pose.getLocalSpriteFile().getAbsolutePath();
					this.downloaded = pose.isDownloadedSprite();
					break;
				case IMAGE_TYPE_SPRITE_PREVIEW:
					this.url = pose.getDisplay().getImageSprite().getPreviewUrl();
					this.localFile = pose.getLocalSpritePreviewFile().getAbsolutePath();
					this.downloaded = pose.isDownloadedSpritePreview();
					break;
				case IMAGE_TYPE_THUMBNAIL:
					this.url = pose.getDisplay().getImage();
					this.localFile = pose.getLocalThumbnailFile().getAbsolutePath();
					this.downloaded = pose.isDownloadedThumbnail();
					break;
			}
		}

		/**
		 * Clears the in-memory flag, so a reload with these options uses the url, and persists the
		 * cleared flag in its own Realm transaction. It is called from the Glide failure callback
		 * and from the background cache task.
		 */
		private void onDownloadFailed() {

			this.downloaded = false;

			Realm realm = Realm.getDefaultInstance();
			realm.executeTransaction(new Realm.Transaction() {
				@Override
				public void execute(Realm realm) {

					Pose pose = RealmUtilities.getById(Pose.class, poseId);
					if (pose != null && pose.isValid()) {
						switch (imageType) {
							case IMAGE_TYPE_SPRITE:
								pose.setDownloadedSprite(false);
								break;
							case IMAGE_TYPE_SPRITE_PREVIEW:
								pose.setDownloadedSpritePreview(false);
								break;
							case IMAGE_TYPE_THUMBNAIL:
								pose.setDownloadedThumbnail(false);
								break;
						}
					}
				}
			});
			realm.close();
		}
	}
}
