/*
 * Mutable holder wrapping a list of watermark configuration entries.
 */
package com.welreno.holo.data.model

class WatermarkConfigData (
    var data: List<WatermarkConfig>
) {
}
