package com.sysatra.feature.wishlist.domain

/**
 * The pool a cover candidate photo comes from in the cover editor.
 */
enum class WishlistCoverCandidateSource {
    Places,
    Library,
}
