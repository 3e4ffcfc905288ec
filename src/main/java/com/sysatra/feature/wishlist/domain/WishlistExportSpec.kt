/*
 * Holds two compile-time integer limits as constants, nothing else.
 */
package com.sysatra.feature.wishlist.domain

/** 收藏导出图固定参数 */
object WishlistExportSpec {
    const val MAX_PHOTOS_PER_CITY = 6
    const val MOMENTS_TILE_COUNT = 9
}
