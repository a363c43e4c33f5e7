/*
 * Realm-stored watermark image record. It turns its position string into an overlay placement
 * constant and works out where its downloaded image lives on internal storage, counting the
 * download as done only when the file's length matches the stored size.
 */
package com.welreno.holo.data.model

import com.welreno.kfilter.OverlayItem
import com.welreno.tango.player.Paths
import com.google.gson.annotations.SerializedName
import io.realm.RealmObject
import java.io.File

open class WatermarkAsset(
    var id: String = "",
    var apply_to: String = "",
    @SerializedName("image_size") var imageSize: Long = 0,
    var image: String = "",
    var landscape_fill: Float = 0.25f,
    var portrait_fill: Float = 0.25f,
    var position: String = "",
    var index: Int = 0
) : RealmObject() {

    /**
     * Any string outside the nine named positions falls back to BACKGROUND, the same result as
     * "background".
     */
    @get:OverlayItem.Companion.Position
    val overlayPosition: Long
        get() = when (position) {
            "top-right" -> OverlayItem.TOP_RIGHT
            "top-left" -> OverlayItem.TOP_LEFT
            "top-center" -> OverlayItem.TOP_CENTER
            "center-left" -> OverlayItem.CENTER_LEFT
            "center-center" -> OverlayItem.CENTER
            "center-right" -> OverlayItem.CENTER_RIGHT
            "bottom-left" -> OverlayItem.BOTTOM_LEFT
            "bottom-right" -> OverlayItem.BOTTOM_RIGHT
            "bottom-center" -> OverlayItem.BOTTOM_CENTER
            "background" -> OverlayItem.BACKGROUND
            else -> OverlayItem.BACKGROUND
        }

    /**
     * A file that exists but has another length, such as a partly written download, counts as not
     * downloaded.
     */
    fun isDownloaded(): Boolean {
        val file = localFile
        return file.exists() && file.length() == imageSize
    }
    /**
     * The id is joined to the last segment of the image path with no separator, so id "7" and
     * image "a/b/logo.png" give "assets/postEffects/7logo.png".
     */
    val localFile: File
        get() = File(Paths.getInternalStorage() + "/assets/postEffects/" +
                id + image.split("/").last())
}
