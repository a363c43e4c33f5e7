/*
 * Stores a watermark overlay effect in Realm, read from JSON. It builds an overlay filter for one
 * screen orientation, queues downloads for asset files that are missing, and records which assets
 * are on disk. download either records completion straight away, when nothing is missing, or
 * leaves that step to a later downloadCompleted call. isDownloaded can itself record completion,
 * so even that check may write to Realm.
 */
package com.welreno.holo.data.model

import com.welreno.kfilter.Kfilter
import com.welreno.kfilter.OverlayFilter
import com.welreno.kfilter.OverlayItem
import com.google.gson.annotations.SerializedName
import com.liulishuo.filedownloader.FileDownloadListener
import com.liulishuo.filedownloader.FileDownloader
import com.welreno.tango.player.model.browse.managers.PoseDownloadManager
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * downloadedWatermarkAssets keeps the asset list from the last completed download; it is compared
 * with watermarkAssets to decide which old files to delete.
 */
open class PostEffect(@PrimaryKey
                 var id: String = "",
                 @SerializedName(value = "unique_int")
                 var uniqueInt: Long = 0,
                 @SerializedName(value = "datetime_updated")
                 var datetimeUpdated: String = "",
                 @SerializedName(value = "effect_type")
                 var effectType: String = "",
                 @SerializedName(value = "unique_name")
                 var uniqueName: String = "",
                 @SerializedName(value = "watermark_assets")
                 var watermarkAssets: RealmList<WatermarkAsset> = RealmList(),
                 var priority: Long = 0,
                 var downloadedWatermarkAssets: RealmList<WatermarkAsset> = RealmList(),
                 var downloadedPoses: RealmList<PosePointer> = RealmList()
) : RealmObject(){

    /**
     * Assets tagged "landscape" are skipped in portrait, and "portrait" assets are skipped in
     * landscape; any other apply_to value is used in both. For example, with landscape=true an
     * asset marked "portrait" is dropped.
     */
    fun getKfilter(landscape: Boolean): Kfilter = OverlayFilter(watermarkAssets.mapNotNull { asset ->
        if ((asset.apply_to == "landscape" && !landscape) || ((asset.apply_to == "portrait" && landscape))) {
            null
        } else {
            OverlayItem(
                    image = asset.localFile.absolutePath,
                    position = asset.overlayPosition,
                    fill = if (landscape) asset.landscape_fill else asset.portrait_fill,
                    index = asset.index
            )
        }
    })

    fun download(downloadListener: FileDownloadListener): Map<Int, String> {
        val downloadIds: MutableMap<Int, String> = mutableMapOf()
        // Only assets whose local file is not already present are queued.
        watermarkAssets.filter { !it.isDownloaded() }.apply {
            for (it in this) {
                val localPath = it.localFile.absolutePath
                // Each task retries once and reports progress at the pose download frequency; the
                // returned id keys the map, so the caller can match a task to its target path.
                val downloadId = FileDownloader.getImpl()
                        .create(it.image)
                        .setPath(localPath)
                        .setAutoRetryTimes(1)
                        .setCallbackProgressMinInterval(PoseDownloadManager.DOWNLOAD_UPDATE_FREQUENCY)
                        .setCallbackProgressTimes(PoseDownloadManager.DOWNLOAD_UPDATE_FREQUENCY)
                        .setListener(downloadListener).asInQueueTask().enqueue()
                downloadIds.put(downloadId, localPath)
            }
        }
        // With nothing to fetch, the downloaded list is updated at once; otherwise this method
        // records nothing.
        if (downloadIds.size == 0) {
            downloadCompleted()
        }
        return downloadIds
    }

    fun downloadCompleted() {
        Realm.getDefaultInstance().run {
            // Joins a transaction that is already open rather than nesting, and commits only one
            // it began itself.
            val wasInTransaction = isInTransaction
            if (!wasInTransaction) {
                beginTransaction()
            }
            // Old files still used by a current asset are kept; the rest are deleted.
            val newDownloadedFiles = watermarkAssets.map { it.localFile }
            downloadedWatermarkAssets.forEach {
                if (!newDownloadedFiles.contains(it.localFile)) {
                    it.localFile.delete()
                }
            }
            // The recorded list is replaced outright by the current assets.
            downloadedWatermarkAssets.clear()
            watermarkAssets.forEach {
                downloadedWatermarkAssets.add(it)
            }
            if (!wasInTransaction) {
                commitTransaction()
            }
            // Releases the Realm instance opened at the start of this block.
            close()
        }
    }

    fun isDownloaded(): Boolean {
        // Assets not yet recorded as downloaded get recorded once all their files exist
        if (watermarkAssets.size > 0 && downloadedWatermarkAssets.size == 0) {
            // Once every file exists, completion is recorded here as a side effect.
            val isDownloaded = watermarkAssets.all {
                it.isDownloaded()
            }
            if (isDownloaded) {
                downloadCompleted()
                return true
            }
            return false
        }
        // When both lists are empty, all() on an empty list returns true.
        return downloadedWatermarkAssets.all { it.isDownloaded() }
    }

    /**
     * Equality and hashCode depend only on id, so the other fields are ignored.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PostEffect)
            return false
        return id == other.id
    }

    override fun hashCode() = id.hashCode()

}
