/*
 * Immutable value holding one watermark's image path, placement, per-orientation sizes and target.
 */
package com.welreno.holo.data.model

data class WatermarkConfig (
    val path: String,
    val position: String,
    val portraitSize: Float,
    val landscapeSize: Float,
    val applyTo: String
)
