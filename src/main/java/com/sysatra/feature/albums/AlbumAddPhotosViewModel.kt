/*
 * Drives the screen that picks photos to add to an album. load builds the candidate pool from the
 * database and accessible media, builds a search index over it, and publishes both through one
 * state flow. Typing runs a debounced search against that index and narrows visibleItems, while
 * allItems keeps the full pool. Selection calls only rewrite state, but openPreview also fetches
 * asset details on the IO dispatcher. searchJob and previewInfoJob each hold the latest coroutine
 * of their kind, so a newer request cancels the older one.
 */
package com.sysatra.feature.albums

import com.sysatra.core.database.LocalAssetEntity
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.datastore.AlbumMembershipLocalStore
import com.sysatra.feature.common.AccessibleMediaListing
import com.sysatra.feature.shared.UnindexedAssetSnapshotSource
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Prefers the indexed database row, then the media snapshot; with neither, the info carries only
 * the id, and every other field is zero or null.
 */
internal fun albumAddPhotoPreviewInfo(
    localAssetId: String,
    indexed: LocalAssetEntity?,
    mediaStore: LocalAssetEntity?
): AlbumAddPhotoPreviewInfo = when {
    indexed != null -> AlbumAddPhotoPreviewInfo.from(indexed)
    mediaStore != null -> AlbumAddPhotoPreviewInfo.from(mediaStore)
    else -> AlbumAddPhotoPreviewInfo(localAssetId, 0L, null, null, null, 0, 0)
}

