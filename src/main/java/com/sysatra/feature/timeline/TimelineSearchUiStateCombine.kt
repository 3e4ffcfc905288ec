/*
 * Applies the clip augment overlay to the search state, then copies the nearby chrome values onto
 * the result.
 */
package com.sysatra.feature.timeline

private val timelineSearchUiStateCombine:
    (suspend (TimelineSearchUiState, ClipAugmentOverlay, Boolean, Map<Long, String>, TimelineSearchViewModel.NearbyChrome) -> TimelineSearchUiState) =
    { state, overlay, hasQuery, overlayMap, chrome ->
        applyClipAugmentOverlay(state, overlay, overlayMap).copy(
            nearbyPhotoCount = chrome.photoCount,
            isNearbyLocating = chrome.locating,
            pendingUnconfirmedPlaceCount = chrome.pendingUnconfirmed,
            isLocationEntry = chrome.isLocationEntry || state.nearbyActive,
        )
    }
