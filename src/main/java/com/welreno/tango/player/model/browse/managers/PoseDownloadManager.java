/*
 * Downloads every file of a Pose through the FileDownloader library and reports progress to
 * per-pose watchers. download checks connectivity and the mobile-data preference, then either
 * starts a PoseFileTransferMaster, registered under the pose id in sTransferMasters, or cancels
 * the download. Each master queues one task per file and acts as their shared listener. Every task
 * callback runs onUpdate, which rebuilds an overall status and byte count from all the tasks. It
 * then calls onStateChanged and onProgressChanged, which push values to the PoseTransferWatchers
 * in sTransferDelegates and update the Pose's flags in Realm. A master removes itself from
 * sTransferMasters when its pose completes, fails or is cancelled.
 */
package com.welreno.tango.player.model.browse.managers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.View;

import com.welreno.holo.android.R;
import com.welreno.holo.context.Preferences;
import com.welreno.holo.data.model.Pose;
import com.welreno.holo.data.model.PosePointer;
import com.welreno.holo.data.model.PostEffect;
import com.welreno.holo.data.model.scene.SceneFileDescription;
import com.welreno.holo.util.SnackBarHelper;
import com.welreno.tango.player.model.browse.utilities.PoseUtilities;
import com.welreno.tango.player.services.PoseCleanUpService;
import com.welreno.tango.player.utilities.Action;
import com.welreno.tango.player.utilities.Event;
import com.welreno.tango.player.utilities.NetworkUtilities;
import com.welreno.tango.player.utilities.RealmUtilities;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.model.FileDownloadStatus;

