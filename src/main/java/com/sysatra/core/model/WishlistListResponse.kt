package com.sysatra.core.model

import kotlinx.serialization.Serializable

/**
 * One page of wishlists; total counts every match, not just this page.
 */
@Serializable
data class WishlistListResponse(
    val items: List<WishlistSummaryDto> = emptyList(),
    val total: Int = 0,
)
