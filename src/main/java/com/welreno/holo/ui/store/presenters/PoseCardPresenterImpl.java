package com.welreno.holo.ui.store.presenters;

import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.liulishuo.filedownloader.model.FileDownloadStatus;
import com.welreno.holo.data.model.ImageSprite;
import com.welreno.holo.data.model.Pose;
import com.welreno.holo.data.model.PoseDisplayProperties;
import com.welreno.holo.ui.store.adapters.PoseBrowseAdapter;
import com.welreno.holo.ui.store.generic.PoseCardPresenter;
import com.welreno.holo.ui.store.generic.PoseCardView;
import com.welreno.tango.player.model.browse.managers.PoseDownloadManager;
import com.welreno.tango.player.model.browse.utilities.PoseUtilities;
import com.welreno.tango.player.utilities.Action;
import com.welreno.tango.player.utilities.RealmUtilities;

import io.realm.Realm;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Download status values used here: 0 means downloaded, 1 downloading, 2 not downloaded.
 */
public class PoseCardPresenterImpl implements PoseCardPresenter {

    private int mType;
    private PoseDownloadManager.PoseTransferWatcher mTransferWatcher;
    private String mPoseId;
    private String mPoseCharacterId;
    private PoseCardView mCardView;
    @PoseDownloadStatus
    private int mDownloadStatus = STATUS_NOT_DOWNLOADED;
    private Target mImageTarget;
    private Handler mImageLoadHandler;
    private Action<String> mOnCharacterSelection;

    private static final Set<PoseCardPresenterImpl> sPresenters = Collections.synchronizedSet(
            Collections.newSetFromMap(new WeakHashMap<PoseCardPresenterImpl, Boolean>()));

    static {
        // The listener stays registered for the life of the pose model event and is never removed
        // here. Presenters are held weakly so they can be collected.
        Pose.POSE_UPDATED.register(new Action<Pose>() {
            @Override
            public void invoke(Pose pose) {
                for (PoseCardPresenterImpl presenter : sPresenters.toArray(new PoseCardPresenterImpl[0])) {
                    presenter.onPoseUpdated(pose.getId());
                }
            }
        });
    }

    public PoseCardPresenterImpl(@PoseAdapterType int type, Action<String> onCharacterSelection) {
        mType = type;
        mOnCharacterSelection = onCharacterSelection;
        mImageLoadHandler = new Handler();

        sPresenters.add(this);

    }

