/*
 * Pending choice kinds; only Nearby makes highlightsNearby compare rowId as well as sourceKey.
 */
package com.sysatra.feature.wishlist.domain

enum class WishlistFootprintPendingKind {
    Nearby,
    Search,
    Committed,
}
