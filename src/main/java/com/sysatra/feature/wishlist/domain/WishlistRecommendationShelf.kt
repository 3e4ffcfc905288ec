package com.sysatra.feature.wishlist.domain

import com.sysatra.core.model.WishlistSummaryDto

/**
 * Shelf split into visible and deferred item lists, plus recall state.
 */
data class WishlistRecommendationShelf(
    val visible: List<WishlistSummaryDto>,
    val deferred: List<WishlistSummaryDto>,
    val personalized: Boolean,
    val recallSaturated: Boolean,
    val recallLimit: Int,
)
