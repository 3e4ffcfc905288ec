package com.sysatra.feature.wishlist.domain

import com.sysatra.core.model.POISearchHint
import com.sysatra.core.model.POISearchItem
import kotlin.math.roundToInt

/** A POI search response as the add-place sheet shows it: candidates, then the server's hints. */
fun wishlistPlaceSearchOutcome(
    items: List<POISearchItem>,
    hints: List<POISearchHint> = emptyList(),
): WishlistPlaceSearchOutcome =
    WishlistPlaceSearchOutcome(
        candidates = items.map { it.toAddCandidate(null) },
        hints = hints.filter { it.query.isNotBlank() }.map { hint ->
            WishlistPlaceSearchHint(
                kind = hint.kind,
                query = hint.query,
                title = hint.title.ifBlank { hint.query },
                subtitle = hint.subtitle.ifBlank { null },
            )
        },
    )

/**
 * Nearby candidates around ([latitude], [longitude]), nearest first. The server's distance is
 * used when it sent one; otherwise it is measured from the coordinates.
 */
fun wishlistNearbyPlaces(
    serverCandidates: List<POISearchItem>,
    latitude: Double,
    longitude: Double,
): List<WishlistAddNearbyPlace> =
    serverCandidates
        .map { item ->
            val meters = item.distanceM
                ?: distanceMeters(latitude, longitude, item.latitude, item.longitude).roundToInt()
            WishlistAddNearbyPlace(
                id = item.id,
                name = item.name,
                address = item.address,
                distanceMeters = meters,
                identified = item.toAddCandidate(meters),
            )
        }
        .sortedBy { it.distanceMeters }

private fun POISearchItem.toAddCandidate(meters: Int?): WishlistAddPlaceCandidate =
    WishlistAddPlaceCandidate(
        sourceKey = id,
        name = name,
        address = address,
        latitude = latitude,
        longitude = longitude,
        distanceMeters = meters ?: distanceM,
        type = type,
        country = null,
        province = null,
        city = null,
    )
