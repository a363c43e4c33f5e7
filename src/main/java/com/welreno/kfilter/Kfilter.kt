package com.welreno.kfilter

import android.graphics.Bitmap

/**
 * A filter applied to captured media: to a photo's pixels through [applyToBitmap], and to a video's
 * frames by [KfilterProcessor] (when saving) and [com.welreno.kfilter.view.VideoTextureRenderer]
 * (when previewing), which lay the filter's output of a transparent frame of
 * [outputWidth] x [outputHeight] over each video frame.
 */
interface Kfilter {

    /** Width in pixels of the video frames the filter is laid over. */
    var outputWidth: Int

    /** Height in pixels of the video frames the filter is laid over. */
    var outputHeight: Int

    /**
     * Returns the filtered picture: [bitmap] itself when it is mutable or nothing changes, otherwise
     * a new bitmap. The caller keeps ownership of [bitmap].
     */
    fun applyToBitmap(bitmap: Bitmap): Bitmap

    /** Frees what the filter holds (decoded images); the filter stays usable and reloads them. */
    fun release()
}
