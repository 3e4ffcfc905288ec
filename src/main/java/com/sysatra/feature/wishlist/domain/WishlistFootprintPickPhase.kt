/*
 * Two-state pick phase: still loading, or ready, with no other values.
 */
package com.sysatra.feature.wishlist.domain

enum class WishlistFootprintPickPhase {
    Loading,
    Ready,
}
