/*
 * Immutable value pairing a place key and display name with one media id.
 */
package com.sysatra.feature.wishlist.domain

data class WishlistFootprintLinkFact(
    val poiKey: String,
    val displayName: String,
    val mediaId: String,
)
