package com.sysatra.feature.wishlist

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.feature.wishlist.domain.WishlistFootprintCluster
import com.sysatra.feature.wishlist.domain.WishlistFootprintDayGroup
import com.sysatra.feature.wishlist.domain.WishlistFootprintManualSelection
import com.sysatra.feature.wishlist.domain.WishlistFootprintNearbyRow
import com.sysatra.feature.wishlist.domain.WishlistFootprintPlace
import com.sysatra.feature.wishlist.domain.WishlistFootprintStationPin
import com.sysatra.feature.wishlist.domain.wishlistFootprintDayGroups
import com.sysatra.feature.wishlist.domain.wishlistFootprintRouteClusters
import com.sysatra.feature.wishlist.domain.wishlistNearbyPlaces
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class WishlistFromFootprintViewModel(
    private val repository: SysaTraRepository
) : ViewModel() {

    // Bumped whenever the picker changes, so stale nearby results are dropped.
    private var pickerToken = 0

    private val _uiState = MutableStateFlow(WishlistFromFootprintUiState())

    /**
     * Read once when the ViewModel is created, so later time zone changes are not seen.
     */
    private val zone: ZoneId = ZoneId.systemDefault()

    private fun loadNearby(token: Int, latitude: Double, longitude: Double) {
        viewModelScope.launch {
            val nearby = try {
                wishlistNearbyPlaces(
                    serverCandidates = repository
                        .searchPOIs(latitude, longitude, keyword = null, radius = 3_000)
                        .items,
                    latitude = latitude,
                    longitude = longitude
                ).map { place ->
                    WishlistFootprintNearbyRow(
                        id = place.id,
                        name = place.name,
                        address = place.address,
                        distanceMeters = place.distanceMeters,
                        latitude = place.identified.latitude,
                        longitude = place.identified.longitude
                    )
                }
            } catch (exception: CancellationException) {
                // Rethrown so cancelling viewModelScope stops the coroutine instead of showing an
                // empty list.
                throw exception
            } catch (_: Exception) {
                // Any other failure shows no nearby rows but still clears loadingNearby below.
                emptyList()
            }
            // Checked after the request finishes, so a picker that changed while the search ran
            // does not get results for an older location.
            if (token != pickerToken) return@launch
            _uiState.update { state ->
                val picker = state.picker
                // If the picker was closed meanwhile, the state is left unchanged.
                if (picker != null) {
                    state.copy(picker = picker.copy(nearby = nearby, loadingNearby = false))
                } else {
                    state
                }
            }
        }
    }

    private fun routeClusters(
        state: WishlistFromFootprintUiState
    ): List<WishlistFootprintCluster> = wishlistFootprintRouteClusters(
        scanned = state.scannedClusters,
        injected = state.injectedClusters,
        unlocatedDays = state.unlocatedDays,
        confirmed = state.confirmed
    )

    /**
     * Route clusters are rebuilt from the given state on every call.
     */
    private fun dayGroups(
        state: WishlistFromFootprintUiState
    ): List<WishlistFootprintDayGroup> = wishlistFootprintDayGroups(
        routeClusters = routeClusters(state),
        unlocatedDays = state.unlocatedDays,
        confirmed = state.confirmed,
        zone = zone
    )

    /**
     * Reads the current state, giving one selection per confirmed entry.
     */
    private fun manualSelections(): List<WishlistFootprintManualSelection> =
        _uiState.value.confirmed.map { (id, place) ->
            WishlistFootprintManualSelection(id, place.latitude, place.longitude)
        }

    private fun stationPin(
        cluster: WishlistFootprintCluster,
        confirmed: Map<String, WishlistFootprintPlace>,
        ordinals: Map<String, Int>
    ): WishlistFootprintStationPin {
        // A confirmed place overrides the cluster's own coordinates, and a cluster without an
        // ordinal gets 0.
        val place = confirmed[cluster.id]
        return WishlistFootprintStationPin(
            clusterId = cluster.id,
            latitude = place?.latitude ?: cluster.latitude,
            longitude = place?.longitude ?: cluster.longitude,
            ordinal = ordinals[cluster.id] ?: 0
        )
    }
}
