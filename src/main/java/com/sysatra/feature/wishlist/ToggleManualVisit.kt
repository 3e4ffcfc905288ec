/*
 * Flips a place's manual visit mark, keyed by its poiId.
 */
package com.sysatra.feature.wishlist

import com.sysatra.core.model.WishlistPlaceDto
import com.sysatra.feature.wishlist.domain.WishlistPlaceVisit
import com.sysatra.feature.wishlist.domain.WishlistVisitSignal

internal suspend fun WishlistDetailViewModel.toggleManualVisit(
    light: WishlistPlaceVisit,
    place: WishlistPlaceDto,
) {
    // Only a place whose light is already Manual gets unmarked, and every other signal leads to a
    // mark.
    if (light.signal == WishlistVisitSignal.Manual) {
        manualVisits.unmark(place.poiId)
    } else {
        manualVisits.mark(place.poiId)
    }
}
