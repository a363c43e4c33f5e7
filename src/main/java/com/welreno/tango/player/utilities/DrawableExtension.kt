/*
 * Renders a drawable into a new ARGB_8888 bitmap at its intrinsic size, resetting the drawable's
 * bounds to fill it.
 */
package com.welreno.tango.player.utilities

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable

fun Drawable.asBitmap(): Bitmap {
    val bitmap = Bitmap.createBitmap(intrinsicWidth, intrinsicHeight, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    setBounds(0, 0, canvas.width, canvas.height)
    draw(canvas)
    return bitmap
}
