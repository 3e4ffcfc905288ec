/*
 * Holds a pending place choice and tests whether a nearby or search entry should be highlighted
 * for it.
 */
package com.sysatra.feature.wishlist.domain

data class WishlistFootprintPending(
    val kind: WishlistFootprintPendingKind,
    val rowId: String?,
    val place: WishlistFootprintPlace,
) {
    fun highlightsNearby(rowId: String, sourceKey: String): Boolean {
        if (kind == WishlistFootprintPendingKind.Nearby && this.rowId == rowId) {
            return true
        }
        // A blank sourceKey never matches here, even against another blank key.
        return place.sourceKey.isNotBlank() && place.sourceKey == sourceKey
    }

    fun highlightsSearch(sourceKey: String): Boolean {
        return place.sourceKey.isNotBlank() && place.sourceKey == sourceKey
    }
}
