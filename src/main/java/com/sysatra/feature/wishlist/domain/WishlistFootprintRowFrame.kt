/*
 * Holds a row's pixel bounds for hit-testing a touch point.
 */
package com.sysatra.feature.wishlist.domain

/**
 * 某行在时间轴内的像素区域，用于滑动选择的命中测试。
 */
data class WishlistFootprintRowFrame(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
) {
    /**
     * Inclusive on all four edges.
     */
    fun contains(x: Float, y: Float): Boolean =
        x in left..right && y in top..bottom
}
