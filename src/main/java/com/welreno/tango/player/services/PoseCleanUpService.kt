/*
 * Keeps downloaded pose files within the user's storage limit in megabytes, measured over the
 * whole internal storage directory tree. Each intent opens a Realm, measures usage, and then
 * either deletes poses starting with the least recently used, or broadcasts an alert if the user
 * hasn't confirmed the limit. The Realm must stay open until deletion finishes, since the pose
 * query runs against it.
 */
package com.welreno.tango.player.services

import android.app.IntentService
import android.content.Intent
import android.support.v4.content.LocalBroadcastManager
import android.util.Log

import com.welreno.holo.context.HoloApplication
import com.welreno.holo.context.Preferences
import com.welreno.holo.data.model.Pose
import com.welreno.tango.player.Paths
import com.welreno.tango.player.model.browse.utilities.PoseUtilities

import io.realm.Realm

import java.io.File

/**
 * Deletes the least recently used downloaded poses once internal storage exceeds the user's limit,
 * or asks the user to confirm the limit first.
 */
class PoseCleanUpService : IntentService("PoseCleanUpService") {

    private val internalStorage = File(Paths.getInternalStorage())
    /**
     * Read once per service instance, not once per intent.
     */
    private val storageLimit = Preferences.getInstance().getStorageLimit()
    private var realm: Realm? = null
    private val broadcastManager by lazy { LocalBroadcastManager.getInstance(this) }

    override fun onCreate() {
        super.onCreate()
    }

    override fun onHandleIntent(intent: Intent?) {
        // Opened for each intent and closed after checkStorageLimit returns; getPoses relies on it
        // being set.
        realm = Realm.getInstance((applicationContext as HoloApplication).realmConfig)
        val excludedPoseId = intent?.getStringExtra(EXTRA_EXCLUDED_POSE_ID) ?: ""
        checkStorageLimit(excludedPoseId)
        realm?.close()
    }

    private fun checkStorageLimit(downloadedPoseId: String) {
        // Bytes are divided by 1,000,000 and truncated, so 1,999,999 bytes counts as 1 MB.
        val storageUsed = (dirSize(internalStorage) / 1_000_000).toInt()
        Log.d(TAG, "Storage used: ${storageUsed}MB, limit: ${storageLimit}MB")
        // True only when the limit is positive and strictly below usage: a limit of 500 with 620
        // used triggers, while 500 used or a limit of 0 does not.
        if (storageLimit in 1..(storageUsed - 1)) {
            if (Preferences.getInstance().hasUserConfirmedStorageLimit()) {
                val posesToCleanUp = getPoses(downloadedPoseId)
                deletePoses(posesToCleanUp)
            } else {
                alertUser(storageUsed, storageLimit)
            }
        }
    }

    private fun getPoses(excludedPoseId: String): List<Pose> {
        // The pose named by the intent extra is left out, and results sort by lastUseTimestamp
        // ascending so the oldest-used come first.
        val queriedPoses = realm!!.where(Pose::class.java).run {
            equalTo("downloadedInternal", true)
            notEqualTo("id", excludedPoseId)
        }.findAllSorted("lastUseTimestamp").toList()
        return queriedPoses
    }

    private fun alertUser(used: Int, limit: Int) {
        val intent = Intent(ACTION_ALERT_STORAGE_LIMIT)
        intent.putExtra(EXTRA_STORAGE_USED, used)
        intent.putExtra(EXTRA_STORAGE_LIMIT, limit)
        broadcastManager.sendBroadcast(intent)
    }

    private fun deletePoses(poseList: List<Pose>) {
        var storageUsed = 0
        // Deletes one pose at a time and remeasures after each. With limit 500 and 620 used,
        // deleting 80 MB leaves 540 and continues; deleting 50 MB more leaves 490 and stops.
        for (i in 0..poseList.lastIndex) {
            val pose = poseList[i]
            Log.d(TAG, "Storage Size (${storageUsed}MB) exceeds limit (${storageLimit}MB). Deleting Pose \"${pose.name}\"")
            PoseUtilities.deletePoseSceneFiles(pose)
            storageUsed = (dirSize(internalStorage) / 1_000_000).toInt()
            if (storageUsed <= storageLimit || i + 1 >= poseList.size) {
                return
            }
        }
    }

    /**
     * Sums file lengths recursively; a missing directory counts as 0.
     */
    private fun dirSize(dir: File): Long {
        if (dir.exists()) {
            var result: Long = 0
            val fileList = dir.listFiles()
            for (i in fileList.indices) {
                // Recursive call if it's a directory
                if (fileList[i].isDirectory) {
                    result += dirSize(fileList[i])
                } else {
                    // Sum the file size in bytes
                    result += fileList[i].length()
                }
            }
            return result // return the file size
        }
        return 0
    }

    /**
     * Senders and receivers must use these same action and extra keys.
     */
    companion object {
        private val TAG = "PoseCleanUpService"
        const val ACTION_ALERT_STORAGE_LIMIT = "com.welreno.holo.ALERT_STORAGE_LIMIT"
        const val EXTRA_STORAGE_USED = "com.welreno.tango.services.EXTRA_STORAGE_USED"
        const val EXTRA_STORAGE_LIMIT = "com.welreno.tango.services.EXTRA_STORAGE_LIMIT"
        const val EXTRA_EXCLUDED_POSE_ID = "com.welreno.tango.services.EXTRA_EXCLUDED_POSE_ID"
    }
}
