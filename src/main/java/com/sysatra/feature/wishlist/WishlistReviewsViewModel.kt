/*
 * Loads the user's own place reviews in pages and publishes them through one state flow. Init
 * starts the first reload, pullRefresh restarts from offset zero, and loadMore appends the next
 * page. Both paths share a generation counter, so a reload makes any older request stale and its
 * late result or error is dropped. Separate suspend calls fetch another place's reviews or report
 * one, returning Result without touching the state.
 */
package com.sysatra.feature.wishlist

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.sysatra.core.model.MyPoiReviewDto
import com.sysatra.core.model.WishlistPoiReviewDto
import com.sysatra.core.network.SysaTraRepository

import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException

import javax.inject.Inject

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

private const val WISHLIST_REVIEWS_PAGE_SIZE = 20
private const val WISHLIST_PLACE_REVIEWS_PAGE_SIZE = 50

@HiltViewModel
class WishlistReviewsViewModel @Inject constructor(
    private val repository: SysaTraRepository,
) : ViewModel() {
    private val _uiState = MutableStateFlow(WishlistReviewsUiState())
    val uiState: StateFlow<WishlistReviewsUiState> = _uiState.asStateFlow()

    /**
     * Each reload bumps this value. A coroutine compares the value it captured against it to tell
     * whether a newer load has replaced it.
     */
    private var generation: Int = 0

    init {
        reload(fromPull = false)
    }

    fun pullRefresh() {
        reload(fromPull = true)
    }

    fun loadMore() {
        val s = _uiState.value
        // No paging while any load runs or once all reported items are loaded; with 20 items and
        // total 20, nothing is requested.
        if (s.loading || s.refreshing || s.loadingMore || s.items.size >= s.total) return
        val gen = generation
        val loadedSoFar = s.items
        val offset = loadedSoFar.size
        viewModelScope.launch {
            _uiState.update { it.copy(loadingMore = true) }
            try {
                val response = repository.listMyPoiReviews(WISHLIST_REVIEWS_PAGE_SIZE, offset)
                if (gen != generation) return@launch
                // Offset paging can repeat entries when the server list shifts, so items whose
                // poiId is already loaded are dropped. A page of 20 with one repeat grows 20 items
                // to 39.
                val knownPoiIds = loadedSoFar.map { it.poiId }.toHashSet()
                val newItems = response.items.filterNot { item -> item.poiId in knownPoiIds }
                _uiState.update {
                    it.copy(
                        items = loadedSoFar + newItems,
                        total = response.total,
                        loadingMore = false,
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                if (gen != generation) return@launch
                _uiState.update {
                    it.copy(
                        loadingMore = false,
                        errorMessage = e.message.orEmpty(),
                    )
                }
            }
        }
    }

    /**
     * Searches loaded pages only; a poiId not fetched yet gives null.
     */
    fun review(poiId: String): MyPoiReviewDto? = _uiState.value.items.firstOrNull { it.poiId == poiId }

    /**
     * Fetches only the first 50 reviews of the place; failures go into the Result, not uiState.
     */
    suspend fun placeReviews(poiId: String): Result<List<WishlistPoiReviewDto>> = runCatching {
        repository.listPoiReviews(poiId, WISHLIST_PLACE_REVIEWS_PAGE_SIZE, 0).items
    }

    suspend fun reportPlaceReview(reviewId: String, reason: String): Result<Unit> = runCatching {
        repository.reportPoiUgc("review", reviewId, reason)
    }

    fun clearError() {
        _uiState.update { it.copy(errorMessage = null) }
    }

    private fun reload(fromPull: Boolean) {
        // Incrementing before launch makes every older load stale as soon as this reload starts.
        val gen = ++generation
        viewModelScope.launch {
            // Full-screen loading shows only for a non-pull load with an empty list; a pull
            // refresh clears the old error up front.
            _uiState.update {
                it.copy(
                    loading = !fromPull && it.items.isEmpty(),
                    loadingMore = false,
                    refreshing = fromPull,
                    errorMessage = if (fromPull) null else it.errorMessage,
                )
            }
            try {
                val response = repository.listMyPoiReviews(WISHLIST_REVIEWS_PAGE_SIZE, 0)
                if (gen != generation) return@launch
                _uiState.update {
                    it.copy(
                        items = response.items,
                        total = response.total,
                        loading = false,
                        refreshing = false,
                        errorMessage = null,
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                if (gen != generation) return@launch
                // A failed non-pull reload with items on screen keeps the previous error message;
                // otherwise this failure's message is shown.
                _uiState.update {
                    it.copy(
                        loading = false,
                        refreshing = false,
                        errorMessage = if (!fromPull && it.items.isNotEmpty()) it.errorMessage else e.message.orEmpty(),
                    )
                }
            }
        }
    }
}
