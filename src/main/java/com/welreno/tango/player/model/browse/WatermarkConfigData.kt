/*
 * Wraps a list of WatermarkConfig entries under one data field.
 */
package com.welreno.tango.player.model.browse

class WatermarkConfigData(
        var data: List<WatermarkConfig>
)
