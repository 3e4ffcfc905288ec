/*
 * Keeps per-POI community slices for the visible places of a detail screen and publishes them as a
 * StateFlow map. Each sync fetches the ids the session hands out, then posts the session snapshot.
 * A new detail generation clears the session and the map.
 */
package com.sysatra.feature.wishlist

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.sysatra.core.model.WishlistPoiCommunitySliceDto
import com.sysatra.core.model.WishlistPoiReviewListResponse
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.feature.wishlist.domain.WishlistMemberCommunitySession

import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@HiltViewModel
class WishlistMemberCommunityViewModel @Inject constructor(
    private val repository: SysaTraRepository,
) : ViewModel() {
    private val session = WishlistMemberCommunitySession()
    /**
     * Starting at Int.MIN_VALUE makes the first sync reset unless the caller passes that same
     * value.
     */
    private var generation = Int.MIN_VALUE
    private val _slices = MutableStateFlow<Map<String, WishlistPoiCommunitySliceDto>>(emptyMap())
    val slices: StateFlow<Map<String, WishlistPoiCommunitySliceDto>> = _slices.asStateFlow()

    fun sync(detailGeneration: Int, visiblePoiIds: List<String>) {
        if (detailGeneration != generation) {
            generation = detailGeneration
            session.reset()
            _slices.value = emptyMap()
        }
        val (epoch, ids) = session.begin(visiblePoiIds)
        // The fetch runs only when begin returns ids, tagged with an epoch for finish.
        if (ids.isEmpty()) return
        viewModelScope.launch {
            // A failed request becomes an empty list. finish then still runs with the requested
            // ids, and the error is not shown to callers.
            val fetched = runCatching { repository.listPoiCommunity(ids) }.getOrDefault(emptyList())
            session.finish(epoch, fetched, ids.toSet())
            _slices.value = session.snapshot()
        }
    }

    /**
     * Loads only the first page, 50 reviews from offset 0.
     */
    suspend fun reviews(poiId: String): Result<WishlistPoiReviewListResponse> =
        runCatching { repository.listPoiReviews(poiId, 50, 0) }

    suspend fun report(targetType: String, targetId: String, reason: String): Result<Unit> =
        runCatching { repository.reportPoiUgc(targetType, targetId, reason) }
}
