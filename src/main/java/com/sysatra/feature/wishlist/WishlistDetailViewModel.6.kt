package com.sysatra.feature.wishlist

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.model.WishlistPlaceDto
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.feature.wishlist.domain.WishlistCoverBaseline
import com.sysatra.feature.wishlist.domain.WishlistCoverEditorSeed
import com.sysatra.feature.wishlist.domain.WishlistCoverPhoto
import com.sysatra.feature.wishlist.domain.WishlistCoverReview
import com.sysatra.feature.wishlist.domain.WishlistGpsStill
import com.sysatra.feature.wishlist.domain.WishlistPhotoDeckEffect
import com.sysatra.feature.wishlist.domain.wishlistCoverRestoredSelection
import com.sysatra.feature.wishlist.domain.wishlistCoverReview
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class WishlistDetailViewModel(
    private val repository: SysaTraRepository,
    private val photoLinks: WishlistPhotoLinks,
    private val tracker: WishlistVisitTracker,
) : ViewModel(), WishlistPhotoDeckSource {
    private var wishlistId: String? = null
    private val _uiState = MutableStateFlow(WishlistDetailUiState())

    suspend fun loadCoverEditor(places: List<WishlistPlaceDto>): WishlistCoverEditorSeed {
        // Without a loaded wishlist, an empty seed is returned and the repository is not called.
        val id = wishlistId ?: return WishlistCoverEditorSeed()
        val response = repository.listWishlistCovers(id)
        // Sorting by position makes the restored selection and the baseline follow the server's
        // cover order.
        val covers = response.items.sortedBy { it.position }
        val coverIdByAsset = LinkedHashMap<String, String>()
        val baseline = ArrayList<WishlistCoverBaseline>()
        val reviewByAsset = LinkedHashMap<String, WishlistCoverReview>()
        val assetIds = ArrayList<String>()
        for (cover in covers) {
            // Covers without a client asset id cannot be matched back to a local photo.
            if (cover.clientAssetId.isBlank()) continue
            // With duplicate asset ids, the lowest-position cover keeps the mapping, but every
            // duplicate is still added to assetIds and baseline.
            coverIdByAsset.putIfAbsent(cover.clientAssetId, cover.id)
            assetIds.add(cover.clientAssetId)
            val review = wishlistCoverReview(cover.reviewStatus)
            baseline.add(WishlistCoverBaseline(cover.clientAssetId, review))
            if (review != null) {
                reviewByAsset.putIfAbsent(cover.clientAssetId, review)
            }
        }
        val photos = photoLinks.placeCoverPhotos(places.map { it.poiId })
        return WishlistCoverEditorSeed(
            photos,
            wishlistCoverRestoredSelection(assetIds),
            coverIdByAsset,
            baseline,
            reviewByAsset,
        )
    }

    suspend fun loadCoverLibrary(): List<WishlistCoverPhoto> = photoLinks.libraryCoverPhotos()

    suspend fun saveCoverSelection(
        orderedAssetIds: List<String>,
        existingCoverIdByAsset: Map<String, String>,
        jpegByAsset: Map<String, ByteArray>,
    ) {
        // Without a loaded wishlist, saving does nothing.
        val id = wishlistId ?: return
        val coverIds = ArrayList<String>()
        // At most 99 covers are kept; already uploaded ones are reused, the rest are uploaded.
        for (assetId in wishlistCoverRestoredSelection(orderedAssetIds).take(99)) {
            val existing = existingCoverIdByAsset[assetId]
            // A blank stored id counts as not uploaded, so that asset is uploaded again.
            if (!existing.isNullOrBlank()) {
                coverIds.add(existing)
                continue
            }
            // A missing JPEG throws IllegalStateException, so the replace call is never reached,
            // while covers uploaded earlier in this loop stay uploaded.
            val jpeg = jpegByAsset[assetId] ?: error("cover image unreadable")
            coverIds.add(repository.uploadWishlistCover(id, jpeg, assetId).id)
        }
        // coverIds follow the loop order, so the server receives the covers in the selection's
        // order.
        val response = repository.replaceWishlistCovers(id, coverIds)
        // A failed reload keeps the current detail.
        val detail = runCatching { repository.getMyWishlist(id) }.getOrNull()
        _uiState.update { it.copy(detail = detail ?: it.detail, covers = response.items) }
    }

    fun clearError() {
        _uiState.update { it.copy(error = null, errorCode = null) }
    }

    fun clearQuota() {
        _uiState.update { it.copy(quota = null) }
    }

    fun clearFieldError() {
        _uiState.update { it.copy(fieldError = null, fieldErrorKey = null) }
    }

    fun toggleManualVisit(placeId: String) {
        val place = _uiState.value.detail?.places?.firstOrNull { it.id == placeId } ?: return
        val visit = _uiState.value.visits[placeId]
        // Only visits marked manualToggleable can be flipped; an unknown place or visit is
        // ignored.
        if (visit == null || !visit.manualToggleable) return
        viewModelScope.launch {
            tracker.toggleManualVisit(place, visit)
            // Reload afterwards so the state shows what the tracker stored.
            refresh()
        }
    }

    override suspend fun rowEntryCards(
        place: WishlistPlaceDto,
        snapshot: List<WishlistGpsStill>,
        unbound: Boolean,
    ): List<WishlistGpsStill> = tracker.rowEntryCards(place, snapshot, unbound)

    override suspend fun deckCards(place: WishlistPlaceDto): List<WishlistGpsStill> {
        // Before the detail has loaded, the deck has no cards.
        val detail = _uiState.value.detail ?: return emptyList()
        return tracker.unboundCards(detail, place)
    }

    override suspend fun persistDeckEffect(
        place: WishlistPlaceDto,
        effect: WishlistPhotoDeckEffect,
        undoing: Boolean,
        restoreIds: Set<String>,
    ): Set<String> = tracker.persist(place, effect, undoing, restoreIds)

    override suspend fun deckPhotosDeleted(
        mediaIds: List<Long>,
        confirmed: Boolean,
    ): List<Long> = tracker.photosDeleted(mediaIds, confirmed)

    override fun deckClosed() {
        viewModelScope.launch {
            val detail = _uiState.value.detail
            // The tracker refreshes even with a null detail; visits are only published once a
            // detail exists.
            tracker.refresh(detail)
            if (detail != null) {
                publishVisits(detail)
            }
        }
    }
}
