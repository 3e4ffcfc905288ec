package com.sysatra.feature.wishlist

import com.sysatra.feature.wishlist.domain.WishlistHitCounts
import com.sysatra.feature.wishlist.domain.WishlistRecommendationShelf

/** A recommendation shelf together with the hit counts that go with it. */
internal data class AssembledShelf(
    val shelf: WishlistRecommendationShelf,
    val counts: Map<String, WishlistHitCounts>,
)
