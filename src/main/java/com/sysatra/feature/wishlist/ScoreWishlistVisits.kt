/*
 * Builds both outputs of a visit check from the same detail, GPS stills and photo signals. The
 * first is the per-place visit lights and the second is an optional local cover URI. They are
 * returned together as a pair.
 */
package com.sysatra.feature.wishlist

import com.sysatra.core.model.WishlistDetailDto
import com.sysatra.feature.wishlist.domain.WishlistGpsStill
import com.sysatra.feature.wishlist.domain.WishlistPhotoSignals
import com.sysatra.feature.wishlist.domain.WishlistVisitLights
import com.sysatra.feature.wishlist.domain.wishlistDetailLocalCoverUri
import com.sysatra.feature.wishlist.domain.wishlistVisitLights

/**
 * Only the lights take manualKeys, and the cover URI is derived without them, so a manual mark
 * never changes the cover.
 */
private fun scoreWishlistVisits(
    detail: WishlistDetailDto,
    stills: List<WishlistGpsStill>,
    signals: WishlistPhotoSignals,
    manualKeys: Set<String>,
): Pair<WishlistVisitLights, String?> = Pair(
    wishlistVisitLights(detail.places, detail.category, stills, signals, manualKeys),
    wishlistDetailLocalCoverUri(detail.places, detail.category, stills, signals),
)
