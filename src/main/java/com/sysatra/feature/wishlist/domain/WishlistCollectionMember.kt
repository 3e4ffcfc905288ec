package com.sysatra.feature.wishlist.domain

import com.sysatra.core.model.WishlistPlacePointDto

/**
 * A saved Place in a collection: its Place id, its display name and its points.
 */
data class WishlistCollectionMember(
    val poiId: String,
    val name: String,
    val points: List<WishlistPlacePointDto>,
)
