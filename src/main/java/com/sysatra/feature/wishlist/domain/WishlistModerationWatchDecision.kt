/*
 * Tells the watch whether to cancel its job and launch another.
 */
package com.sysatra.feature.wishlist.domain

data class WishlistModerationWatchDecision(
    val cancelCurrent: Boolean,
    val start: Boolean,
)
