/*
 * Maps a server search item to a candidate. A distance of zero or less becomes null, so it sorts
 * last, and a blank category or POI id also becomes null.
 */
package com.sysatra.feature.socialpublish.service.place

import com.sysatra.core.model.POISearchItem

fun POISearchItem.toNearbyPOICandidate(): NearbyPOICandidate =
    NearbyPOICandidate(
        id = id,
        name = name,
        subtitle = address,
        latitude = latitude,
        longitude = longitude,
        distanceMeters = distanceM?.takeIf { it > 0 }?.toDouble(),
        categoryRaw = type?.takeIf { it.isNotBlank() },
        canonicalPoiId = poiId.takeIf { it.isNotBlank() },
    )
