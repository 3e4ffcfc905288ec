/*
 * Packs the photo count, the locating flag, the location-entry flag and the state's pending
 * unconfirmed count into one NearbyChrome value.
 */
package com.sysatra.feature.timeline

private val timelineSearchNearbyChrome:
    (suspend (Int, Boolean, PoiOverviewUiState, Boolean) -> TimelineSearchViewModel.NearbyChrome) =
    { photoCount, locating, state, locationEntry ->
        TimelineSearchViewModel.NearbyChrome(
            photoCount = photoCount,
            locating = locating,
            pendingUnconfirmed = state.pendingUnconfirmedCount,
            isLocationEntry = locationEntry,
        )
    }
