package com.sysatra.feature.timeline

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.feature.socialpublish.domain.SearchSelectionPlacePolicy
import com.sysatra.feature.socialpublish.service.place.NearbyPOICandidate
import com.sysatra.feature.socialpublish.service.place.SearchSelectionPlaceBinder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TimelineViewModel(
    internal val repository: TimelineRepository,
    private val sceneMutationSync: SceneMutationSync,
    private val searchSelectionPlaceBinder: SearchSelectionPlaceBinder,
) : ViewModel() {
    private var pendingSetPlaceUndo: SearchSelectionPlaceBinder.UndoSnapshot? = null
    internal val chipSelection: MutableStateFlow<TimelineChipSelection>
    private val selectionState: MutableStateFlow<TimelineSelectionState>
    internal val scenePatchOverlay = MutableStateFlow<TimelineUiState?>(null)
    internal val filterTransitionUi = MutableStateFlow<TimelineUiState?>(null)
    private val _toast = MutableStateFlow<TimelineToast?>(null)
    private val gridCore: StateFlow<TimelineGridCore>
    private val baseUiState: StateFlow<TimelineUiState>
    private val _viewerHeroOrigin = MutableStateFlow<PhotoViewerHeroOrigin?>(null)
    val viewerHeroOrigin: StateFlow<PhotoViewerHeroOrigin?> = _viewerHeroOrigin.asStateFlow()
    private val _viewerPhotoId = MutableStateFlow<Long?>(null)
    val viewerPhotoId: StateFlow<Long?> = _viewerPhotoId.asStateFlow()
    private val _preferDuplicateCluster = MutableStateFlow(false)
    val preferDuplicateCluster: StateFlow<Boolean> = _preferDuplicateCluster.asStateFlow()

    fun bindSetPlace(mediaIds: List<Long>, candidate: NearbyPOICandidate) {
        if (mediaIds.isEmpty() || !requestSetPlace()) return
        viewModelScope.launch {
            try {
                val result = searchSelectionPlaceBinder.bind(mediaIds, candidate)
                val feedback = SearchSelectionPlacePolicy.bindFeedback(
                    result.boundCount,
                    result.skippedAlreadyBoundCount,
                    result.skippedAtCapacityCount,
                    result.placeDisplayName,
                )
                // Replaces any earlier snapshot, so only the most recent bind can be undone.
                pendingSetPlaceUndo = result.undo
                // Ids come from the undo snapshot, and non-numeric refs are dropped. Without a
                // snapshot, all requested ids are marked if anything was bound, otherwise none
                // are.
                val undoableIds = result.undo?.assetRefs?.mapNotNull { it.toLongOrNull() }
                    ?: if (result.boundCount > 0) mediaIds else emptyList()
                repository.markConfirmedPlaces(undoableIds, true)
                _toast.value = TimelineToast.SetPlace(
                    feedback.toastMessageRes(),
                    (feedback as? SearchSelectionPlacePolicy.BindFeedback.Bound)?.let { listOf<Any>(it.count, it.placeName) }.orEmpty(),
                    feedback is SearchSelectionPlacePolicy.BindFeedback.Bound && result.undo != null,
                )
            } catch (_: Exception) {
                _toast.value = TimelineToast.Res(SearchSelectionPlacePolicy.BindFeedback.Failed.toastMessageRes())
            }
        }
    }

    fun undoLastSetPlace() {
        val undo = pendingSetPlaceUndo ?: return
        // Cleared before the launch so a second call cannot undo the same snapshot twice.
        pendingSetPlaceUndo = null
        viewModelScope.launch {
            try {
                searchSelectionPlaceBinder.undo(undo)
                val previousIds = undo.previousRows.mapNotNull { it.assetRef.toLongOrNull() }.toSet()
                // Assets that had a place row before the bind get it back on undo, so they keep
                // the confirmed mark. Only assets that had no earlier row are cleared.
                val clearedIds = undo.assetRefs.mapNotNull { it.toLongOrNull() }.toSet() - previousIds
                repository.markConfirmedPlaces(clearedIds, false)
                _toast.value = TimelineToast.Res(SearchSelectionPlacePolicy.setPlaceUndoneRes())
            } catch (_: Exception) {
                _toast.value = TimelineToast.Res(SearchSelectionPlacePolicy.BindFeedback.Failed.toastMessageRes())
            }
        }
    }

    fun discardSetPlaceUndo() {
        pendingSetPlaceUndo = null
    }

    fun openPhoto(photoId: Long, heroOrigin: PhotoViewerHeroOrigin? = null) {
        _viewerHeroOrigin.value = heroOrigin
        _viewerPhotoId.value = photoId
        // Decided from the chip selected at open time. Later chip changes do not update it.
        _preferDuplicateCluster.value = chipSelection.value.selected == TimelineLibraryChip.Duplicates
    }

    private fun performBatchHide(allPhotos: List<TimelinePhoto>) {
        val selected = selectionState.value.selectedIds
        val ids = TimelineSelectionExpansion.expandDisplayUnits(selected, allPhotos)
        if (ids.isEmpty()) return
        viewModelScope.launch {
            val now = System.currentTimeMillis()
            val repositoryHiddenIds = repository.markHiddenBatch(ids)
            // Union of the ids the repository reports and the expanded selection, with duplicates
            // removed, so the patch covers both.
            val hiddenIds = (repositoryHiddenIds + ids).distinct()
            applyOptimisticUserScopePatch(
                photoIds = hiddenIds,
                action = UserScopeMutationHelper.Action.Hide(now),
            )
            exitSelectionMode()
        }
    }

    internal fun visibleGridIds(): Set<Long> = gridCore.value.gridPhotos.map { it.id }.toSet()

    internal suspend fun applySceneMutation(
        block: suspend () -> SceneMutationOutcome?,
    ): Long? {
        val sourcePhotos = repository.timelinePhotos.value
        // Captured before block() runs, so the patch is computed against the state shown before
        // the mutation. The filter transition takes precedence over the scene overlay, which takes
        // precedence over the base state.
        val base = filterTransitionUi.value ?: scenePatchOverlay.value ?: baseUiState.value
        // A null outcome returns null and leaves every UI flow untouched.
        val outcome = block() ?: return null
        val result = withContext(Dispatchers.Default) {
            sceneMutationResult(outcome, sourcePhotos, base, this@TimelineViewModel)
        }
        result.patchedUiState?.let { patched ->
            filterTransitionUi.value = null
            scenePatchOverlay.value = patched
            syncGridCoreFromScenePatch(patched)
        }
        outcome.pendingItem?.let { pendingItem ->
            sceneMutationSync.syncPresentationAfterTimelineSceneMutation(pendingItem)
        }
        return outcome.viewerStayId
    }
}
