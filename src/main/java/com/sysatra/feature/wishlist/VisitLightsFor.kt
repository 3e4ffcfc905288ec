package com.sysatra.feature.wishlist

import com.sysatra.core.model.WishlistDetailDto
import com.sysatra.feature.wishlist.domain.WishlistGpsStill
import com.sysatra.feature.wishlist.domain.WishlistPhotoSignals
import com.sysatra.feature.wishlist.domain.WishlistVisitLights
import com.sysatra.feature.wishlist.domain.wishlistVisitLights

/** Computes the visit lights from the detail's places and category. */
internal fun visitLightsFor(
    detail: WishlistDetailDto,
    stills: List<WishlistGpsStill>,
    signals: WishlistPhotoSignals,
    manualKeys: Set<String>,
): WishlistVisitLights = wishlistVisitLights(
    detail.places,
    detail.category,
    stills,
    signals,
    manualKeys,
)
