package com.welreno.kfilter

import android.graphics.Rect
import android.support.annotation.LongDef

/**
 * One watermark image laid over a frame.
 *
 * @param image path of the image file
 * @param position [BACKGROUND] (the image covers the whole frame) or a cell of the 3 x 3 grid,
 * [TOP_LEFT] (1) to [BOTTOM_RIGHT] (9), row by row
 * @param fill fraction of the frame's width that a grid image takes; its height follows the image's
 * own aspect ratio, and it shrinks to the frame's height when it would be taller
 * @param index drawing order: lower indices are drawn first, so higher ones lie on top
 */
class OverlayItem(
        val image: String,
        @Position val position: Long,
        val fill: Float,
        val index: Int) {

    /**
     * Where the image goes in a frame of [frameWidth] x [frameHeight] pixels, for an image of
     * [imageWidth] x [imageHeight]; null when the item draws nothing (no size, no fill, unknown
     * position). Grid images sit flush against the frame's edges.
     */
    fun bounds(frameWidth: Int, frameHeight: Int, imageWidth: Int, imageHeight: Int): Rect? {
        if (frameWidth <= 0 || frameHeight <= 0 || imageWidth <= 0 || imageHeight <= 0) return null
        if (position == BACKGROUND) return Rect(0, 0, frameWidth, frameHeight)
        if (position < TOP_LEFT || position > BOTTOM_RIGHT || !(fill > 0f)) return null

        var width = Math.min(fill, 1f) * frameWidth
        var height = width * imageHeight / imageWidth
        if (height > frameHeight) {
            width = width * frameHeight / height
            height = frameHeight.toFloat()
        }
        val w = Math.max(1, Math.round(width))
        val h = Math.max(1, Math.round(height))

        val cell = (position - TOP_LEFT).toInt()
        val left = when (cell % 3) {
            0 -> 0
            1 -> (frameWidth - w) / 2
            else -> frameWidth - w
        }
        val top = when (cell / 3) {
            0 -> 0
            1 -> (frameHeight - h) / 2
            else -> frameHeight - h
        }
        return Rect(left, top, left + w, top + h)
    }

    override fun toString() = "OverlayItem(image=$image, position=$position, fill=$fill, index=$index)"

    companion object {
        const val BACKGROUND = 0L
        const val TOP_LEFT = 1L
        const val TOP_CENTER = 2L
        const val TOP_RIGHT = 3L
        const val CENTER_LEFT = 4L
        const val CENTER = 5L
        const val CENTER_RIGHT = 6L
        const val BOTTOM_LEFT = 7L
        const val BOTTOM_CENTER = 8L
        const val BOTTOM_RIGHT = 9L

        /** A position on the overlay grid, as [WatermarkAsset][com.welreno.holo.data.model.WatermarkAsset] maps it. */
        @LongDef(BACKGROUND, TOP_LEFT, TOP_CENTER, TOP_RIGHT, CENTER_LEFT, CENTER, CENTER_RIGHT,
                BOTTOM_LEFT, BOTTOM_CENTER, BOTTOM_RIGHT)
        @Retention(AnnotationRetention.SOURCE)
        @Target(AnnotationTarget.PROPERTY, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.FUNCTION,
                AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.FIELD, AnnotationTarget.LOCAL_VARIABLE)
        annotation class Position
    }
}