@HiltViewModel
class AlbumAddPhotosViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    private val database: SysaTraDatabase,
    private val membershipStore: AlbumMembershipLocalStore,
    private val accessibleMediaListing: AccessibleMediaListing,
    private val unindexedSnapshotSource: UnindexedAssetSnapshotSource,
) : ViewModel() {

    /**
     * Read once from the saved state; a missing value becomes empty, which load reports as an
     * invalid album.
     */
    private val albumId: String = savedStateHandle["albumId"] ?: ""

    private val _uiState = MutableStateFlow(AlbumAddPhotosUiState())
    val uiState: StateFlow<AlbumAddPhotosUiState> = _uiState.asStateFlow()
    /**
     * Rebuilt by each load and read by every later search; a search that runs before the first
     * load finishes sees an empty list.
     */
    private var searchIndex: List<AlbumAddPhotosPoolSearch.Record> = emptyList()
    /**
     * The latest debounced search; it is replaced on each keystroke and cancelled by load.
     */
    private var searchJob: Job? = null
    /**
     * The latest preview detail fetch; it is cancelled whenever the preview target changes or
     * closes.
     */
    private var previewInfoJob: Job? = null

    /**
     * inAlbumFingerprintIds is added to the store's synced fingerprint ids before the pool is
     * built.
     */
    fun load(inAlbumFingerprintIds: Set<String> = emptySet()) {
        if (albumId.isBlank()) {
            _uiState.update { it.copy(isLoading = false, error = AlbumsError.Res(R.string.albums_album_invalid)) }
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, error = null) }
            val visibleLocalIds = membershipStore.visibleLocalIds(albumId)
            val syncedIds = membershipStore.syncedFingerprintIds(albumId)
            val enrolledFingerprintIds = syncedIds + inAlbumFingerprintIds
            // Only these two reads are moved to the IO dispatcher here; the mapping and index
            // building below run in viewModelScope.
            val assets = withContext(Dispatchers.IO) {
                AlbumPhotoPickerPool.includeMediaNotYetIndexed(
                    indexed = database.localAssetDao().getAlbumAddPickerGridProjections(),
                    media = accessibleMediaListing.listAll(),
                )
            }
            // Each picker entry is copied field by field into the screen's item type, in the order
            // buildPickerItems returns.
            val photos = AlbumPhotoPickerPool.buildPickerItems(assets, visibleLocalIds, enrolledFingerprintIds).map { photo ->
                AlbumAddPhotoItem(
                    localAssetId = photo.localAssetId,
                    fingerprintId = photo.fingerprintId,
                    uri = photo.uri,
                    isUnconfirmed = photo.isUnconfirmed,
                    burstCount = photo.burstCount,
                    duplicateCount = photo.duplicateCount,
                    isVideo = photo.isVideo,
                    isLivePhoto = photo.isLivePhoto,
                    durationMs = photo.durationMs,
                )
            }
            searchIndex = AlbumAddPhotosSearchIndexBuilder.build(database, photos)
            // Cancelled before publishing, so a debounced search started against the old pool
            // cannot overwrite visibleItems after the reset.
            searchJob?.cancel()
            // A reload clears the search and the selection; an empty pool still finishes loading
            // but reports that there is nothing to add.
            _uiState.update {
                it.copy(
                    isLoading = false,
                    allItems = photos,
                    visibleItems = photos,
                    selectedLocalAssetIds = emptySet(),
                    searchQuery = "",
                    isSearching = false,
                    searchEmptyReason = AlbumAddPhotosPoolSearch.EmptyReason.NONE,
                    error = if (photos.isEmpty()) AlbumsError.Res(R.string.albums_no_photos_to_add) else null,
                )
            }
        }
    }

    fun onSearchQueryChange(query: String) {
        // The raw text is stored at once so the field follows typing, while the filtering waits
        // for the debounce.
        _uiState.update { it.copy(searchQuery = query) }
        searchJob?.cancel()
        // Only the trimmed form decides whether to search, so a query of spaces restores the full
        // pool at once without starting a job.
        val normalized = query.trim()
        if (normalized.isEmpty()) {
            _uiState.update {
                it.copy(
                    visibleItems = it.allItems,
                    isSearching = false,
                    searchEmptyReason = AlbumAddPhotosPoolSearch.EmptyReason.NONE,
                    searchContentDimensionName = null,
                )
            }
            return
        }
        _uiState.update { it.copy(isSearching = true) }
        val capturedQuery = normalized
        // Each keystroke cancels the previous job, so typing c, a, t within 250 ms runs only one
        // search, for "cat".
        searchJob = viewModelScope.launch {
            delay(SEARCH_DEBOUNCE_MS)
            val result = AlbumAddPhotosPoolSearch.search(capturedQuery, searchIndex)
            val visibleIds = result.matchedLocalIds.toHashSet()
            // allItems is read when the search completes, so results keep pool order and leave out
            // items that applySaved removed in the meantime.
            val filtered = _uiState.value.allItems.filter { it.localAssetId in visibleIds }
            // The search's emptyReason is kept only when nothing matched; otherwise the reason is
            // reset to NONE.
            _uiState.update {
                it.copy(
                    visibleItems = filtered,
                    isSearching = false,
                    searchEmptyReason = if (filtered.isEmpty()) result.emptyReason else AlbumAddPhotosPoolSearch.EmptyReason.NONE,
                    searchContentDimensionName = result.contentDimensionName,
                )
            }
        }
    }

    fun toggleSelection(localAssetId: String) {
        // add returns false when the id is already selected, which turns the call into a removal.
        // For example, {a} toggled with a gives {}, and toggled with b gives {a, b}.
        _uiState.update {
            val next = it.selectedLocalAssetIds.toMutableSet().apply {
                if (!add(localAssetId)) remove(localAssetId)
            }
            it.copy(selectedLocalAssetIds = next)
        }
    }

    /**
     * Unlike toggleSelection, repeating a call with the same flag leaves the selection unchanged.
     */
    fun setSelection(localAssetId: String, selected: Boolean) {
        _uiState.update {
            val next = it.selectedLocalAssetIds.toMutableSet().apply {
                if (selected) add(localAssetId) else remove(localAssetId)
            }
            it.copy(selectedLocalAssetIds = next)
        }
    }

    /**
     * Replaces the whole set without checking the ids against the pool.
     */
    fun replaceSelection(localAssetIds: Set<String>) {
        _uiState.update { it.copy(selectedLocalAssetIds = localAssetIds) }
    }

    fun openPreview(localAssetId: String) {
        // Keeps the loaded details only if they belong to the same asset, so reopening that asset
        // shows them at once and another asset never shows them.
        _uiState.update { state ->
            state.copy(
                previewLocalAssetId = localAssetId,
                previewInfo = state.previewInfo?.takeIf { it.localAssetId == localAssetId },
            )
        }
        previewInfoJob?.cancel()
        // An id that is not a number cannot be looked up, so it gets the id-only placeholder
        // immediately.
        val numericId = localAssetId.toLongOrNull()
        if (numericId == null) {
            _uiState.update { it.copy(previewInfo = albumAddPhotoPreviewInfo(localAssetId, indexed = null, mediaStore = null)) }
            return
        }
        previewInfoJob = viewModelScope.launch {
            val next = withContext(Dispatchers.IO) {
                val indexed = database.localAssetDao().getById(numericId)
                // The media snapshot is queried only when the database has no row for the id.
                val snapshot = if (indexed == null) unindexedSnapshotSource.snapshot(numericId) else null
                albumAddPhotoPreviewInfo(localAssetId, indexed, snapshot)
            }
            // A fetch that finishes after the user has moved to another asset or closed the
            // preview is dropped.
            if (_uiState.value.previewLocalAssetId != localAssetId) return@launch
            _uiState.update { it.copy(previewInfo = next) }
        }
    }

    fun showPreviewInfo() {
        _uiState.update { it.copy(showPreviewInfo = true) }
    }

    fun dismissPreviewInfo() {
        _uiState.update { it.copy(showPreviewInfo = false) }
    }

    fun dismissPreview() {
        // previewInfo is left in place, which lets openPreview reuse it if the same asset is
        // opened again.
        previewInfoJob?.cancel()
        _uiState.update { it.copy(previewLocalAssetId = null, showPreviewInfo = false) }
    }

    /** Remove the saved items that leave the pool and move the preview to the first remaining visible item if its target left. */
    fun applySaved(localIds: Set<String>) {
        if (localIds.isEmpty()) return
        _uiState.update { state ->
            val saved = AlbumAddPhotosSaveContinue.leavingIds(state.allItems, localIds)
            // State stays unchanged when leavingIds reports none of the given ids as leaving the
            // pool.
            if (saved.isEmpty()) return@update state
            val nextVisible = state.visibleItems.filter { it.localAssetId !in saved }
            val fallback = state.previewLocalAssetId?.takeIf { it !in saved }
            // With no preview open, it stays closed. Otherwise the current target is kept if it
            // remains; if not, the first remaining visible item takes over, or the preview closes
            // when none is left. For example, previewing 7 with visible [5, 7, 9] and 7 saved
            // moves the preview to 5.
            val nextPreviewId = if (state.previewLocalAssetId == null) null else fallback ?: nextVisible.firstOrNull()?.localAssetId
            // The fetch for the old target is cancelled so it cannot fill in details for an item
            // that has left.
            if (nextPreviewId != state.previewLocalAssetId) {
                previewInfoJob?.cancel()
            }
            state.copy(
                allItems = state.allItems.filter { it.localAssetId !in saved },
                visibleItems = nextVisible,
                selectedLocalAssetIds = state.selectedLocalAssetIds - saved,
                previewLocalAssetId = nextPreviewId,
                previewInfo = state.previewInfo?.takeIf { it.localAssetId == nextPreviewId },
                showPreviewInfo = state.showPreviewInfo && nextPreviewId != null,
            )
        }
        // Runs after the update. When the new target has no matching details, openPreview starts
        // fetching them; this also happens if an unchanged target was still loading.
        val nextId = _uiState.value.previewLocalAssetId
        if (nextId != null && _uiState.value.previewInfo?.localAssetId != nextId) {
            openPreview(nextId)
        }
    }

    companion object {
        /**
         * The delay between the last keystroke and the search run.
         */
        private const val SEARCH_DEBOUNCE_MS = 250L
    }
}
