/*
 * Immutable name and description seed; seededName may be null while name may not.
 */
package com.sysatra.feature.wishlist.domain

data class WishlistFootprintMetaSeed(
    val name: String,
    val seededName: String?,
    val description: String,
)
