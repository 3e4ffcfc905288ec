package com.sysatra.feature.wishlist

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.sysatra.feature.wishlist.domain.WishlistAddAnchor
import com.sysatra.feature.wishlist.domain.WishlistAddNearbyPlace
import com.sysatra.feature.wishlist.domain.WishlistAddPlaceCandidate
import com.sysatra.feature.wishlist.domain.WishlistGeoPoint
import com.sysatra.feature.wishlist.domain.WishlistPlaceSearchHint
import com.sysatra.feature.wishlist.domain.wishlistAnchorAfterDeviceFailure
import com.sysatra.feature.wishlist.domain.wishlistInitialAddAnchor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Starts a search for the trimmed query and applies its results only while its ticket is still
 * current. A blank query or the VisitedPlaces anchor does nothing.
 */
@Suppress("LongParameterList")
private fun runSearch(
    scope: CoroutineScope,
    query: MutableState<String>,
    anchor: MutableState<WishlistAddAnchor>,
    searchTicket: MutableIntState,
    searching: MutableState<Boolean>,
    suggestionsPending: MutableState<Boolean>,
    candidates: MutableState<List<WishlistAddPlaceCandidate>>,
    hints: MutableState<List<WishlistPlaceSearchHint>>,
    model: WishlistDetailViewModel,
    device: MutableState<WishlistGeoPoint?>,
    unknownMessage: String,
    errorMessage: MutableState<String>,
) {
    val keyword = readQuery(query).trim()
    if (keyword.isEmpty()) {
        return
    }
    if (readAnchor(anchor) == WishlistAddAnchor.VisitedPlaces) {
        return
    }
    // Bumping the ticket before launching means any later search, or a switch to VisitedPlaces,
    // makes this run's results stale so they are dropped.
    val ticket = readSearchTicket(searchTicket) + 1
    setSearchTicket(searchTicket, ticket)
    setSearching(searching, true)
    setSuggestionsPending(suggestionsPending, true)
    setCandidates(candidates, emptyList())
    setHints(hints, emptyList())
    // Captures the anchor at call time. The coroutine compares it with the live state later.
    val selection = readAnchor(anchor)
    scope.launch {
        var resolved = selection
        var point = readDevicePoint(device)
        if (resolved == WishlistAddAnchor.DeviceLocation && point == null) {
            val coordinate = model.deviceCoordinate()
            if (coordinate == null) {
                resolved = wishlistAnchorAfterDeviceFailure()
                // Only fall back if the user has not picked another anchor while the coordinate
                // was being resolved.
                if (readAnchor(anchor) == WishlistAddAnchor.DeviceLocation) {
                    setAnchor(anchor, resolved)
                }
            } else {
                point = coordinate
                setDevicePoint(device, coordinate)
            }
        }
        // deviceCoordinate may suspend, so a newer search or an anchor change may have happened
        // meanwhile. Only the latest ticket may write state.
        if (ticket != readSearchTicket(searchTicket)) {
            return@launch
        }
        if (readAnchor(anchor) == WishlistAddAnchor.VisitedPlaces) {
            setSearching(searching, false)
            return@launch
        }
        // Coordinates are sent only for DeviceLocation with a resolved point. Otherwise both are
        // null.
        val lat =
            if (resolved == WishlistAddAnchor.DeviceLocation && point != null) {
                point.latitude
            } else {
                null
            }
        val lng =
            if (resolved == WishlistAddAnchor.DeviceLocation && point != null) {
                point.longitude
            } else {
                null
            }
        runCatching {
            model.searchAddPlaces(
                query = keyword,
                deviceLatitude = lat,
                deviceLongitude = lng,
            )
        }.onSuccess { outcome ->
            if (ticket != readSearchTicket(searchTicket) ||
                readAnchor(anchor) == WishlistAddAnchor.VisitedPlaces
            ) {
                return@onSuccess
            }
            setCandidates(candidates, outcome.candidates)
            setHints(hints, outcome.hints)
        }.onFailure { e ->
            if (ticket != readSearchTicket(searchTicket)) {
                return@onFailure
            }
            // Blank or missing exception messages fall back to unknownMessage.
            setErrorMessage(errorMessage, e.message?.takeIf { it.isNotBlank() } ?: unknownMessage)
        }
        // A newer search owns the searching flag, so a stale run leaves it alone.
        if (ticket == readSearchTicket(searchTicket)) {
            setSearching(searching, false)
        }
    }
}

