/*
 * Holds a map camera position with a fractional zoom and derives the whole-number zoom used for
 * tiles.
 */
package com.sysatra.feature.map

import kotlin.math.roundToInt

data class TiandituCamera(
    val zoom: Double,
    val centerLongitude: Double,
    val centerLatitude: Double,
) {
    constructor(
        zoom: Int,
        centerLongitude: Double,
        centerLatitude: Double,
    ) : this(
        zoom = zoom.toDouble(),
        centerLongitude = centerLongitude,
        centerLatitude = centerLatitude,
    )

    /**
     * Rounds, then clamps to 3..18: zoom 2.4 rounds to 2 and becomes 3; 18.6 rounds to 19 and
     * becomes 18.
     */
    val tileZoom: Int
        get() = zoom.roundToInt().coerceIn(3, 18)
}
