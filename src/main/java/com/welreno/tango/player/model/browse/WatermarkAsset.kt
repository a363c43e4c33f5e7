/*
 * Keeps a watermark image record in Realm, filled from JSON by Gson, with imageSize taken from the
 * "image_size" key. Three derived members turn the stored fields into a local storage path, an
 * overlay grid slot and a check that the stored copy is complete.
 */
package com.welreno.tango.player.model.browse

import com.welreno.kfilter.OverlayItem
import com.welreno.tango.player.Paths
import com.google.gson.annotations.SerializedName
import io.realm.RealmObject
import java.io.File

open class WatermarkAsset (
        var id: String = "",

        var apply_to: String = "",

        @SerializedName("image_size")
        var imageSize: Long = 0L,

        var image: String = "",

        var landscape_fill: Float = 0.25f,

        var portrait_fill: Float = 0.25f,

        var position: String = "",

        var index: Int = 0
) : RealmObject() {

    val localFile: File
        get() {
            val pathSplit = image.split("/")
            // The file name is the id followed by the last path segment of image, so id "w1" and
            // image "a/b/logo.png" give "w1logo.png"; an image with no slash is used whole.
            val fileName = id + pathSplit.last()

            return File("${Paths.internalStorage}/assets/postEffects/$fileName")
        }

    // Grid positions 1..9 from top-left to bottom-right, 0 for the background
    @OverlayItem.Companion.Position
    val overlayPosition: Long
        get() {
            // Each named cell maps to its grid slot; anything else falls through to 0.
            return when (position) {
                "top-left" -> OverlayItem.TOP_LEFT
                "top-center" -> OverlayItem.TOP_CENTER
                "top-right" -> OverlayItem.TOP_RIGHT
                "center-left" -> OverlayItem.CENTER_LEFT
                "center-center" -> OverlayItem.CENTER
                "center-right" -> OverlayItem.CENTER_RIGHT
                "bottom-left" -> OverlayItem.BOTTOM_LEFT
                "bottom-center" -> OverlayItem.BOTTOM_CENTER
                "bottom-right" -> OverlayItem.BOTTOM_RIGHT
                "background" -> OverlayItem.BACKGROUND
                else -> {
                    OverlayItem.BACKGROUND
                }
            }
        }

    fun isDownloaded(): Boolean {
        // localFile is rebuilt on each access, and the image counts as downloaded only when the
        // file's byte length equals imageSize, so a partial or different-sized file reads as not
        // downloaded.
        return localFile.exists() && localFile.length() == imageSize
    }
}
