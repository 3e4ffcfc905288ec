/*
 * Names the three ways a wishlist deletion can proceed.
 */
package com.sysatra.feature.wishlist.domain

enum class WishlistDeleteFlow {
    Private,
    UnpublishAndDelete,
    DetachAndDelete,
}
