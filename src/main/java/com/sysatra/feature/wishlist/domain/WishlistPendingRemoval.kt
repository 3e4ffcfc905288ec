/*
 * Pairs a wishlist place with an integer index.
 */
package com.sysatra.feature.wishlist.domain

import com.sysatra.core.model.WishlistPlaceDto

data class WishlistPendingRemoval(
    val place: WishlistPlaceDto,
    val index: Int,
)
