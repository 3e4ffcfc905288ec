package com.sysatra.feature.wishlist.domain

/**
 * A day's bucket of media that has no location. The first entry of [media]
 * gives [representativeId].
 */
data class WishlistFootprintUnlocatedDay(
    val id: String,
    val dayStartMillis: Long,
    val firstTakenAtMillis: Long,
    val media: List<WishlistFootprintMedia>,
) {
    val assetCount: Int get() = media.size
    /**
     * Null when media is empty, and assetCount is then zero.
     */
    val representativeId: String? get() = media.firstOrNull()?.id
}
