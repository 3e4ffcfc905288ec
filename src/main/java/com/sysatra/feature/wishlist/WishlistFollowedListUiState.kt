/*
 * Immutable state for the list of followed wishlists, with loading, refresh, error and per-item
 * unfollow fields.
 */
package com.sysatra.feature.wishlist

import com.sysatra.core.model.WishlistSummaryDto

/**
 * Starts with loading true, shown at 20 and rememberedShown null.
 */
data class WishlistFollowedListUiState(
    val items: List<WishlistSummaryDto> = emptyList(),
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val settled: Boolean = false,
    val shown: Int = 20,
    val rememberedShown: Int? = null,
    val errorMessage: String? = null,
    val unfollowingIds: Set<String> = emptySet(),
)
