/*
 * Realm-backed post effect that downloads its watermark images, tracks which of them are on disk,
 * and turns them into an overlay filter for the player. download queues each missing asset with
 * FileDownloader, and downloadCompleted records the full asset list in downloadedWatermarkAssets.
 * isDownloaded reads that record and fills it on first success, so the record stays empty until
 * all assets are present. getKfilter then builds overlays from each asset's local file, so it
 * assumes the assets were downloaded first.
 */
package com.welreno.tango.player.model.browse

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

import java.util.ArrayList
import java.util.HashMap

open class PostEffect(
        @PrimaryKey open var id: String = "",
        @SerializedName("unique_int") open var uniqueInt: Long = 0L,
        @SerializedName("datetime_updated") open var datetimeUpdated: String = "",
        @SerializedName("effect_type") open var effectType: String = "",
        @SerializedName("unique_name") open var uniqueName: String = "",
        @SerializedName("watermark_assets") open var watermarkAssets: RealmList<WatermarkAsset> = RealmList(),
        open var priority: Long = 0L,
        open var downloadedWatermarkAssets: RealmList<WatermarkAsset> = RealmList(),
        open var downloadedPoses: RealmList<PosePointer> = RealmList()
): RealmObject() {

    /**
     * Assets tagged "landscape" are dropped in portrait mode and "portrait" ones in landscape
     * mode, while any other apply_to value is kept in both.
     */
    fun getKfilter(landscape: Boolean): Kfilter {
        val overlayItems = ArrayList<OverlayItem>()
        watermarkAssets
                .filter { !(it.apply_to == "landscape" && !landscape) }
                .filter { !(it.apply_to == "portrait" && landscape) }
                .forEach {
                    // The fill value comes from the field that matches the current orientation.
                    val f = if (landscape) {
                        it.landscape_fill
                    } else {
                        it.portrait_fill
                    }
                    val overlayItem = OverlayItem(
                            imagePath = it.localFile.absolutePath,
                            position = it.overlayPosition,
                            f = f,
                            index = it.index
                    )
                    overlayItems.add(overlayItem)
                }
        return OverlayFilter(overlayItems)
    }

    /**
     * Queues every watermark asset not yet on disk and returns a map from FileDownloader task id
     * to its target path, so the listener's callbacks can be matched to files.
     */
    fun download(downloadListener: FileDownloadListener): Map<Int, String> {
        val downloadIds = HashMap<Int, String>()
        val pendingAssets = watermarkAssets.filter { !it.isDownloaded }
        for (asset in pendingAssets) {
            val localPath = asset.localFile.absolutePath
            val downloadId = FileDownloader.getImpl().create(asset.image)
                    .setPath(localPath)
                    .setAutoRetryTimes(1)
                    .setCallbackProgressMinInterval(PoseDownloadManager.DOWNLOAD_UPDATE_FREQUENCY)
                    .setCallbackProgressTimes(PoseDownloadManager.DOWNLOAD_UPDATE_FREQUENCY)
                    .setListener(downloadListener)
                    .asInQueueTask()
                    .enqueue()
            downloadIds[downloadId] = localPath
        }
        // With nothing pending no listener callback will fire, so completion is recorded right
        // away and an empty map is returned.
        if (downloadIds.size == 0) {
            downloadCompleted()
        }
        return downloadIds
    }

    /**
     * Uses the caller's open transaction if there is one, otherwise opens and commits its own, so
     * it works both standalone and inside a write block.
     */
    fun downloadCompleted(){
        val realm = Realm.getDefaultInstance()
        val isInTransaction = realm.isInTransaction
        if (!isInTransaction) {
            realm.beginTransaction()
        }
        // Recorded files whose path is no longer used by any current asset are deleted from disk.
        // For example, if the record holds files a and b and the assets now use b and c, only a is
        // deleted.
        val newDownloadedFiles = watermarkAssets.map { it.localFile }
        downloadedWatermarkAssets
                .filter { !newDownloadedFiles.contains(it.localFile) }
                .forEach { it.localFile.delete() }
        // The record is then replaced wholesale with the current asset list.
        downloadedWatermarkAssets.clear()
        watermarkAssets.forEach { downloadedWatermarkAssets.add(it) }
        if (!isInTransaction) {
            realm.commitTransaction()
        }
        realm.close()
    }

    // isDownloaded checks if all files are downloaded, updates the local cache, and returns a boolean result
    fun isDownloaded(): Boolean {
        // An empty record with existing assets means the state is unknown. If there are no assets
        // at all, the else branch runs all() on an empty list, which returns true.
        if (watermarkAssets.size > 0 && downloadedWatermarkAssets.size == 0) {
            // We have watermarks and don't know the status, so check each file for whether it's done
            if (watermarkAssets.all { it.isDownloaded }) {
                downloadCompleted()
                return true
            } else {
                return false
            }
        } else {
            // Check that every recorded downloaded watermark is still downloaded
            val isDownloaded = downloadedWatermarkAssets.all { it.isDownloaded }
            return isDownloaded
        }
    }

    /**
     * Equality and hash depend on id alone, so copies loaded from Realm or parsed from JSON that
     * share an id compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PostEffect) return false
        return this.id == other.id
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }
}
