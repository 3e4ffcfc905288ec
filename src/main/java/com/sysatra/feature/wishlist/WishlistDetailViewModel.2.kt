package com.sysatra.feature.wishlist

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.feature.wishlist.domain.WishlistCategory
import com.sysatra.feature.wishlist.domain.validateWishlistDraft
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class WishlistDetailViewModel : ViewModel(), WishlistPhotoDeckSource {
    internal val _uiState = MutableStateFlow(WishlistDetailUiState())
    private var wishlistId: String? = null

    internal val repository = SysaTraRepository()
    private val mutations = WishlistMutations(repository)
    internal val manualVisits = WishlistManualVisitStore()

    /** Updates one wishlist from a user-edited draft; validation runs before the network call. */
    fun update(
        name: String,
        description: String,
        category: WishlistCategory,
        isRouteEnabled: Boolean,
    ) {
        // Before the first load there is no wishlist to save, so the edit is dropped without any
        // state change.
        val id = wishlistId ?: return
        // A draft that fails validation only sets saveError and never reaches the network or
        // touches isSaving.
        validateWishlistDraft(name, description, category.wire)?.let { message ->
            _uiState.update { it.copy(saveError = message) }
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(isSaving = true, error = null, saveError = null) }
            val result = runCatching {
                mutations.update(
                    id,
                    wishlistWriteRequest(name, description, category.wire, isRouteEnabled),
                )
            }
            if (result.isSuccess) {
                _uiState.update {
                    // savedToken rises by one on every successful save, so two identical saves in
                    // a row still emit distinct states.
                    it.copy(isSaving = false, error = null, savedToken = it.savedToken + 1)
                }
                // Reloads after saving so the screen shows what the server stored rather than the
                // draft.
                load(id)
            }
            result.exceptionOrNull()?.let(::reportFailure)
        }
    }

    fun load(id: String) {
        wishlistId = id
        // The epoch is taken here, before launching, so it follows the order of load calls and not
        // the order in which coroutines happen to start.
        val epoch = nextDetailFetch()
        viewModelScope.launch {
            _uiState.update {
                it.copy(isLoading = true, error = null)
            }
            // Start the route call first so it does not wait behind the detail request.
            val routeCall = prefetchRoute(this, id) {
                repository.getWishlistRoute(id)
            }
            val result = runCatching { repository.getMyWishlist(id) }
            result.fold(
                onSuccess = { detail ->
                    // A newer load has started; drop this result.
                    if (!detailFetchIsCurrent(epoch)) {
                        // The route result would be dropped along with this detail, so its call is
                        // stopped too.
                        routeCall?.cancel()
                        return@fold
                    }
                    manualVisits.load()
                    val incomingDetail = presented(detail).keepingAwaitedPlaces(
                        _uiState.value.detail,
                    )
                    _uiState.update {
                        it.copy(
                            detail = incomingDetail,
                            isLoading = false,
                            // A cover picked for a different wishlist must not stick
                            // around on this one.
                            localCoverUri = it.localCoverUri.takeIf { _ ->
                                it.detail?.id == incomingDetail.id
                            },
                        )
                    }
                    publishVisits(incomingDetail)
                    refreshLocalVisits()
                    watchModeration(detail)
                    launch {
                        // Runs as a child coroutine so the covers request below does not wait for
                        // the route.
                        presentRoute(detail, routeCall)
                    }
                },
                onFailure = { e ->
                    routeCall?.cancel()
                    if (!detailFetchIsCurrent(epoch)) return@fold
                    _uiState.update { s ->
                        s.copy(
                            isLoading = false,
                            error = e.message,
                        )
                    }
                },
            )
            // Covers are secondary — a failed covers load leaves the current covers as they are.
            runCatching { repository.listWishlistCovers(id) }.onSuccess { response ->
                _uiState.update { s ->
                    s.copy(covers = response.items)
                }
            }
        }
    }

}
