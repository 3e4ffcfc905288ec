package com.sysatra.feature.wishlist

import com.sysatra.core.database.LocalAssetGridProjection
import com.sysatra.core.database.WishlistPhotoLinkEntity
import com.sysatra.feature.timeline.TimelinePhoto
import com.sysatra.feature.wishlist.domain.WishlistGpsStill

/**
 * Viewer photo for a wishlist still; null when the still id is not a numeric media id.
 */
fun wishlistStillViewerPhoto(still: WishlistGpsStill): TimelinePhoto? {
    // A still id of "42" maps to media id 42L.
    val mediaId = still.id.toLongOrNull() ?: return null
    return TimelinePhoto(
        id = mediaId,
        uri = still.uri,
        dateTakenMillis = still.takenAtMillis,
        isVideo = still.isVideo,
        durationMs = still.durationMs,
        latitude = still.latitude,
        longitude = still.longitude,
    )
}

/**
 * Capture times of bound local assets per wishlist poi key.
 * Only links resolving to a visible asset with a known capture date are kept; a zero
 * or missing capture time becomes null.
 */
fun wishlistHotelBoundCaptureTimes(
    links: List<WishlistPhotoLinkEntity>,
    assets: List<LocalAssetGridProjection>,
    captureDatesByID: Map<Long, Long?>,
): Map<String, List<Long?>> {
    // containsKey keeps an asset whose mapped date is null, and hidden or blank-uri assets are
    // dropped.
    val byID = assets
        .filter { it.userHiddenAtMillis == null && it.uri.isNotBlank() && captureDatesByID.containsKey(it.mediaId) }
        .associateBy { it.mediaId }
    // Links to dropped assets vanish, so a poi key with no surviving links gets no entry. Dates
    // [0, 5000] become [null, 5000].
    return links
        .filter { byID.containsKey(it.mediaId) }
        .groupBy { it.poiKey }
        .mapValues { (_, group) ->
            group.map { link -> captureDatesByID[link.mediaId]?.takeIf { it != 0L } }
        }
}
