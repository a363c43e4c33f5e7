/*
 * Binds one pose at a time to a card view and keeps the card's download state in step with the
 * stored pose and with live transfers. registerPose switches to a new pose id, first undoing the
 * old binding. It fills the view, with the thumbnail after a short delay and the names after a
 * Realm count, then registers a transfer watcher and the static POSE_UPDATED listener.
 * deregisterPose undoes these registrations. mDownloadStatus is written by the watcher and by
 * updateDownloadStatus, and the button handlers choose their action from it.
 */
package com.welreno.tango.player.store.presenters;

import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.liulishuo.filedownloader.model.FileDownloadStatus;
import com.welreno.tango.player.model.browse.ImageSprite;
import com.welreno.tango.player.model.browse.Pose;
import com.welreno.tango.player.model.browse.PoseDisplayProperties;
import com.welreno.tango.player.model.browse.managers.PoseDownloadManager;
import com.welreno.tango.player.model.browse.utilities.PoseUtilities;
import com.welreno.tango.player.store.adapters.PoseBrowseAdapter;
import com.welreno.tango.player.store.generic.PoseCardPresenter;
import com.welreno.tango.player.store.generic.PoseCardView;
import com.welreno.tango.player.utilities.Action;
import com.welreno.tango.player.utilities.RealmUtilities;

import io.realm.Realm;

public class PoseCardPresenterImpl implements PoseCardPresenter {

    /**
     * Milliseconds before the image load starts; a card deregistered within this window drops the
     * load, since deregisterPose removes every callback of mImageLoadHandler.
     */
    private static final long IMAGE_LOAD_DELAY = 16;

    /**
     * Picks the background style and whether the character name is shown; fixed for the
     * presenter's life.
     */
    @PoseAdapterType private int mType;
    /**
     * Receives the bound pose's character id from onOpenCharacter; if null, opening a character
     * does nothing.
     */
    private Action<String> mOnCharacterSelection;
    /**
     * Carries only the delayed image-load runnable, so clearing all its callbacks cancels just
     * that load.
     */
    private Handler mImageLoadHandler;
    /**
     * Glide target of the last started image load, cleared on deregister to cancel that request.
     */
    private Target mImageTarget;
    private PoseDownloadManager.PoseTransferWatcher mTransferWatcher;
    private Action<Pose> mPoseUpdatedAction;

    private PoseCardView mCardView;
    /**
     * Null until a pose is bound and after deregisterPose; registerPose compares against it to
     * skip rebinding the same pose.
     */
    private String mPoseId;
    private String mPoseCharacterId;
    /**
     * Starts as not downloaded and carries over between bindings.
     */
    @PoseDownloadStatus private int mDownloadStatus = STATUS_NOT_DOWNLOADED;

    public PoseCardPresenterImpl(@PoseAdapterType int type, Action<String> onCharacterSelection) {
        this.mType = type;
        this.mOnCharacterSelection = onCharacterSelection;
        // Bound to the constructing thread's looper, so delayed image loads run on that thread.
        mImageLoadHandler = new Handler();

        // Registered only while a pose is bound (registerPose to deregisterPose), so an unbound
        // presenter is not kept by the static event; it matches on mPoseId as well.
        mPoseUpdatedAction = new Action<Pose>() {
            @Override
            public void invoke(final Pose updated) {
                final String poseId = updated.getId();
                // The event fires for any pose; only the bound one is handled.
                if (poseId.equals(mPoseId)) {
                    Handler uiHandler = new Handler(Looper.getMainLooper());
                    uiHandler.post(() -> {
                        // Checked again because the card may be deregistered or rebound before the
                        // posted runnable runs.
                        if (poseId.equals(mPoseId)) {
                            // Reloads the pose by id so the status reflects what is stored when
                            // the runnable runs.
                            updateDownloadStatus(RealmUtilities.getById(Pose.class, poseId));
                        }
                    });
                }
            }
        };
    }

