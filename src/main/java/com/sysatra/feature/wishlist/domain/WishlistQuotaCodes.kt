/*
 * Error code strings, one per quota kind, that tell which wishlist quota was exceeded.
 */
package com.sysatra.feature.wishlist.domain

object WishlistQuotaCodes {
    const val PRIVATE = "WISHLIST_QUOTA_EXCEEDED"
    const val PUBLIC = "WISHLIST_PUBLIC_QUOTA_EXCEEDED"
    const val FOLLOW = "WISHLIST_FOLLOW_QUOTA_EXCEEDED"
    const val PLACE = "WISHLIST_PLACE_QUOTA_EXCEEDED"
}
