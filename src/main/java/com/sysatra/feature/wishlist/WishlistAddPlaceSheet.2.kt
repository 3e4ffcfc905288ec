package com.sysatra.feature.wishlist

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.sysatra.feature.wishlist.domain.WishlistAddAnchor
import com.sysatra.feature.wishlist.domain.WishlistAddKind
import com.sysatra.feature.wishlist.domain.WishlistAddNearbyPlace
import com.sysatra.feature.wishlist.domain.WishlistAddPlaceCandidate
import com.sysatra.feature.wishlist.domain.WishlistBoundPlace
import com.sysatra.feature.wishlist.domain.WishlistGeoPoint
import com.sysatra.feature.wishlist.domain.WishlistPlaceError
import com.sysatra.feature.wishlist.domain.WishlistPlaceSearchHint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun kindOf(state: MutableState<WishlistAddKind>): WishlistAddKind = state.value

private fun textOf(state: MutableState<String>): String = state.value

private fun anchorOf(state: MutableState<WishlistAddAnchor>): WishlistAddAnchor = state.value

private fun showCoordinates(state: MutableState<Boolean>): Boolean = state.value

internal fun setShowCoordinates(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun geoPointOf(state: MutableState<WishlistGeoPoint>): WishlistGeoPoint = state.value

private fun showAddress(state: MutableState<Boolean>): Boolean = state.value

private fun setShowAddress(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun boundPlacesOf(state: MutableState<List<WishlistBoundPlace>>): List<WishlistBoundPlace> = state.value

private fun showBounds(state: MutableState<Boolean>): Boolean = state.value

private fun setShowBounds(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun nearbyPlacesOf(state: MutableState<List<WishlistAddNearbyPlace>>): List<WishlistAddNearbyPlace> = state.value

private fun isNearbyLoading(state: MutableState<Boolean>): Boolean = state.value

private fun setNearbyLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isNearbyUnavailable(state: MutableState<Boolean>): Boolean = state.value

private fun setNearbyUnavailable(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun nearbyTicketOf(state: MutableIntState): Int = state.intValue

private fun candidatesOf(state: MutableState<List<WishlistAddPlaceCandidate>>): List<WishlistAddPlaceCandidate> = state.value

private fun hintsOf(state: MutableState<List<WishlistPlaceSearchHint>>): List<WishlistPlaceSearchHint> = state.value

private fun showHints(state: MutableState<Boolean>): Boolean = state.value

private fun setShowHints(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun showResults(state: MutableState<Boolean>): Boolean = state.value

private fun setShowResults(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun resultTicketOf(state: MutableIntState): Int = state.intValue

internal fun isSearching(state: MutableState<Boolean>): Boolean = state.value

private fun setSearching(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isPicking(state: MutableState<Boolean>): Boolean = state.value

private fun setPicking(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun queryOf(state: MutableState<String>): String = state.value

private fun labelOf(state: MutableState<String>): String = state.value

private fun errorOf(state: MutableState<WishlistPlaceError>): WishlistPlaceError? = state.value

private fun isSubmitting(state: MutableState<Boolean>): Boolean = state.value

private fun setSubmitting(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Fetches places near point into the sheet's state; each call takes a new ticket number so
 * overlapping requests can tell which one is current.
 */
private fun loadNearby(
    scope: CoroutineScope,
    nearby: MutableState<List<WishlistAddNearbyPlace>>,
    nearbyTicket: MutableIntState,
    nearbyLoading: MutableState<Boolean>,
    nearbyUnavailable: MutableState<Boolean>,
    model: WishlistDetailViewModel,
    point: WishlistGeoPoint,
    force: Boolean,
) {
    // Without force a non-empty list is reused, but an empty list never counts as loaded, so an
    // area with no nearby places is fetched again on every call.
    if (!force && nearbyPlacesOf(nearby).isNotEmpty()) return
    // The ticket is bumped before launching, so any request still in flight goes stale at once: if
    // request 3 is running and this call takes 4, the result of 3 is dropped.
    val ticket = nearbyTicketOf(nearbyTicket) + 1
    setNearbyTicket(nearbyTicket, ticket)
    setNearbyLoading(nearbyLoading, true)
    // Clears an earlier failure so the sheet shows loading rather than unavailable while the new
    // request runs.
    setNearbyUnavailable(nearbyUnavailable, false)
    // Only the most recent request may update the sheet's state.
    scope.launch {
        runCatching { model.nearbyAddPlaces(point.latitude, point.longitude) }
            .onSuccess { places ->
                if (ticket == nearbyTicketOf(nearbyTicket)) {
                    setNearbyPlaces(nearby, places)
                    setNearbyUnavailable(nearbyUnavailable, false)
                }
            }
            .onFailure {
                // On failure the previously loaded list stays as it was; only the unavailable flag
                // changes.
                if (ticket == nearbyTicketOf(nearbyTicket)) setNearbyUnavailable(nearbyUnavailable, true)
            }
        // Runs after success and failure alike; a stale request leaves the flag alone, so loading
        // stays true until the latest request finishes.
        if (ticket == nearbyTicketOf(nearbyTicket)) setNearbyLoading(nearbyLoading, false)
    }
}
