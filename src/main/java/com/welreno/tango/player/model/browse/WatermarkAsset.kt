package com.welreno.tango.player.model.browse

import com.welreno.kfilter.OverlayItem
import com.welreno.tango.player.Paths
import com.google.gson.annotations.SerializedName
import io.realm.RealmObject
import java.io.File

/**
 * Realm requires the class to be open and every field to have a default, so each property carries
 * one.
 */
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
            // The id prefix keeps two assets whose image URLs end in the same name from sharing
            // one local file.
            val fileName = id + pathSplit.last()

            return File("${Paths.internalStorage}/assets/postEffects/$fileName")
        }

    // Grid positions 1..9 from top-left to bottom-right, 0 for the background
    @OverlayItem.Companion.Position
    val overlayPosition: Long
        get() {
            // Each named cell maps to its grid slot; anything else falls through to 0.
            return when (position) {
                "top-left" -> 1L
                "top-center" -> 2L
                "top-right" -> 3L
                "center-left" -> 4L
                "center-center" -> 5L
                "center-right" -> 6L
                "bottom-left" -> 7L
                "bottom-center" -> 8L
                "bottom-right" -> 9L
                "background" -> 0L
                else -> {
                    // Unknown or empty positions map to the background slot rather than failing.
                    0L
                }
            }
        }

    fun isDownloaded(): Boolean {
        // A partial or stale download has the wrong length and counts as not downloaded; with
        // imageSize 0 an empty existing file passes.
        return localFile.exists() && localFile.length() == imageSize
    }
}