/** Switches the anchor, then clears or reruns the search and loads or clears the nearby places. */
@Suppress("LongParameterList")
private fun selectAnchor(
    anchorState: MutableState<WishlistAddAnchor>,
    searchTicket: MutableIntState,
    searching: MutableState<Boolean>,
    suggestionsPending: MutableState<Boolean>,
    candidates: MutableState<List<WishlistAddPlaceCandidate>>,
    hints: MutableState<List<WishlistPlaceSearchHint>>,
    query: MutableState<String>,
    scope: CoroutineScope,
    model: WishlistDetailViewModel,
    device: MutableState<WishlistGeoPoint?>,
    unknownMessage: String,
    errorMessage: MutableState<String>,
    nearby: MutableState<List<WishlistAddNearbyPlace>>,
    nearbyTicket: MutableIntState,
    nearbyLoading: MutableState<Boolean>,
    nearbyUnavailable: MutableState<Boolean>,
    anchor: WishlistAddAnchor,
    fromUser: Boolean,
) {
    setAnchor(anchorState, anchor)
    if (anchor == WishlistAddAnchor.VisitedPlaces) {
        // Invalidates in-flight searches so their results cannot repopulate the cleared lists.
        setSearchTicket(searchTicket, readSearchTicket(searchTicket) + 1)
        setSearching(searching, false)
        setSuggestionsPending(suggestionsPending, false)
        setCandidates(candidates, emptyList())
        setHints(hints, emptyList())
    } else if (readQuery(query).isNotBlank()) {
        runSearch(
            scope = scope,
            query = query,
            anchor = anchorState,
            searchTicket = searchTicket,
            searching = searching,
            suggestionsPending = suggestionsPending,
            candidates = candidates,
            hints = hints,
            model = model,
            device = device,
            unknownMessage = unknownMessage,
            errorMessage = errorMessage,
        )
    }
    // Nearby places load only for DeviceLocation with a known point and a blank query. Other
    // anchors bump the nearby ticket so pending loads are discarded. DeviceLocation without a
    // point, or with a query, leaves the nearby state as it is.
    val point = readDevicePoint(device)
    if (anchor == WishlistAddAnchor.DeviceLocation && point != null && readQuery(query).isBlank()) {
        loadNearby(scope, nearby, nearbyTicket, nearbyLoading, nearbyUnavailable, model, point, fromUser)
    } else if (anchor != WishlistAddAnchor.DeviceLocation) {
        setNearbyTicket(nearbyTicket, readNearbyTicket(nearbyTicket) + 1)
        setNearby(nearby, emptyList())
        setNearbyLoading(nearbyLoading, false)
        setNearbyUnavailable(nearbyUnavailable, false)
    }
}

private fun applyCoordinate(
    scope: CoroutineScope,
    model: WishlistDetailViewModel,
    locationUnavailable: String,
    resolving: MutableState<Boolean>,
    device: MutableState<WishlistGeoPoint?>,
    hasUserChosen: MutableState<Boolean>,
    anchor: MutableState<WishlistAddAnchor>,
    errorMessage: MutableState<String>,
    query: MutableState<String>,
    nearby: MutableState<List<WishlistAddNearbyPlace>>,
    nearbyTicket: MutableIntState,
    nearbyLoading: MutableState<Boolean>,
    nearbyUnavailable: MutableState<Boolean>,
    granted: Boolean,
    fromUser: Boolean,
) {
    scope.launch {
        // Without permission, the coordinate lookup is skipped and no resolving indicator is
        // shown.
        setResolving(resolving, granted)
        val point = if (granted) model.deviceCoordinate() else null
        setResolving(resolving, false)
        if (point != null) {
            setDevicePoint(device, point)
        }
        // Until the user has chosen, the anchor follows whether a coordinate was found. After
        // that, only a user-initiated request moves it.
        if (!readHasUserChosen(hasUserChosen)) {
            setAnchor(anchor, wishlistInitialAddAnchor(point != null))
        } else if (fromUser) {
            setAnchor(
                anchor,
                if (point != null) {
                    WishlistAddAnchor.DeviceLocation
                } else {
                    wishlistAnchorAfterDeviceFailure()
                },
            )
        }
        // Only user-initiated requests report a missing location.
        if (fromUser && point == null) {
            setErrorMessage(errorMessage, locationUnavailable)
        }
        if (readAnchor(anchor) == WishlistAddAnchor.DeviceLocation && point != null && readQuery(query).isBlank()) {
            loadNearby(scope, nearby, nearbyTicket, nearbyLoading, nearbyUnavailable, model, point, fromUser)
        }
    }
}
