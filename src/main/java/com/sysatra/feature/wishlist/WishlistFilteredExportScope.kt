/*
 * Pairs a filtered list of wishlist places with a caption for export.
 */
package com.sysatra.feature.wishlist

import com.sysatra.core.model.WishlistPlaceDto

data class WishlistFilteredExportScope(
    val places: List<WishlistPlaceDto>,
    val caption: String,
)
