/*
 * Three filter choices; All is declared first, so its ordinal is zero.
 */
package com.sysatra.feature.wishlist.domain

enum class WishlistStatusFilter {
    All,
    Visited,
    Possibly,
}
