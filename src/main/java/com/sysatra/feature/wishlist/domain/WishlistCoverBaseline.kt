package com.sysatra.feature.wishlist.domain

/** One cover as it was loaded: identity in its saved order, plus the review state the server set. */
data class WishlistCoverBaseline(
    val assetId: String,
    val status: WishlistCoverReview?,
)
