package com.sysatra.feature.socialpublish.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.feature.socialpublish.service.PhotoSelectionRanker
import com.sysatra.feature.socialpublish.service.place.NearbyPOICandidate
import com.sysatra.feature.socialpublish.service.place.PublishSessionPlaceStore
import com.sysatra.feature.socialpublish.service.refine.DraftOrderedRefsUndoStack
import com.sysatra.feature.socialpublish.service.refine.SimilarPhotoGrouper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SocialDraftEntryViewModel(
    private val placeStore: PublishSessionPlaceStore
) : ViewModel() {
    private val _state = MutableStateFlow(SocialDraftEntryUiState())
    val state: StateFlow<SocialDraftEntryUiState> = _state.asStateFlow()

    private var currentDraftId: String = ""

    private var photoPoolUndoStack = DraftOrderedRefsUndoStack()

    fun undoPhotoPoolEdit(draftViewModel: SocialDraftViewModel) {
        val snap = photoPoolUndoStack.undo() ?: return
        // Read after the pop so undo is disabled once the stack is empty.
        _state.update { it.copy(draftPoolUndoEnabled = photoPoolUndoStack.canUndo) }
        applyPhotoPoolSnapshot(
            orderedRefs = snap.orderedRefs,
            collapsedGroups = snap.collapsedGroups,
            pinnedDraftPoolRefs = snap.pinnedDraftPoolRefs,
            platform = draftViewModel.uiState.value.platform
        )
    }

    fun refinePhotos(draftViewModel: SocialDraftViewModel) {
        val current = _state.value
        // The flag blocks a second refine while one runs; an empty pool has nothing to refine.
        if (current.orderedRefs.isEmpty() || current.isRefiningPhotos) return
        // Pushed before any state change so undo returns to the order before this refine.
        pushPhotoPoolUndo()
        _state.update { it.copy(isRefiningPhotos = true) }

        viewModelScope.launch {
            // current was read before isRefiningPhotos was set, so the copy passed on still
            // carries false.
            tryRefinePhotos(current, draftViewModel)
        }
    }

    fun sortPhotosByTime(ascending: Boolean, draftViewModel: SocialDraftViewModel) {
        val current = _state.value
        // With zero or one photo the order cannot change, so this returns without pushing an undo
        // entry.
        if (current.orderedRefs.size <= 1) return
        pushPhotoPoolUndo()
        val byRef = current.records.associateBy { it.mediaId.toString() }
        // Refs with no record, or a null takenAt, compare as null, which sortedBy puts first; the
        // sort is stable, so ties keep their current order. Descending reverses the whole list,
        // moving those refs last.
        val sortedRefs = current.orderedRefs.sortedBy { byRef[it]?.takenAt }
        val finalRefs = if (ascending) sortedRefs else sortedRefs.reversed()
        applyPhotoPoolSnapshot(
            orderedRefs = finalRefs,
            collapsedGroups = current.collapsedGroups.map { (k, v) ->
                SimilarPhotoGrouper.Group(k, v)
            },
            pinnedDraftPoolRefs = current.draftPoolPinnedRefs,
            platform = draftViewModel.uiState.value.platform
        )
    }

    fun reorderPhotosByQuality(draftViewModel: SocialDraftViewModel) {
        val current = _state.value
        if (current.orderedRefs.size <= 1) return
        pushPhotoPoolUndo()
        val candidates = buildSelectionCandidates()
        val rankedRefs = PhotoSelectionRanker.select(
            candidates.filter { it.ref in current.orderedRefs.toSet() },
            current.orderedRefs.size
        )
        val rankedSet = rankedRefs.toSet()
        // The ranker may return fewer refs than asked for; refs it leaves out are appended in
        // their existing order, so no photo leaves the pool.
        val remaining = current.orderedRefs.filter { it !in rankedSet }
        val finalRefs = rankedRefs + remaining
        applyPhotoPoolSnapshot(
            orderedRefs = finalRefs,
            collapsedGroups = current.collapsedGroups.map { (k, v) ->
                SimilarPhotoGrouper.Group(k, v)
            },
            pinnedDraftPoolRefs = current.draftPoolPinnedRefs,
            platform = draftViewModel.uiState.value.platform
        )
    }

    fun confirmPlaceFromPOI(candidate: NearbyPOICandidate) {
        viewModelScope.launch {
            val place = placeStore.fetchOrCreateUserPlace(candidate.name, candidate.latitude, candidate.longitude)
            placeStore.setSessionPrimaryPlace(currentDraftId, place.id)
            val s = _state.value
            // Single-place mode binds the place to the first photo only.
            val refs = if (s.useMultiPlace) s.orderedRefs else listOfNotNull(s.orderedRefs.firstOrNull())
            refs.forEach { ref -> placeStore.upsertAssetPlaces(currentDraftId, ref, listOf(place.id)) }
            refreshPlaceSection()
        }
    }
    fun removePlace(placeId: String) {
        viewModelScope.launch {
            val bindings = placeStore.loadAssetPlaces(currentDraftId)
            bindings.filter { it.userPlaceId == placeId }.forEach { placeStore.removeAssetPlaces(currentDraftId, it.assetRef) }
            val session = placeStore.getSession(currentDraftId)
            // The session's primary place is cleared only when it is the place being removed.
            if (session?.userPlaceIdRaw == placeId) placeStore.setSessionPrimaryPlace(currentDraftId, null)
            refreshPlaceSection()
        }
    }
}
