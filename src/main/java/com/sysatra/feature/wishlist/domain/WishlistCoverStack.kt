package com.sysatra.feature.wishlist.domain

/**
 * The swipe feel of the stacked hero cover.
 */
object WishlistCoverStack {
    /** Cards visible behind the top one. */
    const val BEHIND_LIMIT = 2
    /** Depth step per card, px. */
    const val EDGE_STEP = 4f
    /** Rotation step per card, degrees. */
    const val ROTATION_STEP_DEGREES = 2.5f
    /** Exit arc on commit, degrees. */
    const val EXIT_ROTATION_DEGREES = 8f
    /** Drag distance that commits a page change, px. */
    const val COMMIT_DISTANCE = EDGE_STEP * 12f
    /** Release this fast past the tap threshold flings the page. */
    const val COMMIT_VELOCITY = 60f * 15f
    /** Settle-spring duration, ms. */
    const val SETTLE_MILLIS = 220
}