    private void onPoseUpdated(String poseId) {
        // Only reacts to the bound pose; after deregisterPose mPoseId is null, so updates
        // are ignored.
        if (poseId.equals(mPoseId)) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            // The pose is re-read on the main thread because the update may arrive on
            // another thread, if the presenter is still bound to it by then.
            mainHandler.post(() -> {
                if (poseId.equals(mPoseId)) {
                    updateDownloadStatus(RealmUtilities.getById(Pose.class, poseId));
                }
            });
        }
    }

    /**
     * Called when the presentor has been bound to a pose card.
     *
     * @param poseCardView The card view with which the presentor is associated.
     * @param pose         The pose that should be presented by the card view.
     */
    @Override
    public void registerPose(PoseCardView poseCardView, Pose pose) {

        // Ignore poses that are no longer valid
        if (!pose.isValid()) {
            return;
        }

        // If the same pose is being loaded twice (due to rebinding), do nothing
        String poseId = pose.getId();
        // A rebind with the same pose keeps the existing watcher and image load instead of
        // restarting them.
        if (poseId.equals(mPoseId)) {
            return;
        }

        // Deregister any previously bound pose.
        deregisterPose();

        // Bind new pose and card state
        mPoseId = poseId;
        mPoseCharacterId = pose.getCharacterId();
        mCardView = poseCardView;
        initializeView(pose);
    }

    /**
     * Initializes the view with the given pose.
     *
     * @param pose the pose that the view represents.
     */
    private void initializeView(Pose pose) {

        setThumbnailOrSprite(pose);

        updateDownloadStatus(pose);

        // Promotion cards get a flat 0x44FFFFFF colour, white at alpha 0x44 (68 of 255), instead of the
        // pose gradient.
        if (mType == TYPE_PROMOTION) {
            // A placeholder drawable with a fixed semi-transparent white color.
            GradientDrawable solidColor = new GradientDrawable();
            solidColor.setColor(0x44FFFFFF);
            mCardView.setPlaceholder(solidColor);
            // The same drawable is used as the card background.
            mCardView.setBackground(solidColor);
        } else {
            mCardView.setBackground(pose.getGradientDrawable());
        }

        if (mType == TYPE_CHARACTER) {
            String name = pose.getName();
            mCardView.setPoseAndCharacterName(name, null);
        } else {
            // Posted to the current thread's looper, so the count query runs after the current
            // binding work finishes.
            Handler bgHandler = new Handler();
            bgHandler.post(new Runnable() {
                @Override
                public void run() {
                    Realm realm = Realm.getDefaultInstance();
                    long poseCount = realm.where(Pose.class)
                            .equalTo("characterId", pose.getCharacterId()).count();
                    String name = pose.getName();
                    String characterName = pose.getCharacter().getName();
                    mCardView.setPoseAndCharacterName(name, characterName + " (" + poseCount + ")");
                    realm.close();
                }
            });
        }

        // Register listeners for when the pose is transferred
        mTransferWatcher = new PoseDownloadManager.PoseTransferWatcher() {

            // Tracks whether this watcher saw a download in progress, so completion is only
            // signalled after a real download.
            boolean downloadWasActive;

            @Override
            public void onProgressChanged(float progress) {
                mCardView.setDownloadProgress(progress);
            }

            @Override
            public void onStateChanged(int state) {
                // Pending and progress both map to downloading; completed maps to downloaded;
                // anything else resets to not downloaded.
                if (state == FileDownloadStatus.pending) {
                    mDownloadStatus = STATUS_DOWNLOADING;
                    downloadWasActive = true;

                    // Reset the progress to 0.
                    mCardView.setDownloadProgress(0f);
                } else {
                    if (state == FileDownloadStatus.progress) {
                        mDownloadStatus = STATUS_DOWNLOADING;
                        downloadWasActive = true;
                    } else if (state == FileDownloadStatus.completed) {
                        mDownloadStatus = STATUS_DOWNLOADED;
                    } else {
                        mDownloadStatus = STATUS_NOT_DOWNLOADED;
                        downloadWasActive = false;
                    }
                }
                mCardView.setDownloadStatus(mDownloadStatus);

                // After a previously active download has finished.
                if (mDownloadStatus == STATUS_DOWNLOADED && downloadWasActive) {
                    mCardView.onDownloadCompleted();
                }
            }
        };
        PoseDownloadManager.registerListener(mPoseId, mTransferWatcher);
    }

    /**
     * Deregisters the current pose from the view.
     */
    @Override
    public void deregisterPose() {
        // Cancel any pending image loads
        mImageLoadHandler.removeCallbacksAndMessages(null);
        // Cancel any in-flight image load.
        if (mImageTarget != null){
            Glide.clear(mImageTarget);
        }
        // Uses the old id and watcher; must run before mPoseId is cleared.
        PoseDownloadManager.deregisterListener(mPoseId, mTransferWatcher);
        mPoseId = null;
    }

    /**
     * One frame at 60 fps, about 16 ms, so quick rebinds during scrolling cancel loads before they
     * start.
     */
    private static final long IMAGE_LOAD_DELAY = 16L;

    /**
     * Display the sprite image if it exists, else the thumbnail.
     */
    private void setThumbnailOrSprite(Pose pose) {
        // Reset any existing image.
        mCardView.setThumbnail(null,null);

        mImageLoadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                PoseDisplayProperties displayProperties = pose.getDisplay();
                ImageSprite imageSprite = displayProperties.getImageSprite();

                // Try to load the image sprite if it exists.
                if (imageSprite != null && imageSprite.getUrl() != null && !imageSprite.getUrl().equals("")) {
                    Realm realm = Realm.getDefaultInstance();
                    // The sprite is copied out of Realm so it remains usable after realm.close()
                    // below.
                    ImageSprite finalSprite = realm.copyFromRealm(imageSprite);
                    // The target is kept so deregisterPose can clear this load.
                    mImageTarget = PoseUtilities.loadSprite(pose, mCardView.getContext(), new Action<Bitmap>() {
                        @Override
                        public void invoke(Bitmap image) {
                            if (mCardView != null) {
                                mCardView.setThumbnail(image, finalSprite);
                            }
                        }
                    });
                    realm.close();
                } else {
                    // Else load the thumbnail as a fallback.
                    mImageTarget = PoseUtilities.loadThumbnail(pose, mCardView.getContext(), new Action<Bitmap>() {
                        @Override
                        public void invoke(Bitmap image) {
                            if (mCardView != null) {
                                mCardView.setThumbnail(image, null);
                            }
                        }
                    });
                }
            }
        }, IMAGE_LOAD_DELAY);
    }

    @Override
    public boolean shouldDisplayDelete() {
        // Delete is offered only for downloaded poses.
        return mDownloadStatus == STATUS_DOWNLOADED;
    }

    @Override
    public void onDeletePose() {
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

    /**
     * Handles the download button: undoes an active delete, places a downloaded pose, starts a download
     * if the pose is not downloaded, or else cancels the running download.
     */
    @Override
    public void onDownloadStartStop() {
        Pose pose = RealmUtilities.getById(Pose.class, mPoseId);
        if (pose == null) {
            return;
        }

        // An active delete takes priority: the button undoes it instead of placing or downloading.
        if (pose.isDeleteProcessActive()) {
            PoseUtilities.undoDeleteIfActive(pose);
        } else if (mDownloadStatus == STATUS_DOWNLOADED) {
            // A downloaded pose is placed as the current hologram and the browse screen notified.
            pose.setAsCurrentHologram(true);
            PoseBrowseAdapter.POSE_PLACED_BROWSE.invoke(mPoseId);
        } else if (mDownloadStatus == STATUS_NOT_DOWNLOADED) {
            PoseDownloadManager.download(mCardView.getView(), pose);
        } else {
            // Status 1, downloading, so the button cancels.
            PoseDownloadManager.cancelDownload(pose);
        }

    }

    /**
     * Updates the card's download status. This is used when binding the view, and by the action registered
     * on the model.
     *
     * @param pose The pose whose status has been updated.
     */
    private void updateDownloadStatus(Pose pose) {
        // A null pose, such as one removed before the posted update ran, leaves the status
        // unchanged.
        if (pose != null) {
            // Check internal state, taking care to only update the view on changes
            if (pose.isDownloadingInternal()) {
                // Each branch calls the view only when the status actually changes, avoiding
                // redundant redraws.
                if (mDownloadStatus != STATUS_DOWNLOADING) {
                    mDownloadStatus = STATUS_DOWNLOADING;
                    mCardView.setDownloadStatus(mDownloadStatus);
                }
            } else if (pose.isDownloadedInternal()) {
                if (mDownloadStatus != STATUS_DOWNLOADED) {
                    mDownloadStatus = STATUS_DOWNLOADED;
                    mCardView.setDownloadStatus(mDownloadStatus);
                }
                // Any other state means the pose is not downloading and is not yet downloaded
            } else if (mDownloadStatus != STATUS_NOT_DOWNLOADED) {
                mDownloadStatus = STATUS_NOT_DOWNLOADED;
                mCardView.setDownloadStatus(mDownloadStatus);
            }
        }
    }
}