import io.realm.Realm;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PoseDownloadManager {
    public static final Event<Pose> POSE_DOWNLOAD_FINISHED = new Event<>();
    public static final Event<Pose> POSE_DOWNLOAD_CANCELED = new Event<>();
    public static final Event<Pose> POSE_DOWNLOAD_FAILED = new Event<>();
    public static final Event<Pose> POSE_DOWNLOAD_STARTED = new Event<>();
    public static final Event<Pose> POSE_DOWNLOAD_PERMISSION = new Event<>();
    /**
     * A status code stored in the same int field as the FileDownloadStatus values to mark a
     * cancellation. Once a master holds it, onUpdate keeps it no matter what the tasks later
     * report.
     */
    public static final byte userCancelled = -0x80;
    /**
     * Passed to each task both as the minimum interval between progress callbacks and as the
     * number of progress callbacks.
     */
    public static final int DOWNLOAD_UPDATE_FREQUENCY = 750;

    private static final String TAG = "PoseDownloadManager";
    /**
     * Serializes onProgressChanged and onStateChanged, so watcher notification and the Realm
     * updates that follow a state change do not interleave between callbacks.
     */
    private static final Object sMutex = new Object();
    /**
     * Watchers are keyed by pose id. Lists are created on first use and the keys stay in the map.
     */
    private static final Map<String, List<PoseTransferWatcher>> sTransferDelegates = new HashMap<>();
    /**
     * At most one master per pose id: startDownload cancels any existing master before it stores a
     * new one.
     */
    private static final Map<String, PoseFileTransferMaster> sTransferMasters = new HashMap<>();

    /**
     * There are four outcomes. With no network, or a network that is not connected, the download
     * is cancelled and a snackbar offers a retry. With a non-mobile network the download starts.
     * On mobile data it starts only if the preference allows it. Otherwise it is cancelled and
     * POSE_DOWNLOAD_PERMISSION fires, with no snackbar.
     */
    public static void download(View parentView, Pose pose) {
        boolean isInternetConnectionError = false;
        // The root view is used from here on, so the snackbar and the master's stored view hang
        // off the window root. The stored Context is the application context.
        parentView = parentView.getRootView();
        Context context = parentView.getContext().getApplicationContext();
        NetworkInfo activeNetwork = NetworkUtilities.getActiveNetwork(context);

        if (activeNetwork == null) {
            isInternetConnectionError = true;
            cancelDownload(pose);
        } else if (!activeNetwork.isConnected()) {
            isInternetConnectionError = true;
            cancelDownload(pose);
        } else if (activeNetwork.getType() != ConnectivityManager.TYPE_MOBILE
                && activeNetwork.getType() != ConnectivityManager.TYPE_MOBILE_DUN) {
            // Not on mobile data. Proceed with download.
            startDownload(parentView, pose);
        } else {
            if (Preferences.getInstance().isMobileDownloadEnabled()) {
                // On mobile data, but mobile data downloading is enabled. Proceed with download.
                startDownload(parentView, pose);
            } else {
                // On mobile data, and mobile data downloading is disabled. Request permission to start the download.
                cancelDownload(pose);
                requestDownloadPermission(pose);
            }
        }

        // The retry action calls download again with the view the snackbar passes in, so every
        // check above runs again.
        if (isInternetConnectionError) {
            SnackBarHelper.showSnackbar(
                    parentView,
                    R.string.snackbar_no_internet_connection_message,
                    R.string.snackbar_no_internet_connection_action_label,
                    view -> download(view, pose)
            );
        }
    }

    /**
     * Works whether or not the caller already has a transaction open on this thread's default
     * Realm; it begins and commits its own transaction only when none is open. The pose must be a
     * managed object, because its setter is called inside the transaction.
     */
    public static void cancelDownload(Pose pose) {
        Realm realm = Realm.getDefaultInstance();
        boolean wasInTransaction = realm.isInTransaction();

        if (!wasInTransaction) {
            realm.beginTransaction();
        }

        pose.setDownloadingInternal(false);

        if (!wasInTransaction) {
            realm.commitTransaction();
        }

        // cancelTransfers ends in onStateChanged(userCancelled), which already removes this entry,
        // so the remove below then does nothing.
        if (sTransferMasters.containsKey(pose.getId())) {
            sTransferMasters.get(pose.getId()).cancelTransfers();
            sTransferMasters.remove(pose.getId());
        }

        realm.close();
    }

    /**
     * Cancelling the old master first resets the pose's flags through onStateChanged. The new
     * master's constructor then starts the transfers right away.
     */
    private static void startDownload(View parentView, Pose pose) {
        if (sTransferMasters.containsKey(pose.getId())) {
            cancelDownload(pose);
        }

        sTransferMasters.put(pose.getId(), new PoseFileTransferMaster(parentView, pose));
    }

    private static void requestDownloadPermission(Pose pose) {
        POSE_DOWNLOAD_PERMISSION.invoke(pose);
    }

    /**
     * Creates an empty list on first use, so callers never get null.
     */
    private static List<PoseTransferWatcher> getListeners(String poseKey) {
        if (!sTransferDelegates.containsKey(poseKey)) {
            sTransferDelegates.put(poseKey, new ArrayList<>());
        }

        return sTransferDelegates.get(poseKey);
    }

    /**
     * If a master already exists for the pose, the new watcher receives its current progress and
     * status at once instead of waiting for the next library callback.
     */
    public static void registerListener(String poseId, PoseTransferWatcher transferListener) {
        if (!sTransferDelegates.containsKey(poseId)) {
            sTransferDelegates.put(poseId, new ArrayList<>());
        }

        sTransferDelegates.get(poseId).add(transferListener);

        PoseFileTransferMaster poseFileTransferMaster = sTransferMasters.get(poseId);

        if (poseFileTransferMaster != null) {
            transferListener.setProgress(poseFileTransferMaster.getProgress());
            transferListener.setState(poseFileTransferMaster.getStatus());
        }
    }

    /**
     * Removal uses the watcher's equals. An unknown pose id only creates an empty list.
     */
    public static void deregisterListener(String poseId, PoseTransferWatcher transferListener) {
        if (!sTransferDelegates.containsKey(poseId)) {
            sTransferDelegates.put(poseId, new ArrayList<>());
        }
        sTransferDelegates.get(poseId).remove(transferListener);
    }

    /**
     * Counts only pending and in-progress transfers. Returns false when there is no master, and
     * when the master is paused, completed, failed or cancelled.
     */
    public static boolean isDownloading(String poseId) {
        PoseFileTransferMaster transferMaster = sTransferMasters.get(poseId);
        return transferMaster != null && (
                transferMaster.getStatus() == FileDownloadStatus.progress
                        || transferMaster.getStatus() == FileDownloadStatus.pending
        );
    }

    /**
     * Keeps the last progress and state pushed by a master, then forwards each value to the
     * subclass hook. The getters return these cached values.
     */
    public abstract static class PoseTransferWatcher {
        private int mState;
        private float mProgress;

        public abstract void onProgressChanged(float progress);

        public abstract void onStateChanged(int state);

        /**
         * progress is a fraction from getProgress; for example, 0.25 means a quarter of the
         * expected bytes have arrived.
         */
        public void setProgress(float progress) {
            mProgress = progress;
            onProgressChanged(progress);
        }

        public void setState(int state) {
            mState = state;
            onStateChanged(mState);
        }

        public float getProgress() {
            return mProgress;
        }

        public int getState() {
            return mState;
        }
    }

    /**
     * Tracks all file tasks of one pose as a single download. mTransfers maps each FileDownloader
     * task id to its local path, which getStatus and clear both need. mCurrentSize is the sum of
     * bytes received so far across tasks, and mExpectedSize is the sum of the declared file sizes.
     */
    private static class PoseFileTransferMaster extends FileDownloadListener {
        private final Map<Integer, String> mTransfers;
        private long mCurrentSize;
        private long mExpectedSize;
        private String mPoseId;
        private String mPoseName;
        private int mStatus;
        private Context mContext;
        private View mView;

        /**
         * The constructor queues and starts the downloads itself, so building a master is what
         * starts a download. pose.getCharacter() must not be null here.
         */
        private PoseFileTransferMaster(View parentView, Pose pose) {
            mPoseId = pose.getId();
            mPoseName = pose.getName() + " (" + pose.getCharacter().getName() + ")";
            mTransfers = new HashMap<>();
            mView = parentView;
            mContext = parentView.getContext().getApplicationContext();

            beginDownload();
        }

        /**
         * Reloads the pose by id from this thread's default Realm. If it is not found, no files
         * are queued. loadThumbnail is still called, with a callback that does nothing.
         */
        private void beginDownload() {
            Realm realm = Realm.getDefaultInstance();
            Pose pose = realm.where(Pose.class).equalTo(
                    "id",
                    mPoseId
            ).findFirst();

            if (pose != null) {
                beginDownload(pose);
            }

            PoseUtilities.loadThumbnail(pose, mContext, new Action<Bitmap>() {
                @Override
                public void invoke(Bitmap bitmap) {
                }
            });

            realm.close();
        }

        /**
         * Rebuilds the task list from scratch: it clears mTransfers, resets the expected size,
         * then queues one task per file with this object as listener. After starting the queue, it
         * marks the pose as downloading and fires POSE_DOWNLOAD_STARTED if the pose is still
         * valid. If the pose is no longer valid, it cancels every queued task.
         */
        private void beginDownload(Pose pose) {
            List<SceneFileDescription> fileList = pose.getFiles();
            mTransfers.clear();
            mExpectedSize = 0;

            for (SceneFileDescription file : fileList) {
                // A file that is on disk but not flagged as downloaded is deleted before its task
                // is queued.
                if (file.getLocalFile().exists() && !file.isDownloaded()) {
                    file.getLocalFile().delete();
                }

                // mExpectedSize uses each file's declared size. For example, files of 40 and 80
                // bytes give 120.
                mExpectedSize += file.getSize();

                File localFile = file.getLocalFile();
                String url = file.getEncodedUrl();

                int transferId = FileDownloader.getImpl().create(url)
                        .setPath(localFile.getAbsolutePath())
                        .setAutoRetryTimes(1)
                        .setCallbackProgressMinInterval(DOWNLOAD_UPDATE_FREQUENCY)
                        .setCallbackProgressTimes(DOWNLOAD_UPDATE_FREQUENCY)
                        .setListener(this)
                        .asInQueueTask()
                        .enqueue();

                Realm realm = Realm.getDefaultInstance();
                mTransfers.put(
                        transferId,
                        localFile.getAbsolutePath()
                );
                realm.close();
            }

            PoseUtilities.verifyPostEffectsDownloaded(mPoseId);
            // The second argument asks the library to run the queued tasks bound to this listener
            // serially.
            FileDownloader.getImpl().start(this, true);

            if (pose.isValid()) {
                Realm realm = Realm.getDefaultInstance();
                realm.beginTransaction();
                pose.setLastUseTimestamp(System.currentTimeMillis());
                pose.setDownloadStarted(System.currentTimeMillis());
                pose.setDownloadedInternal(false);
                pose.setDownloadedUnused(false);
                pose.setDownloadingInternal(true);
                realm.commitTransaction();
                realm.close();

                // The onUpdate call here sets an initial status and notifies watchers before any
                // library callback arrives.
                POSE_DOWNLOAD_STARTED.invoke(pose);
                onUpdate();
            } else {
                cancelTransfers();
            }
        }

        private void addPostEffectFiles(Pose pose) {
            List<PostEffect> postEffects = PoseUtilities.getPostEffectsForPose(pose.getId());

            for (PostEffect effect : postEffects) {
                Map<Integer, String> filesToDownload = effect.download(this);

                for (Integer key : filesToDownload.keySet()) {
                    mTransfers.put(key, filesToDownload.get(key));
                }
            }
        }

        /**
         * Recomputes the overall status from scratch on each call, starting from pending. In the
         * scan, an error stops it at once, paused sticks, and completed and in-progress tasks are
         * counted. For example, three tasks that are completed, in progress and pending give
         * finishedCount 1 and workingCount 1; the status is still pending after the scan and
         * resolves to progress below. All three completed resolves to completed.
         */
        public void onUpdate() {
            long previousSize = mCurrentSize;
            float previousProgress = getProgress();
            mCurrentSize = 0;
            int previousStatus = mStatus;
            mStatus = FileDownloadStatus.pending;
            int finishedCount = 0;
            int workingCount = 0;
            long taskSoFar;
            long taskStatus;

            for (Integer key : mTransfers.keySet()) {
                taskSoFar = FileDownloader.getImpl().getSoFar(key);
                taskStatus = FileDownloader.getImpl().getStatus(key, mTransfers.get(key));
                mCurrentSize += taskSoFar;

                if (taskStatus == FileDownloadStatus.error) {
                    mStatus = FileDownloadStatus.error;
                    break;
                } else if (taskStatus == FileDownloadStatus.paused) {
                    mStatus = FileDownloadStatus.paused;
                } else if (taskStatus == FileDownloadStatus.completed) {
                    ++finishedCount;
                } else if (taskStatus == FileDownloadStatus.progress) {
                    ++workingCount;
                }
            }

            // The scan can never produce userCancelled, so a cancelled master stays cancelled on
            // every later update.
            if (previousStatus != mStatus && previousStatus == userCancelled) {
                mStatus = userCancelled;
            } else if (finishedCount == mTransfers.size() && (mStatus == FileDownloadStatus.pending || mStatus == FileDownloadStatus.progress)) {
                mStatus = FileDownloadStatus.completed;
            } else if (previousStatus == FileDownloadStatus.progress && mStatus == FileDownloadStatus.pending) {
                mStatus = FileDownloadStatus.progress;
            } else if (workingCount > 0 && mStatus == FileDownloadStatus.pending) {
                mStatus = FileDownloadStatus.progress;
            } else if (mStatus == FileDownloadStatus.paused) {
                for (int key : mTransfers.keySet()) {
                    FileDownloader.getImpl().pause(key);
                }
            } else if (mStatus == FileDownloadStatus.error) {
                // For errors, pause and clear tasks
                if (mStatus == FileDownloadStatus.error) {
                    SnackBarHelper.showSnackbar(mView, mView.getContext().getString(R.string.snackbar_error_unknown_download));
                }

                for (int key : mTransfers.keySet()) {
                    mStatus = FileDownloadStatus.error;
                    FileDownloader.getImpl().pause(key);
                    FileDownloader.getImpl().clear(key, mTransfers.get(key));
                }
            }

            // The summed byte count falling to 0 during progress, when the pose is already flagged
            // as downloaded in Realm, is treated as completion at the full size.
            if (mCurrentSize == 0 && previousSize > 0 && mStatus == FileDownloadStatus.progress) {
                Pose pose = RealmUtilities.getById(Pose.class, mPoseId);
                if (pose != null && pose.isDownloaded()) {
                    Log.v(TAG, mPoseId + ", " + mStatus + " onProgressChanged: " + mCurrentSize + ", " + mExpectedSize);

                    mCurrentSize = mExpectedSize;
                    mStatus = FileDownloadStatus.completed;
                }
            }

            float progress = getProgress();

            // A drop in progress from above one half, for example from 0.8 to 0.1, is also treated
            // as completion when the pose is already flagged as downloaded.
            if (progress < previousProgress) {
                if (previousProgress > 0.5) {
                    Pose pose = RealmUtilities.getById(Pose.class, mPoseId);
                    if (pose != null && pose.isDownloaded()) {
                        Log.v(TAG, mPoseId + ", " + mStatus + " onProgressChanged: " + mCurrentSize + ", " + mExpectedSize + " (COMPLETED)");

                        mCurrentSize = mExpectedSize;
                        mStatus = FileDownloadStatus.completed;
                    }
                }
            }

            // Once completed has been reported, later updates are ignored unless the new status is
            // cancelled or error. Otherwise the state is pushed whenever it changes, and on every
            // completed update, and progress is pushed whenever the byte sum changes.
            if (previousStatus == FileDownloadStatus.completed && mStatus != userCancelled && mStatus != FileDownloadStatus.error) {
                Log.v(TAG, mPoseId + " already completed! Skipping update.");
            } else {
                if (previousStatus != mStatus || mStatus == FileDownloadStatus.completed) {
                    onStateChanged(mStatus);
                }

                if (previousSize != mCurrentSize) {
                    onProgressChanged(
                            mCurrentSize,
                            mExpectedSize
                    );
                }
            }
        }

        /**
         * The pending, progress, completed, paused and error callbacks all go to onUpdate, which
         * reads every task's state from the library, so the task argument is not used. warn does
         * nothing.
         */
        @Override
        protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            onUpdate();
        }

        @Override
        protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            onUpdate();
        }

        @Override
        protected void completed(BaseDownloadTask task) {
            onUpdate();
        }

        @Override
        protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            onUpdate();
        }

        @Override
        protected void error(BaseDownloadTask task, Throwable e) {
            onUpdate();
        }

        @Override
        protected void warn(BaseDownloadTask task) {

        }

        /**
         * Ignores its arguments and reads getProgress from the master's fields instead. Watchers
         * get no progress once the status is completed, error or cancelled.
         */
        public void onProgressChanged(long currentSize, long totalSize) {
            synchronized (sMutex) {
                List<PoseTransferWatcher> listeners = getListeners(mPoseId);

                if (mStatus == FileDownloadStatus.completed
                        || mStatus == FileDownloadStatus.error
                        || mStatus == userCancelled) {
                    Log.v(TAG, mPoseId + " download progress skipping update: " + mStatus);
                } else {
                    float progress = getProgress();

                    for (PoseTransferWatcher watcher : listeners) {
                        watcher.setProgress(progress);
                    }

                    Log.v(TAG, mPoseId + " download progress updated: " + progress);
                }
            }
        }

        /**
         * If the pose is already flagged as downloaded, the state is forced to completed, even
         * when a cancel or error was passed in. On completion it sets the pose flags, links this
         * pose to each of its post effects, removes the master, then starts the clean-up service
         * and fires the finished and updated events. On error or cancel it resets the timestamps
         * and flags to zero and false, fires the events, and removes the master.
         */
        public void onStateChanged(int state) {
            synchronized (sMutex) {
                Pose pose = RealmUtilities.getById(Pose.class, mPoseId);

                if (pose == null || !pose.isValid()) {
                    return;
                }

                if (pose.isDownloaded()) {
                    state = FileDownloadStatus.completed;
                }

                List<PoseTransferWatcher> listeners = getListeners(mPoseId);

                for (PoseTransferWatcher watcher : listeners) {
                    watcher.setState(state);
                }

                Log.v(TAG, mPoseId + " download progress state: " + state);

                Realm realm = Realm.getDefaultInstance();

                if (state == FileDownloadStatus.completed) {
                    realm.beginTransaction();
                    pose.setLastUseTimestamp(System.currentTimeMillis());
                    pose.setDownloadedInternal(true);
                    pose.setDownloadedUnused(true);
                    pose.setDownloadingInternal(false);

                    // The post-effect links are written in the same transaction as the pose flags,
                    // so both are committed together.
                    List<PostEffect> postEffects = PoseUtilities.getPostEffectsForPose(pose.getId());

                    for (PostEffect effect : postEffects) {
                        PosePointer effectPointer = new PosePointer(mPoseId);
                        realm.copyToRealm(effectPointer);
                        effect.getDownloadedPoses().add(effectPointer);
                        effect.downloadCompleted();
                    }

                    realm.commitTransaction();

                    // Once removed, isDownloading returns false and registerListener no longer
                    // pushes any state for this pose.
                    sTransferMasters.remove(mPoseId);

                    PoseUtilities.showDownloadedSnackbar(pose, mView);
                    startCleanUpService(pose.getId());
                    POSE_DOWNLOAD_FINISHED.invoke(pose);
                    Pose.POSE_UPDATED.invoke(pose);
                } else if (state == FileDownloadStatus.error || state == userCancelled) {
                    realm.beginTransaction();
                    pose.setLastUseTimestamp(0);
                    pose.setDownloadStarted(0);
                    pose.setDownloadedInternal(false);
                    pose.setDownloadedUnused(false);
                    pose.setDownloadingInternal(false);
                    realm.commitTransaction();

                    Pose.POSE_UPDATED.invoke(pose);
                    POSE_DOWNLOAD_CANCELED.invoke(pose);
                    sTransferMasters.remove(mPoseId);
                }

                if (state == FileDownloadStatus.error) {
                    // The master is already gone from sTransferMasters, so cancelDownload only
                    // clears the pose's downloading flag here.
                    cancelDownload(RealmUtilities.getById(Pose.class, mPoseId));
                }

                realm.close();
            }
        }

        /**
         * Passes the id of the just-finished pose as the excluded-pose extra of the clean-up
         * service.
         */
        private void startCleanUpService(String excludedPoseId) {
            Intent intent = new Intent(mContext, PoseCleanUpService.class);
            intent.putExtra("com.welreno.tango.services.EXTRA_EXCLUDED_POSE_ID", excludedPoseId);
            mContext.startService(intent);
        }

        /**
         * Setting the status before pausing means any onUpdate triggered by the pause keeps it
         * cancelled. onStateChanged then resets the pose and removes this master.
         */
        public void cancelTransfers() {
            mStatus = userCancelled;

            for (Integer key : mTransfers.keySet()) {
                FileDownloader.getImpl().pause(key);
                FileDownloader.getImpl().clear(key, mTransfers.get(key));
            }

            onStateChanged(userCancelled);
        }

        /**
         * Fraction of expected bytes received. For example, 30 of 120 bytes gives 0.25. An
         * expected size of 0 returns 0 rather than dividing by zero.
         */
        public float getProgress() {
            return mExpectedSize > 0 ? ((float) mCurrentSize / (float) mExpectedSize) : 0;
        }

        public int getStatus() {
            return mStatus;
        }
    }
}
