/*
 * Holds a tile's rectangle in screen coordinates and tests whether it overlaps the view.
 */
package com.sysatra.feature.map

data class TiandituTileScreenRect(
    val left: Double,
    val top: Double,
    val width: Double,
    val height: Double
) {
    /**
     * The comparisons are strict, so a rectangle that only touches a view edge, such as one with
     * left equal to viewWidth, returns false.
     */
    fun intersects(viewWidth: Int, viewHeight: Int): Boolean {
        return left < viewWidth &&
            top < viewHeight &&
            left + width > 0.0 &&
            top + height > 0.0
    }
}
