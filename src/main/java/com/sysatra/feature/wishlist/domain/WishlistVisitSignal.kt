package com.sysatra.feature.wishlist.domain

/** What a place's row says about a visit, in order of precedence. */
enum class WishlistVisitSignal {
    /**
     * wishlistVisitSignal ranks Manual above PossiblyVisited, regardless of declaration order.
     */
    PhotoEvidence, // linked stills (or, for a city, stills in that city) prove the visit
    PossiblyVisited, // no proof, but nearby stills match the place
    Manual, // the user confirmed the visit by hand
    None, // nothing to say
}
