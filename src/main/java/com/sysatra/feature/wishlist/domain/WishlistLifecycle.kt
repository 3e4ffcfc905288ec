package com.sysatra.feature.wishlist.domain

import com.sysatra.core.model.WishlistPlaceDto

/**
 * What delete must do first: an unpublished wishlist needs no cleanup, a published one
 * with followers detaches them, and a published one nobody follows just unpublishes.
 */
fun wishlistDeleteFlow(isPublic: Boolean, followerCount: Int): WishlistDeleteFlow = when {
    // Private is checked first, so an unpublished wishlist never detaches, whatever followerCount
    // says.
    !isPublic -> WishlistDeleteFlow.Private
    // Zero and negative counts both fall through to the unpublish path.
    followerCount > 0 -> WishlistDeleteFlow.DetachAndDelete
    else -> WishlistDeleteFlow.UnpublishAndDelete
}

/**
 * Whether delete issues a detach at all. This is not the same as asking whether the
 * wishlist is published: a published wishlist with no followers unpublishes instead.
 */
fun wishlistDeleteDetachesFollowers(flow: WishlistDeleteFlow): Boolean = when (flow) {
    // Only this flow answers true, so a published wishlist with zero followers issues no detach.
    WishlistDeleteFlow.DetachAndDelete -> true
    WishlistDeleteFlow.Private, WishlistDeleteFlow.UnpublishAndDelete -> false
}

/**
 * How many places carry a non-blank blurb.
 */
fun wishlistPublishedBlurbCount(places: List<WishlistPlaceDto>): Int {
    if (places.isEmpty()) return 0
    var count = 0
    for (place in places) {
        // Whitespace-only blurbs don't count. For example, blurbs "Nice", "  " and "" give 1.
        if (place.blurb.trim().isNotEmpty()) count += 1
    }
    return count
}

/**
 * Maps a server error code to a typed notice that deserves its own affordance rather
 * than the generic "failed"; null for any other (or missing) code.
 */
fun wishlistServerNotice(errorCode: String?): WishlistServerNotice? = when (errorCode) {
    "unpublish_required" -> WishlistServerNotice.UnpublishRequired
    "at_least_3_places_required" -> WishlistServerNotice.TooFewPlaces
    "clone_unmodified" -> WishlistServerNotice.CloneUnmodified
    else -> null
}
