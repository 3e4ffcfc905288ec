package com.sysatra.feature.wishlist.domain

/**
 * Play only appears on video cards and wins over both halves inside its centred band.
 */
enum class WishlistPhotoDeckTapZone {
    /** Left half — earlier photo in the place stack. */
    Previous,

    /** Right half — next photo in the place stack. */
    Next,

    /** Centred play area over video cards only. */
    Play,
}
