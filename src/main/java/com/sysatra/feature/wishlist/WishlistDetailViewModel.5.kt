package com.sysatra.feature.wishlist

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.network.SysaTraRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class WishlistDetailViewModel(
    private val repository: SysaTraRepository,
    private val mutations: WishlistMutations,
    private val manualVisits: WishlistManualVisitStore,
) : ViewModel(), WishlistPhotoDeckSource {
    private val _uiState = MutableStateFlow(WishlistDetailUiState())
    private var wishlistId: String? = null

    private fun replaceCovers(ids: List<String>) {
        val id = wishlistId ?: return
        viewModelScope.launch {
            _uiState.update { it.copy(isSaving = true, errorMessage = null) }
            runCatching { repository.replaceWishlistCovers(id, ids) }
                .onSuccess { response ->
                    _uiState.update { it.copy(covers = response.items, isSaving = false) }
                }
                .onFailure { error ->
                    _uiState.update { it.copy(isSaving = false, errorMessage = error.message) }
                }
        }
    }

    fun refresh() {
        val id = wishlistId ?: return
        // Each refresh takes a new epoch before launching, so when fetches overlap, only the
        // latest one may touch the state.
        val epoch = nextDetailFetch()
        viewModelScope.launch {
            _uiState.update { it.copy(isRefreshing = true) }
            runCatching { repository.getMyWishlist(id) }
                .onSuccess { payload ->
                    // A newer fetch has started; its result wins.
                    if (!detailFetchIsCurrent(epoch)) return@onSuccess
                    manualVisits.load()
                    // The fetched payload is merged with the detail already shown instead of
                    // replacing it outright.
                    val detail = keepingAwaitedPlaces(presented(payload), _uiState.value.detail)
                    _uiState.update { it.copy(detail = detail, isRefreshing = false, errorMessage = null) }
                    publishVisits(detail)
                    refreshLocalVisits()
                    refreshRoute(payload)
                    watchModeration(payload)
                }
                .onFailure { error ->
                    if (!detailFetchIsCurrent(epoch)) return@onFailure
                    _uiState.update { it.copy(isRefreshing = false, errorMessage = error.message) }
                }
        }
    }

    fun setVisibility(isPublic: Boolean) {
        val id = wishlistId ?: return
        viewModelScope.launch {
            _uiState.update { it.copy(isSaving = true, errorMessage = null, infoMessage = null) }
            runCatching { mutations.setVisibility(id, isPublic) }
                .onSuccess { _ ->
                    _uiState.update { it.copy(isSaving = false) }
                    // The state is reloaded rather than patched, since the mutation's result is
                    // not used.
                    load(id)
                }
                .onFailure { error -> reportFailure(error) }
        }
    }

    /**
     * Returns silently when no wishlist is set, no detail is loaded or the place is missing.
     * Errors from updateBlurb propagate to the caller.
     */
    suspend fun saveBlurb(placeId: String, blurb: String) {
        val id = wishlistId ?: return
        val places = _uiState.value.detail?.places ?: return
        val place = places.firstOrNull { it.id == placeId } ?: return
        val updated = mutations.updateBlurb(id, place, blurb)
        _uiState.update { state ->
            val detail = state.detail ?: return@update state
            state.copy(
                detail = detail.copy(
                    places = detail.places.map { if (it.id == placeId) it.copy(blurb = updated.blurb) else it },
                ),
            )
        }
    }

}
