/*
 * Turns flat unrecognized-place asset rows into LibraryUnnamedPlace groups. Rows sharing a gridKey
 * become one place, each row becomes a TimelinePhoto, and places are returned newest first.
 */
package com.sysatra.feature.profile

import com.sysatra.core.database.UnrecognizedPlaceAssetProjection
import com.sysatra.feature.timeline.TimelinePhoto

object LibraryUnnamedPlacesGrouping {
    /**
     * Photos in a place are sorted by date descending, ties broken by mediaId. Places are sorted
     * by date descending, ties broken by id, and a null date counts as Long.MIN_VALUE so it sorts
     * last. For example, rows (g1,100), (g1,300), (g2,0) give g1 with photos [300,100] and date
     * 300, then g2 with a null date.
     */
    fun group(assets: List<UnrecognizedPlaceAssetProjection>): List<LibraryUnnamedPlace> =
        assets
            .groupBy { it.gridKey }
            .map { (id, assets) ->
                val sorted =
                    assets.sortedWith(
                        compareByDescending(UnrecognizedPlaceAssetProjection::dateTakenMillis)
                            .thenBy { it.mediaId },
                    )
                // The place date comes from its newest photo, and a value of zero or less becomes
                // null; displayName is always null.
                LibraryUnnamedPlace(
                    id = id,
                    photos =
                        sorted.map { asset ->
                            TimelinePhoto(
                                id = asset.mediaId,
                                uri = asset.uri,
                                dateTakenMillis = asset.dateTakenMillis,
                                displayName = null,
                                width = asset.width,
                                height = asset.height,
                                latitude = asset.latitude,
                                longitude = asset.longitude,
                            )
                        },
                    dateTakenMillis = sorted.firstOrNull()?.dateTakenMillis?.takeIf { it > 0L },
                )
            }.sortedWith(compareByDescending<LibraryUnnamedPlace> { it.dateTakenMillis ?: Long.MIN_VALUE }.thenBy(LibraryUnnamedPlace::id))
}
