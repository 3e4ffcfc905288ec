package com.sysatra.feature.wishlist

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.feature.wishlist.domain.WishlistFootprintNearbyRow
import com.sysatra.feature.wishlist.domain.WishlistFootprintPending
import com.sysatra.feature.wishlist.domain.WishlistFootprintPendingKind
import com.sysatra.feature.wishlist.domain.WishlistFootprintPlace
import com.sysatra.feature.wishlist.domain.wishlistFootprintPlace
import com.sysatra.feature.wishlist.domain.wishlistPlaceSearchOutcome
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class WishlistFromFootprintViewModel(
    private val repository: SysaTraRepository,
) : ViewModel() {

    private val _uiState = MutableStateFlow(WishlistFromFootprintUiState())

    // Results of a picker request are dropped once this no longer matches the token captured at launch.
    private var pickerToken = 0
    private var searchJob: Job? = null

    fun setPickerQuery(value: String) {
        val picker = _uiState.value.picker ?: return
        searchJob?.cancel()
        if (value.isBlank()) {
            // A blank query clears results without a request and stops the searching indicator.
            _uiState.update { it.copy(picker = it.picker?.copy(query = value, results = emptyList(), searching = false)) }
            return
        }
        _uiState.update { it.copy(picker = it.picker?.copy(query = value, searching = true)) }
        val token = pickerToken
        val lat = picker.anchorLatitude
        val lng = picker.anchorLongitude
        val boundedQuery = value.trim()

        searchJob = viewModelScope.launch {
            val places = try {
                // Debounce typing before querying.
                delay(300)
                val payload = repository.searchPOIs(lat, lng, boundedQuery, null)
                val outcome = wishlistPlaceSearchOutcome(items = payload.items, preparedPlacePhotoUrls = emptyList())
                outcome.candidates.map { it.wishlistFootprintPlace() }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                emptyList<WishlistFootprintPlace>()
            }
            if (token != pickerToken) return@launch
            _uiState.update { state ->
                val current = state.picker ?: return@update state
                // The typed text may have changed while the request ran. Results are applied only
                // if the trimmed query still matches the one searched.
                if (current.query.trim() != boundedQuery) state
                else state.copy(picker = current.copy(results = places, searching = false))
            }
        }
    }

    fun selectNearby(row: WishlistFootprintNearbyRow) {
        val token = pickerToken
        _uiState.update {
            it.copy(picker = it.picker?.copy(
                pending = WishlistFootprintPending(
                    WishlistFootprintPendingKind.Nearby,
                    row.id,
                    WishlistFootprintPlace("", row.name, row.latitude, row.longitude, address = row.address),
                )
            ))
        }
        viewModelScope.launch {
            val detail = try {
                repository.resolvePoi(row.name, row.latitude, row.longitude)?.wishlistFootprintPlace()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) { null } ?: return@launch
            if (token != pickerToken) return@launch
            _uiState.update { state ->
                val picker = state.picker ?: return@update state
                val pending = picker.pending ?: return@update state
                // Detail is applied only if the same nearby row is still pending. A later
                // selection of another row or a search result keeps its own place.
                if (pending.kind != WishlistFootprintPendingKind.Nearby || pending.rowId != row.id) return@update state
                state.copy(picker = picker.copy(pending = pending.copy(place = detail)))
            }
        }
    }

    fun selectSearch(place: WishlistFootprintPlace) {
        _uiState.update {
            it.copy(picker = it.picker?.copy(
                pending = WishlistFootprintPending(WishlistFootprintPendingKind.Search, null, place)
            ))
        }
    }

    fun confirmPicker() {
        val picker = _uiState.value.picker ?: return
        val pending = picker.pending ?: return
        // A pending place that is not identified cannot be confirmed, so the picker stays open.
        if (!pending.place.identified) return
        _uiState.update {
            // Each target holds one confirmed place, and confirming again replaces it.
            val confirmed = it.confirmed.toMutableMap().apply { put(picker.targetId, pending.place) }
            it.copy(picker = null, confirmed = confirmed).notingDraftStale()
        }
        refreshRoute()
    }

}
