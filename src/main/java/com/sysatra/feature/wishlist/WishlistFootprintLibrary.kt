/*
 * Bundles the wishlist footprint inputs into one immutable value: city sources, unlocated assets,
 * GPS stills, hidden refs, per-city overrides and URIs.
 */
package com.sysatra.feature.wishlist

import com.sysatra.feature.wishlist.domain.WishlistFootprintCitySource
import com.sysatra.feature.wishlist.domain.WishlistFootprintUnlocatedAsset
import com.sysatra.feature.wishlist.domain.WishlistGpsStill

data class WishlistFootprintLibrary(
    val cities: List<WishlistFootprintCitySource>,
    val unlocated: List<WishlistFootprintUnlocatedAsset>,
    val stills: List<WishlistGpsStill>,
    val hiddenRefs: Set<String>,
    val overridesByCity: Map<String, List<String>>,
    val pendingGeocodingCount: Int,
    val uris: Map<String, String>,
) {
    /**
     * True only while geocoding is pending and stills exist, so a pending count of 3 with no
     * stills gives false.
     */
    val awaitingCities: Boolean get() = pendingGeocodingCount > 0 && stills.isNotEmpty()
}
