package com.sysatra.feature.wishlist.domain

/** The poster's planned rows and its waiting count. */
data class WishlistPosterPlan(
    val rows: List<WishlistPosterRowPlan>,
    val waitingCount: Int,
)
