/*
 * Enumerates the three public visit summary values a wishlist can carry.
 */
package com.sysatra.feature.wishlist.domain

enum class WishlistPublicVisitSummary {
    Visited,
    Possibly,
    Both,
}
