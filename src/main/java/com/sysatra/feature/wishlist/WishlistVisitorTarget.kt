/*
 * Bundles a place name with its image list and a start id string.
 */
package com.sysatra.feature.wishlist

import com.sysatra.core.model.WishlistPoiImageDto

data class WishlistVisitorTarget(
    val placeName: String,
    val images: List<WishlistPoiImageDto>,
    val startId: String,
)
