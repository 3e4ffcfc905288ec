/*
 * A closed set of wishlist notices; only Copied carries data, and the others are singletons.
 */
package com.sysatra.feature.wishlist

sealed interface WishlistPublicNotice {
    data object NotInterestedFailed : WishlistPublicNotice
    /**
     * With every field defaulted, Copied() reads as zero of zero copied and not truncated.
     */
    data class Copied(
        val truncated: Boolean = false,
        val copiedCount: Int = 0,
        val sourceCount: Int = 0,
    ) : WishlistPublicNotice

    data object Reported : WishlistPublicNotice
}