    @Override
    public void registerPose(PoseCardView view, Pose pose) {
        // A Realm object that is no longer valid, such as a deleted one, is ignored and the
        // current binding stays.
        if (pose.isValid()) {
            String poseId = pose.getId();
            // The same id again does nothing, so listeners are not doubled and the image is not
            // reloaded, even if a different view is passed; the first call gets through because
            // mPoseId starts null.
            if (!poseId.equals(mPoseId)) {
                // Must run before mPoseId is overwritten, since deregisterPose unregisters under
                // the old id.
                deregisterPose();
                this.mPoseId = poseId;
                this.mPoseCharacterId = pose.getCharacterId();
                this.mCardView = view;
                // Needs mCardView and mPoseId set first: it writes to the view and registers the
                // watcher under mPoseId.
                initializeView(pose);
                Pose.POSE_UPDATED.register(mPoseUpdatedAction);
            }
        }
    }

    private void initializeView(final Pose pose) {
        setThumbnailOrSprite(pose);
        // Pushes to the view only when the stored state differs from mDownloadStatus.
        updateDownloadStatus(pose);

        // Promotion cards use one flat-colored drawable as both placeholder and background instead
        // of the pose gradient.
        if (mType == PoseCardPresenter.TYPE_PROMOTION) {
            GradientDrawable placeholderDrawable = new GradientDrawable();
            placeholderDrawable.setColor(0x44FFFFFF);
            mCardView.setPlaceholder(placeholderDrawable);
            mCardView.setBackground(placeholderDrawable);
        } else {
            mCardView.setBackground(pose.getGradientDrawable());
        }

        // Character cards pass null for the character name and skip the count query.
        if (mType == TYPE_CHARACTER) {
            String poseName = pose.getName();
            mCardView.setPoseAndCharacterName(poseName, null);

        } else {
            // Posted to a new handler rather than mImageLoadHandler, so deregisterPose does not
            // cancel it. The label counts every pose with this character id, this one included: a
            // character "Robot" with 3 poses shows "Robot (3)".
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    Realm realm = Realm.getDefaultInstance();
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            long characterPoseCount = realm.where(Pose.class)
                                    .equalTo("characterId", pose.getCharacterId())
                                    .count();

                            String poseName = pose.getName();
                            String characterName = pose.getCharacter().getName();
                            mCardView.setPoseAndCharacterName(poseName, characterName
                                    + " (" + characterPoseCount + ")");
                        }
                    });
                    // Each getDefaultInstance call needs a matching close.
                    realm.close();
                }
            });
        }

        mTransferWatcher = new PoseDownloadManager.PoseTransferWatcher() {

            // Set on pending or progress and cleared on any non-completed state, so completion is
            // announced only for a transfer this watcher saw running, not when the first state
            // reported is already completed.
            boolean downloadWasActive;

            @Override
            public void onProgressChanged(float percent) {
                mCardView.setDownloadProgress(percent);
            }

            @Override
            public void onStateChanged(int state) {
                // Pending and progress mean an active transfer, completed a finished one
                if (state == FileDownloadStatus.pending) {
                    mDownloadStatus = STATUS_DOWNLOADING;
                    downloadWasActive = true;
                    // A new transfer resets the progress bar to zero; progress keeps the current
                    // progress.
                    mCardView.setDownloadProgress(0);
                } else if (state == FileDownloadStatus.progress) {
                    mDownloadStatus = STATUS_DOWNLOADING;
                    downloadWasActive = true;
                } else if (state == FileDownloadStatus.completed) {
                    mDownloadStatus = STATUS_DOWNLOADED;
                } else {
                    // Every other reported state counts as not downloaded.
                    mDownloadStatus = STATUS_NOT_DOWNLOADED;
                    downloadWasActive = false;
                }

                // Always pushed, unlike updateDownloadStatus, which pushes only changes.
                mCardView.setDownloadStatus(mDownloadStatus);
                // For the states pending, then progress, then completed, the card gets
                // onDownloadCompleted; a lone completed only sets the status.
                if (mDownloadStatus == STATUS_DOWNLOADED && downloadWasActive) {
                    mCardView.onDownloadCompleted();
                }
            }
        };

        PoseDownloadManager.registerListener(mPoseId, mTransferWatcher);
    }

    @Override
    public void deregisterPose() {
        // A null token removes every pending callback and message on this handler.
        mImageLoadHandler.removeCallbacksAndMessages(null);
        if (mImageTarget != null) {
            Glide.clear(mImageTarget);
        }
        // Must run before mPoseId is cleared, since the watcher is keyed by that id.
        PoseDownloadManager.deregisterListener(mPoseId, mTransferWatcher);
        Pose.POSE_UPDATED.deregister(mPoseUpdatedAction);
        // Only the id is cleared; after this, registerPose binds again even for the same pose.
        mPoseId = null;
    }

    private void setThumbnailOrSprite(final Pose pose) {
        // Clears the previous image at once so a reused card shows no old thumbnail while the
        // delayed load waits.
        mCardView.setThumbnail(null, null);
        mImageLoadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                PoseDisplayProperties display = pose.getDisplay();
                ImageSprite sprite = display.getImageSprite();

                // A sprite with a non-empty URL wins; a missing sprite or a null or empty URL
                // falls back to the plain thumbnail.
                if (sprite != null && sprite.getUrl() != null && !sprite.getUrl().equals("")) {
                    Realm realm = Realm.getDefaultInstance();
                    // An unmanaged copy, so the sprite stays usable in the async callback after
                    // realm.close below.
                    final ImageSprite finalSprite = realm.copyFromRealm(sprite);
                    mImageTarget = PoseUtilities.loadSprite(pose, mCardView.getContext(), new Action<Bitmap>() {
                        @Override
                        public void invoke(Bitmap bitmap) {
                            if (mCardView != null) {
                                mCardView.setThumbnail(bitmap, finalSprite);
                            }
                        }
                    });
                    realm.close();
                } else {
                    mImageTarget = PoseUtilities.loadThumbnail(pose, mCardView.getContext(), new Action<Bitmap>() {
                        @Override
                        public void invoke(Bitmap bitmap) {
                            if (mCardView != null) {
                                mCardView.setThumbnail(bitmap, null);
                            }
                        }
                    });
                }
            }
        }, IMAGE_LOAD_DELAY);
    }

    @Override
    public boolean shouldDisplayDelete() {
        // Delete is offered only for a fully downloaded pose.
        return mDownloadStatus == STATUS_DOWNLOADED;
    }

    @Override
    public void onDeletePose() {
        // Ignored unless downloaded; the pose is reloaded by id and skipped if it is no longer
        // stored.
        if (mDownloadStatus == STATUS_DOWNLOADED) {
            Pose pose = RealmUtilities.getById(Pose.class, mPoseId);
            if (pose != null) {
                PoseUtilities.deletePoseSceneFiles(pose, mCardView.getView());
            }
        }
    }

    @Override
    public void onOpenCharacter() {
        if (mOnCharacterSelection != null) {
            mOnCharacterSelection.invoke(mPoseCharacterId);
        }
    }

    @Override
    public void onDownloadStartStop() {
        Pose pose = RealmUtilities.getById(Pose.class, mPoseId);
        if (pose != null) {
            // An active delete takes priority: the button undoes it whatever the download status.
            if (pose.isDeleteProcessActive()) {
                PoseUtilities.undoDeleteIfActive(pose);
            } else if (mDownloadStatus == STATUS_DOWNLOADED) {
                // A downloaded pose is made the current hologram and its id announced through the
                // browse adapter's static event.
                pose.setAsCurrentHologram(true);
                PoseBrowseAdapter.POSE_PLACED_BROWSE.invoke(mPoseId);
            } else if (mDownloadStatus == STATUS_NOT_DOWNLOADED) {
                // Not downloaded starts a download; the remaining case, downloading, cancels it.
                PoseDownloadManager.download(mCardView.getView(), pose);
            } else {
                PoseDownloadManager.cancelDownload(pose);
            }
        }
    }

    /**
     * A null pose is ignored. Downloading is checked before downloaded, so a pose with both flags
     * counts as downloading. The view is told only on change.
     */
    private void updateDownloadStatus(Pose pose) {
        if (pose != null) {
            if (pose.isDownloadingInternal()) {
                if (mDownloadStatus != STATUS_DOWNLOADING) {
                    mDownloadStatus = STATUS_DOWNLOADING;
                    mCardView.setDownloadStatus(mDownloadStatus);
                }
            } else if (pose.isDownloadedInternal()) {
                if (mDownloadStatus != STATUS_DOWNLOADED) {
                    mDownloadStatus = STATUS_DOWNLOADED;
                    mCardView.setDownloadStatus(mDownloadStatus);
                }
            } else {
                if (mDownloadStatus != STATUS_NOT_DOWNLOADED) {
                    mDownloadStatus = STATUS_NOT_DOWNLOADED;
                    mCardView.setDownloadStatus(mDownloadStatus);
                }
            }
        }
    }
}
