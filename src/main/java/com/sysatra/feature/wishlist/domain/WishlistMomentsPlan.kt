/*
 * Bundles a moments plan: pins split into photo and other lists, a frame of poster points, and
 * five integer counts.
 */
package com.sysatra.feature.wishlist.domain

data class WishlistMomentsPlan(
    val photoPins: List<WishlistMomentsPin>,
    val otherPins: List<WishlistMomentsPin>,
    val frame: List<WishlistPosterPoint>,
    val unlocated: Int,
    val overflow: Int,
    val visitedLocated: Int,
    val waiting: Int,
    val placeCount: Int,
)
