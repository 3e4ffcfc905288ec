/*
 * Holds fixed dp sizes for timeline marks and thumbnails, plus geohash clustering, lookback and
 * cover-count limits for footprint wishlists.
 */
package com.sysatra.feature.wishlist.domain

object WishlistFromFootprintSpec {
    const val MARK_COLUMN_DP = 24
    const val THUMB_SIDE_DP = 52
    const val THUMB_CORNER_DP = 8
    const val VISIBLE_THUMBS = 4
    const val CLUSTER_GEOHASH_PRECISION = 7
    const val MIN_ASSETS_PER_CLUSTER = 1
    const val LOOKBACK_DAYS = 30
    const val MAX_COVERS = 6
    const val SWIPE_SAMPLE_STEP = 8f
}
