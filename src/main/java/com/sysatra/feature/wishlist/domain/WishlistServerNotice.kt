/*
 * Lists the notices the server can report for a wishlist.
 */
package com.sysatra.feature.wishlist.domain

enum class WishlistServerNotice {
    TooFewPlaces,
    CloneUnmodified,
    UnpublishRequired,
}
