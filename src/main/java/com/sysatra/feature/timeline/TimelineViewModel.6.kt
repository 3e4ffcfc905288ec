package com.sysatra.feature.timeline

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.feature.socialpublish.domain.PublishTabSegment
import com.sysatra.feature.socialpublish.service.PublishTabCoordinator
import com.sysatra.feature.socialpublish.service.SocialDraftJoinCoordinator
import com.sysatra.feature.socialpublish.service.SocialDraftOpenRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class TimelineViewModel(
    private val repository: TimelineRepository,
    private val publishTabCoordinator: PublishTabCoordinator,
    private val socialDraftJoinCoordinator: SocialDraftJoinCoordinator
) : ViewModel() {
    private val selectionState = MutableStateFlow(TimelineSelectionState())
    private val _toast = MutableStateFlow<TimelineToast?>(null)

    fun joinSelectedPhotosToDraft(
        onNavigateToDraftEditor: () -> Unit
    ) {
        // Snapshot taken before launching, so selection changes while the payload is built don't
        // alter what gets joined.
        val ids = selectionState.value.selectedIds.toList()
        if (ids.isEmpty()) return
        viewModelScope.launch {
            val outcome = socialDraftJoinCoordinator.makePayload(ids)
            // The entry toast is shown even when no payload follows and the flow stops.
            outcome.entryToastRes?.let { res ->
                showToast(TimelineToast.Res(res, listOfNotNull(outcome.entryToastCount)))
            }
            val payload = outcome.payload ?: return@launch
            payload.joinToastRes?.let { res ->
                showToast(TimelineToast.Res(res, payload.joinToastArgs))
            }
            // The drafts segment is requested before the open request, so the draft opens in that
            // tab.
            publishTabCoordinator.requestSegment(PublishTabSegment.DRAFTS)
            publishTabCoordinator.requestOpenSocialDraft(
                SocialDraftOpenRequest(
                    batchId = payload.sessionId,
                    supplementPhotoIds = if (payload.isAppend) null else ids,
                    assetUris = null,
                    isNewDraft = !payload.isAppend
                )
            )
            // Selection is cleared and navigation happens only after a payload exists and both
            // requests are posted.
            exitSelectionMode()
            onNavigateToDraftEditor()
        }
    }

    fun toggleSelection(photoId: Long) {
        selectionState.update { state ->
            if (state.selectedIds.contains(photoId)) replacingSelection(state, state.selectedIds - photoId)
            else replacingSelection(state, state.selectedIds + photoId, appended = listOf(photoId))
        }
    }

    fun setSelection(photoId: Long, selected: Boolean) {
        selectionState.update { state ->
            if (selected) replacingSelection(state, state.selectedIds + photoId, appended = listOf(photoId))
            else replacingSelection(state, state.selectedIds - photoId)
        }
    }

    fun toggleSelectAllVisible(visibleIds: List<Long>) {
        selectionState.update { state ->
            if (visibleIds.isEmpty()) return@update state
            // Treated as "all selected" when the selection has as many ids as are visible
            val allSelected = state.selectedIds.size == visibleIds.size
            if (allSelected) state.copy(selectedIds = emptySet(), selectedOrder = emptyList())
            else state.copy(selectedIds = visibleIds.toSet(), selectedOrder = visibleIds)
        }
    }

    // Keeps the existing order of ids still selected, then appends the newly added ids,
    // then any remaining selected ids that are not yet in the order.
    private fun replacingSelection(state: TimelineSelectionState, ids: Set<Long>, appended: List<Long> = emptyList()): TimelineSelectionState {
        val kept = state.selectedOrder.filter { it in ids }
        val keptSet = kept.toSet()
        val newIds = appended.filter { it in ids && it !in keptSet }
        val newSet = keptSet + newIds
        // Example: order [3, 1], ids {1, 3, 7}, appended [7] gives [3, 1, 7]. Ids absent from both
        // order and appended go last, so selectedOrder always holds exactly selectedIds.
        val repaired = kept + newIds + ids.filterNot { it in newSet }
        return state.copy(selectedIds = ids, selectedOrder = repaired)
    }

    fun dismissBatchHideConfirm() { selectionState.update { it.copy(batchHideConfirm = false) } }
    fun requestBatchHide(allPhotos: List<TimelinePhoto>) {
        val ids = TimelineSelectionExpansion.expandDisplayUnits(selectionState.value.selectedIds, allPhotos)
        if (ids.isEmpty()) return
        // The threshold counts expanded ids: fewer than 10 hide at once, 10 or more wait for
        // confirmBatchHide.
        if (ids.size < 10) performBatchHide(allPhotos) else selectionState.update { it.copy(batchHideConfirm = true) }
    }

    fun confirmBatchHide(allPhotos: List<TimelinePhoto>) {
        selectionState.update { it.copy(batchHideConfirm = false) }
        performBatchHide(allPhotos)
    }

    fun applyBatchScopeAction(
        allPhotos: List<TimelinePhoto>
    ) {
        val ids = TimelineSelectionExpansion.expandDisplayUnits(selectionState.value.selectedIds, allPhotos)
        if (ids.isEmpty()) return
        viewModelScope.launch {
            val changed = repository.markAsFoldedBatch(ids)
            applyOptimisticUserScopePatch(changed, UserScopeMutationHelper.Action.MoveToFolded)
            exitSelectionMode()
        }
    }

    fun reclassifySelected(
        allPhotos: List<TimelinePhoto>,
        chip: TimelineLibraryChip
    ) {
        val ids = TimelineSelectionExpansion.expandDisplayUnits(selectionState.value.selectedIds, allPhotos)
        if (ids.isEmpty()) return
        viewModelScope.launch {
            val changed = repository.reclassifyBatch(ids, chip)
            applyOptimisticUserScopePatch(changed, UserScopeMutationHelper.Action.Reclassify(chip))
            // No toast when the repository reports nothing changed, though selection mode still
            // ends.
            if (changed.isNotEmpty()) {
                _toast.value = TimelineToast.ReclassifyDone(chip)
            }
            exitSelectionMode()
        }
    }

    fun favoritePhoto(
        photoId: Long,
        isFavorite: Boolean
    ) {
        viewModelScope.launch {
            val changed = repository.favoriteBatch(listOf(photoId), isFavorite)
            applyOptimisticUserScopePatch(changed, UserScopeMutationHelper.Action.Favorite(isFavorite))
            if (changed.isNotEmpty()) {
                _toast.value = TimelineToast.FavoriteDone(isFavorite)
            }
        }
    }

}
