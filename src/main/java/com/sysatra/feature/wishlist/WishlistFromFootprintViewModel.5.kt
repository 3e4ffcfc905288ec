package com.sysatra.feature.wishlist

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.feature.wishlist.domain.WishlistFootprintPending
import com.sysatra.feature.wishlist.domain.WishlistFootprintPendingKind
import com.sysatra.feature.wishlist.domain.WishlistFootprintPickerDirection
import com.sysatra.feature.wishlist.domain.WishlistFootprintStationPin
import com.sysatra.feature.wishlist.domain.wishlistFootprintBulkApplies
import com.sysatra.feature.wishlist.domain.wishlistFootprintOrdinals
import com.sysatra.feature.wishlist.domain.wishlistFootprintPickerNeighbor
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class WishlistFromFootprintViewModel(
) : ViewModel() {

    /**
     * Bumped on every open and close, so a token captured by an earlier nearby search no longer
     * matches the current picker.
     */
    private var pickerToken = 0
    private var searchJob: Job? = null
    internal val _uiState = MutableStateFlow(WishlistFromFootprintUiState())

    // ---- UI intents ---------------------------------------------------------------

    fun toggleCollapsed(groupId: String) {
        _uiState.update {
            val next = it.collapsedGroups.toMutableSet()
            // add returns false when the id is already present, so the same call both adds and
            // removes.
            if (!next.add(groupId)) next.remove(groupId)
            it.copy(collapsedGroups = next)
        }
    }

    fun toggleIgnore(clusterId: String) {
        _uiState.update {
            val next = it.ignored.toMutableSet()
            if (!next.add(clusterId)) next.remove(clusterId)
            it.copy(ignored = next).notingDraftStale()
        }
        refreshRoute()
    }

    /** Adopts the stations of one day that [wishlistFootprintBulkApplies] accepts; does nothing while a bulk adoption runs. */
    fun bulkAdopt(groupId: String) {
        val state = _uiState.value
        // Only one bulk adoption at a time.
        if (state.bulkGroupId != null) return
        val group = dayGroups(state).firstOrNull { it.id == groupId } ?: return
        val targets = group.stations.filter {
            wishlistFootprintBulkApplies(it.id, state.confirmed.keys, state.ignored)
        }
        if (targets.isEmpty()) return
        // bulkGroupId is set before launching, so a second call returns early even before the
        // coroutine starts.
        _uiState.update { it.copy(bulkGroupId = groupId, bulkMessage = null, bulkProgress = 0) }
        viewModelScope.launch {
            adoptBulk(targets, groupId)
        }
    }

    // ---- Picker -------------------------------------------------------------------

    fun openPicker(targetId: String) {
        val state = _uiState.value
        if (targetId in state.ignored) return
        val routeClusters = routeClusters(state)
        val cluster = routeClusters.firstOrNull { it.id == targetId }
        // An unlocated day is only considered when no route cluster has this id.
        val unlocated = state.unlocatedDays.firstOrNull { it.id == targetId && cluster == null }
        // Nothing opens when the id matches neither, or the match has no media.
        val media = cluster?.media ?: unlocated?.media ?: return

        val group = dayGroups(state).firstOrNull { g -> g.stations.any { it.id == targetId } }
        // A target outside every day group gets no previous or next neighbour.
        val stations = group?.stations ?: emptyList()
        val ordinals = wishlistFootprintOrdinals(routeClusters)
        val neighbors = buildList {
            // Neighbour pins are only built for a target with coordinates.
            if (cluster != null) {
                add(WishlistFootprintStationPin(
                    cluster.id, cluster.latitude, cluster.longitude, ordinals[cluster.id] ?: 0,
                ))
                wishlistFootprintPickerNeighbor(
                    targetId, stations, state.ignored, WishlistFootprintPickerDirection.Previous,
                )?.let { add(stationPin(it, state.confirmed, ordinals)) }
                wishlistFootprintPickerNeighbor(
                    targetId, stations, state.ignored, WishlistFootprintPickerDirection.Next,
                )?.let { add(stationPin(it, state.confirmed, ordinals)) }
            }
        }

        val token = ++pickerToken
        // Stops the previous picker's search before this one replaces it.
        searchJob?.cancel()
        _uiState.update {
            it.copy(picker = WishlistFootprintPickerState(
                targetId = targetId,
                cityName = cluster?.cityName ?: "",
                media = media,
                neighborPins = neighbors,
                nearbyCenterLatitude = cluster?.latitude,
                nearbyCenterLongitude = cluster?.longitude,
                pending = state.confirmed[targetId]?.let {
                    // An already confirmed target opens with its choice as a committed pending
                    // value.
                    WishlistFootprintPending(WishlistFootprintPendingKind.Committed, null, it)
                },
                hasCoordinate = cluster != null,
                canGoPrevious = wishlistFootprintPickerNeighbor(
                    targetId, stations, state.ignored, WishlistFootprintPickerDirection.Previous,
                ) != null,
                canGoNext = wishlistFootprintPickerNeighbor(
                    targetId, stations, state.ignored, WishlistFootprintPickerDirection.Next,
                ) != null,
            ))
        }
        val centerLatitude = cluster?.latitude
        val centerLongitude = cluster?.longitude
        // Unlocated days have no centre, so no nearby search runs for them.
        if (centerLatitude != null && centerLongitude != null) {
            loadNearby(token, centerLatitude, centerLongitude)
        }
    }

    fun closePicker() {
        searchJob?.cancel()
        // Invalidates the token of any search still running for the closed picker.
        pickerToken += 1
        _uiState.update { it.copy(picker = null) }
    }

    fun setPickerMap(showMap: Boolean) {
        // Does nothing while no picker is open.
        _uiState.update { st -> st.picker?.let { st.copy(picker = it.copy(showMap = showMap)) } ?: st }
    }

}
