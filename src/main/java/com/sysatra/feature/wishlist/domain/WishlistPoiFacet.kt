package com.sysatra.feature.wishlist.domain

/**
 * Pairs one dimension and polarity with the phrase that expresses it.
 */
data class WishlistPoiFacet(
    val dimension: WishlistPoiDimension,
    val polarity: WishlistPoiPolarity,
    val phrase: String,
)
