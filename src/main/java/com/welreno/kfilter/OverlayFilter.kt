package com.welreno.kfilter

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.util.Log

/**
 * Draws the watermark images of [items] over a picture, each at the place its [OverlayItem] names,
 * in the order of their indices.
 */
class OverlayFilter(items: List<OverlayItem>) : BaseKfilter() {

    private val items: List<OverlayItem> = items.sortedBy { it.index }

    /** Decoded images by path; filled on first use, emptied by [release]. */
    private val images = HashMap<String, Bitmap>()

    @Synchronized
    override fun applyToBitmap(bitmap: Bitmap): Bitmap {
        if (items.isEmpty()) return bitmap

        val target = if (bitmap.isMutable) bitmap else bitmap.copy(Bitmap.Config.ARGB_8888, true)
        if (target == null) {
            Log.e(TAG, "No memory for a writable copy of a ${bitmap.width}x${bitmap.height} picture")
            return bitmap
        }

        val canvas = Canvas(target)
        val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
        for (item in items) {
            val image = image(item.image) ?: continue
            val bounds = item.bounds(target.width, target.height, image.width, image.height) ?: continue
            canvas.drawBitmap(image, null, bounds, paint)
        }
        return target
    }

    @Synchronized
    override fun release() {
        images.values.forEach { it.recycle() }
        images.clear()
    }

    private fun image(path: String): Bitmap? {
        images[path]?.let { return it }
        val image = BitmapFactory.decodeFile(path)
        if (image == null) {
            Log.w(TAG, "Watermark image can't be read: $path")
            return null
        }
        images[path] = image
        return image
    }

    companion object {
        private const val TAG = "OverlayFilter"
    }
}
