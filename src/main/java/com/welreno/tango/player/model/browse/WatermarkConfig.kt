/*
 * Holds one watermark's image path, grid position, orientation sizes and target.
 */
package com.welreno.tango.player.model.browse

class WatermarkConfig(
        var path: String,
        var position: String,
        var portraitSize: Float,
        var landscapeSize: Float,
        var applyTo: String)
