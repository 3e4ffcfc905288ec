package com.sysatra.feature.wishlist

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.network.ApiException
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.feature.timeline.NearbyDeviceLocationClient
import com.sysatra.feature.wishlist.domain.WishlistAddKind
import com.sysatra.feature.wishlist.domain.WishlistAddNearbyPlace
import com.sysatra.feature.wishlist.domain.WishlistBoundPlace
import com.sysatra.feature.wishlist.domain.WishlistCityEntry
import com.sysatra.feature.wishlist.domain.WishlistGeoPoint
import com.sysatra.feature.wishlist.domain.WishlistPlaceSearchOutcome
import com.sysatra.feature.wishlist.domain.wishlistDefaultAddKind
import com.sysatra.feature.wishlist.domain.wishlistNearbyPlaces
import com.sysatra.feature.wishlist.domain.wishlistPlaceSearchOutcome
import com.sysatra.feature.wishlist.domain.wishlistPoiUpstreamFailure
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class WishlistDetailViewModel constructor(
    private val repository: SysaTraRepository,
    private val photoLinks: WishlistPhotoLinks,
    private val mutations: WishlistMutations,
    private val location: NearbyDeviceLocationClient,
    private val cityIndex: WishlistCityIndexStore,
) : ViewModel(), WishlistPhotoDeckSource {

    /**
     * Stays null until a list is loaded. Until then, reorderRoute and deleteList return without
     * doing anything.
     */
    private var wishlistId: String? = null

    private val _uiState = MutableStateFlow(WishlistDetailUiState())

    fun reorderRoute(placeIds: List<String>, onSaved: () -> Unit) {
        val id = wishlistId ?: return
        viewModelScope.launch {
            // Clears the previous error and marks a mutation in flight before the call starts.
            _uiState.update { it.copy(mutationInFlight = true, errorMessage = null, errorCode = null) }
            runCatching { mutations.reorderPlaces(id, placeIds) }
                .onSuccess {
                    _uiState.update { it.copy(mutationInFlight = false) }
                    onSaved()
                    // onSaved runs first, then the detail is reloaded so it shows the saved order.
                    load(id)
                }
                .onFailure(::reportFailure)
        }
    }

    fun deleteList(detachFollowers: Boolean) {
        val id = wishlistId ?: return
        viewModelScope.launch {
            _uiState.update { it.copy(mutationInFlight = true, errorMessage = null, errorCode = null) }
            // deleted becomes true only on success. Failures go to reportFailure instead.
            runCatching { mutations.delete(id, detachFollowers) }
                .onSuccess { _uiState.update { it.copy(mutationInFlight = false, deleted = true) } }
                .onFailure(::reportFailure)
        }
    }

    /** The add-place kind to preselect for the loaded route's places. */
    fun defaultAddKind(): WishlistAddKind =
        wishlistDefaultAddKind(_uiState.value.detail?.places.orEmpty())

    /** City search over the city index. */
    fun searchCities(query: String) = cityIndex.index.search(query)
    fun latinNameCollides(entry: WishlistCityEntry) = cityIndex.index.latinNameCollides(entry)

    /** Bound places from the photo links. */
    suspend fun boundPlaces(): List<WishlistBoundPlace> = photoLinks.boundPlaces()

    /** The device's coordinate, or null when it can't be resolved. */
    suspend fun deviceCoordinate(): WishlistGeoPoint? =
        location.requestCoordinate().getOrNull()?.let { WishlistGeoPoint(it.latitude, it.longitude) }

    /**
     * POI search, biased when both coordinates are given. An upstream failure
     * with coordinates falls back to one text-only retry.
     */
    @Throws(ApiException::class)
    suspend fun searchAddPlaces(
        query: String,
        latitude: Double?,
        longitude: Double?,
    ): WishlistPlaceSearchOutcome {
        val trimmed = query.trim()
        // A blank or whitespace-only query returns the empty outcome without a network call.
        if (trimmed.isEmpty()) return WishlistPlaceSearchOutcome.empty
        // Retries only when coordinates were sent and the error is an ApiException judged an
        // upstream failure. The retry drops both coordinates, and any other error is rethrown to
        // the caller.
        val first = runCatching { repository.searchPOIs(latitude, longitude, trimmed, null) }
            .recoverCatching { error ->
                if (latitude != null && longitude != null &&
                    error is ApiException &&
                    wishlistPoiUpstreamFailure(error.code, error.structuredErrorCode ?: error.message)
                ) {
                    // The retry runs once. If it fails too, that error propagates.
                    repository.searchPOIs(null, null, trimmed, null)
                } else {
                    throw error
                }
            }
            .getOrThrow()
        // Holds the biased result or the text-only retry, whichever succeeded.
        return wishlistPlaceSearchOutcome(first.items, first.hints)
    }

    /** Nearby places around the given coordinate. */
    suspend fun nearbyAddPlaces(latitude: Double, longitude: Double): List<WishlistAddNearbyPlace> {
        val page = repository.searchPOIs(latitude, longitude, null, 3000)
        return wishlistNearbyPlaces(page.items, latitude, longitude)
    }
}
