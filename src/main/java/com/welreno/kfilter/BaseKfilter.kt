package com.welreno.kfilter

import android.graphics.Bitmap

/** The filter that changes nothing: used when no post effect is active. */
open class BaseKfilter : Kfilter {

    override var outputWidth: Int = 0

    override var outputHeight: Int = 0

    override fun applyToBitmap(bitmap: Bitmap): Bitmap = bitmap

    override fun release() {
        // Holds nothing
    }
}
