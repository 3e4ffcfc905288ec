/*
 * Immutable snapshot of the wishlist reviews screen: loaded reviews, server total, load flags and
 * error text.
 */
package com.sysatra.feature.wishlist

import com.sysatra.core.model.MyPoiReviewDto

data class WishlistReviewsUiState(
    val items: List<MyPoiReviewDto> = emptyList(),
    val total: Int = 0,
    val loading: Boolean = true,
    val loadingMore: Boolean = false,
    val refreshing: Boolean = false,
    val errorMessage: String? = null,
)
