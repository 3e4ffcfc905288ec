/*
 * Gives the two kinds a visitor card's time can have: Reviewed or Uploaded.
 */
package com.sysatra.feature.wishlist.domain

enum class WishlistPoiVisitorTimeKind {
    Reviewed,
    Uploaded,
}
