/*
 * Pairs a key with a display name, and the category defaults to empty.
 */
package com.sysatra.feature.wishlist.domain

data class WishlistNamedPoi(
    val key: String,
    val displayName: String,
    val category: String = "",
)
