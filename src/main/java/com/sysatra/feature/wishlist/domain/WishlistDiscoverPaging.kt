package com.sysatra.feature.wishlist.domain

/** Pager state for wishlist discover. */
data class WishlistDiscoverPaging(
    val loadedCount: Int = 0,
    val totalCount: Int = 0,
    val pageCount: Int = 0,
)
