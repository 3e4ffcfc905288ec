/*
 * Describes one detected visit's time window, photo references and asset count, which may be
 * inexact.
 */
package com.sysatra.feature.wishlist.domain

data class WishlistFootprintVisit(
    val id: String,
    val startMillis: Long,
    val endMillis: Long,
    val assetCount: Int,
    val isExactAssetCount: Boolean,
    val photoRefs: List<String>,
    val representativeRef: String,
)
