/*
 * Rectangle given by its left and top edges, its width and its height.
 */
package com.sysatra.feature.wishlist.domain

data class WishlistPosterRect(
    val left: Float,
    val top: Float,
    val width: Float,
    val height: Float,
)
