/*
 * Runs the detail screen for one named person, found by the display name stored in saved state,
 * and publishes everything the screen shows as one StateFlow that each action changes by copying.
 * reload fetches fresh repository state, picks the matching group and fills in photos, new-photo
 * highlights, location summary, move targets and the share and me flags. The unsorted photo list
 * is held in a field, so a sort change or a local removal can re-sort without fetching again.
 * Edits call the repository and then reload, often silently so the loading spinner stays hidden.
 * Turning sharing on goes through a one-time onboarding sheet before the change is sent.
 */
package com.sysatra.feature.people

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.feature.timeline.TimelinePhoto
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class PersonDetailViewModel @Inject constructor(
    private val savedStateHandle: SavedStateHandle,
    private val repository: PeopleRepository,
    private val namingPipeline: PersonNamingPipeline,
    private val shareOnboardingStore: PeopleShareOnboardingStore,
    private val sortStore: PersonDetailSortStore,
) : ViewModel() {

    /**
     * A var because a successful rename changes which group later reloads look up.
     */
    private var displayName: String = savedStateHandle["displayName"] ?: ""

    private val _uiState = MutableStateFlow(PersonDetailUiState())
    val uiState: StateFlow<PersonDetailUiState> = _uiState.asStateFlow()

    /**
     * Photos in the order the repository returned them. uiState.photos is the sorted view of this
     * list, and removals update this list before re-sorting so the two stay in step.
     */
    private var unsortedPhotos: List<PersonPhotoItem> = emptyList()

    /**
     * The stored direction is applied before reload in the same coroutine, so the first photo list
     * is already sorted the stored way.
     */
    init {
        viewModelScope.launch {
            val persistedDirection = sortStore.sortDirection()
            _uiState.update { it.copy(sortDirection = persistedDirection) }
            reload()
        }
    }

    fun load() {
        viewModelScope.launch { reload() }
    }

    /**
     * With silent set, isLoading and saveError are left alone, which lets follow-up refreshes
     * after an edit keep the grid and any error on screen. If no named group matches, the state is
     * cleared to an empty person with the viewer closed.
     */
    private suspend fun reload(silent: Boolean = false) {
        if (!silent) {
            _uiState.update { it.copy(isLoading = true, saveError = null) }
        }
        val state = repository.refresh()
        // Matching ignores case, so a group shown as "Anna" is found for a stored name of "anna".
        val group = state.namedGroups.firstOrNull {
            it.displayName.equals(displayName, ignoreCase = true)
        } ?: run {
            unsortedPhotos = emptyList()
            _uiState.update {
                it.copy(
                    group = null,
                    photos = emptyList(),
                    isLoading = false,
                    viewerPhotoId = null,
                    hasMoveTargets = false,
                )
            }
            return
        }
        val photos = repository.photosForGroup(group)
        unsortedPhotos = photos
        val newPhotoIds = repository.computeUnseenCounts(listOf(group))
        // The count for this group is taken as the number of leading photos, in repository order,
        // that are new. For example, a count of 2 with photos [a, b, c] highlights a and b
        // whatever the sort direction.
        val newPhotosStart = newPhotoIds[group.id] ?: 0
        val newPhotoIdsSet = photos.take(newPhotosStart).map { it.mediaId }.toSet()
        val shared = namingPipeline.isSharedWithFamily(group.displayName)
        val (meKey, meDisplayName) = namingPipeline.meIdentity()
        // Read from the state, so the direction applied in init or setSortDirection carries over
        // to every reload.
        val sortDirection = _uiState.value.sortDirection
        // hasMoveTargets is true only when another named group exists. The open viewer photo is
        // kept only if it is still among the new photos, otherwise the viewer closes.
        _uiState.update {
            it.copy(
                group = group,
                photos = PersonDetailPhotoSort.apply(photos, sortDirection),
                isLoading = false,
                unseenCount = newPhotosStart,
                highlightMediaIds = newPhotoIdsSet,
                locationSummary = PersonLocationSummary.summarize(photos),
                hasMoveTargets = state.namedGroups.any { other -> other.id != group.id },
                isMe = MePersonIdentity.isMe(group, meKey, meDisplayName),
                viewerPhotoId = it.viewerPhotoId?.takeIf { id -> photos.any { item -> item.mediaId == id } },
                isSharedWithFamily = shared,
            )
        }
    }

    fun setSortDirection(direction: PhotoTakenSortDirection) {
        // Selecting the current direction again does nothing, which skips the re-sort and the
        // store write.
        if (_uiState.value.sortDirection == direction) return
        _uiState.update { current ->
            current.copy(
                sortDirection = direction,
                photos = PersonDetailPhotoSort.apply(unsortedPhotos, direction),
            )
        }
        // The change is stored after the UI has been re-sorted, so the screen does not wait on the
        // write.
        viewModelScope.launch {
            sortStore.setSortDirection(direction)
        }
    }

    /**
     * Highlights and the unseen count are cleared only after the repository has recorded the
     * person as seen.
     */
    fun markNewPhotosSeen() {
        val group = _uiState.value.group ?: return
        viewModelScope.launch {
            repository.markPersonSeen(group.displayName)
            _uiState.update { it.copy(unseenCount = 0, highlightMediaIds = emptySet()) }
        }
    }

    fun showMergePicker() {
        // Refreshes again so the picker lists current groups. The current group is left out, and
        // if no group is loaded, excludeId is null and every group is offered.
        viewModelScope.launch {
            val state = repository.refresh()
            val excludeId = _uiState.value.group?.id
            val candidates = state.namedGroups.filter { it.id != excludeId }
            _uiState.update {
                it.copy(
                    showMergePicker = true,
                    mergeTargets = candidates,
                )
            }
        }
    }

    fun dismissMergePicker() {
        _uiState.update { it.copy(showMergePicker = false, mergeTargets = emptyList()) }
    }

    /**
     * The picker closes whether or not the move worked. A positive count shows a toast and does a
     * full load, while zero sets MergeFailed and leaves the list as it is.
     */
    fun moveSelectedPhotos(mediaIds: Set<Long>, target: NamedGroup) {
        val group = _uiState.value.group ?: return
        if (mediaIds.isEmpty()) return
        viewModelScope.launch {
            val moved = repository.movePhotosToNamedGroup(group, mediaIds, target)
            dismissMergePicker()
            if (moved > 0) {
                _uiState.update { it.copy(toast = PeopleToast.MovedPhotos(moved, target.displayName)) }
                load()
            } else {
                _uiState.update { it.copy(saveError = PeopleSaveError.MergeFailed) }
            }
        }
    }

    /**
     * On success the new name is saved both in the field and in saved state before loading, since
     * load looks the person up by that name. On failure the old name stays and RenameFailed is
     * shown.
     */
    fun rename(newName: String) {
        val group = _uiState.value.group ?: return
        viewModelScope.launch {
            val ok = repository.renameGroup(group.displayName, newName)
            if (ok) {
                displayName = newName
                // Kept in the saved state too, so a restored screen finds the renamed person.
                savedStateHandle["displayName"] = newName
                load()
            }
            else _uiState.update { it.copy(saveError = PeopleSaveError.RenameFailed) }
        }
    }

    /**
     * Turning sharing off is committed at once. Turning it on shows the onboarding sheet first
     * unless it has been seen before.
     */
    fun onShareToggleRequested(shared: Boolean) {
        if (!shared) {
            commitShareToggle(false)
            return
        }
        viewModelScope.launch {
            if (shareOnboardingStore.hasSeenOnboarding()) {
                commitShareToggle(true)
            } else {
                _uiState.update { it.copy(showShareOnboarding = true) }
            }
        }
    }

    fun dismissShareOnboarding() {
        _uiState.update { it.copy(showShareOnboarding = false) }
    }

    /**
     * The sheet is marked as seen before committing, so later enables go straight through.
     */
    fun confirmShareOnboarding() {
        viewModelScope.launch {
            shareOnboardingStore.markOnboardingSeen()
            _uiState.update { it.copy(showShareOnboarding = false) }
            commitShareToggle(true)
        }
    }

    /**
     * Works optimistically: the switch flips at once, then the result's effectiveShared replaces
     * it, so a rejected change flips the switch back. Both the error and the toast are derived
     * from the result kind together with the requested value.
     */
    private fun commitShareToggle(shared: Boolean) {
        val group = _uiState.value.group ?: return
        val displayName = group.displayName ?: return
        _uiState.update { it.copy(isSharedWithFamily = shared, saveError = null) }
        viewModelScope.launch {
            val result = namingPipeline.setSharedWithFamily(displayName, shared)
            _uiState.update {
                it.copy(
                    isSharedWithFamily = result.effectiveShared,
                    saveError = PersonShareNotice.error(result.kind, shared),
                    toast = PersonShareNotice.toast(result.kind, shared),
                )
            }
        }
    }

    fun openPhoto(photoId: Long) {
        _uiState.update { it.copy(viewerPhotoId = photoId) }
    }

    fun dismissViewer() {
        _uiState.update { it.copy(viewerPhotoId = null) }
    }

    /**
     * Only a successful change leads to a silent reload. A failure shows nothing.
     */
    fun setAsPersonCover(mediaId: Long) {
        val group = _uiState.value.group ?: return
        viewModelScope.launch {
            if (repository.setPersonCover(group, mediaId)) {
                reload(silent = true)
            }
        }
    }

    /**
     * The next viewer photo is worked out from the sorted list before removal, so the viewer moves
     * to a neighbour in the order on screen. The photo is removed locally first for an immediate
     * update, then a silent reload syncs with the repository.
     */
    fun dismissPhotoFromPerson(mediaId: Long) {
        val group = _uiState.value.group ?: return
        viewModelScope.launch {
            if (!repository.dismissPhotoFromGroup(group, mediaId)) {
                _uiState.update { it.copy(saveError = PeopleSaveError.SaveFailed) }
                return@launch
            }
            val nextMediaId = PersonDetailPhotoSort.neighborAfterRemoval(_uiState.value.photos, mediaId)
            val removedFromAll = unsortedPhotos.filter { it.mediaId != mediaId }
            unsortedPhotos = removedFromAll
            _uiState.update {
                it.copy(
                    photos = PersonDetailPhotoSort.apply(removedFromAll, it.sortDirection),
                    viewerPhotoId = nextMediaId,
                    toast = PeopleToast.RemovedFromPerson(group.displayName),
                )
            }
            reload(silent = true)
        }
    }

    /**
     * Only selected ids that are among the photos shown become candidates. If none match, no
     * dialog opens.
     */
    fun requestRemoveSelectedPhotos(mediaIds: Set<Long>) {
        if (mediaIds.isEmpty()) return
        val candidates = PersonDetailBulkRemove.candidates(_uiState.value.photos, mediaIds)
        if (candidates.isEmpty()) return
        _uiState.update { it.copy(bulkRemoveCandidates = candidates, saveError = null) }
    }

    fun dismissBulkRemove() {
        _uiState.update { it.copy(bulkRemoveCandidates = null, bulkRemoveBusy = false) }
    }

    /**
     * bulkRemoveBusy is set while the repository call runs. On failure the candidates are kept, so
     * the dialog stays open with SaveFailed. On success the remaining photos are re-sorted
     * locally, the dialog closes, and a silent reload follows.
     */
    fun confirmBulkRemove(mediaIds: Set<Long>) {
        val group = _uiState.value.group ?: return
        if (mediaIds.isEmpty()) {
            dismissBulkRemove()
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(saveError = null, bulkRemoveBusy = true) }
            val removed = repository.dismissPhotosFromGroup(group, mediaIds)
            if (removed <= 0) {
                _uiState.update {
                    it.copy(
                        bulkRemoveBusy = false,
                        saveError = PeopleSaveError.SaveFailed,
                    )
                }
                return@launch
            }
            val remaining = PersonDetailBulkRemove.remaining(unsortedPhotos, mediaIds)
            unsortedPhotos = remaining
            _uiState.update {
                it.copy(
                    photos = PersonDetailPhotoSort.apply(remaining, it.sortDirection),
                    bulkRemoveBusy = false,
                    toast = PeopleToast.RemovedPhotos(removed),
                    bulkRemoveCandidates = null,
                )
            }
            reload(silent = true)
        }
    }

    /**
     * Follows the sorted list on screen, so paging in the viewer matches the grid order.
     */
    fun toTimelinePhotos(): List<TimelinePhoto> = uiState.value.photos.toTimelinePhotos()

    fun startAddMore() {
        val group = _uiState.value.group ?: return
        viewModelScope.launch {
            // Shows the sheet as loading right away and clears any earlier error while the
            // candidates are fetched.
            _uiState.update { it.copy(addMoreSheet = AddMoreSheetState.Loading, saveError = null) }
            val candidates = repository.recallAddMore(group)
            // If the sheet was dismissed or replaced while fetching, the result is dropped rather
            // than reopening the sheet.
            _uiState.update { current ->
                if (current.addMoreSheet !is AddMoreSheetState.Loading) return@update current
                current.copy(
                    addMoreSheet = if (candidates.isEmpty()) {
                        AddMoreSheetState.Empty
                    } else {
                        AddMoreSheetState.Ready(candidates)
                    },
                )
            }
        }
    }

    fun dismissAddMore() {
        _uiState.update { it.copy(addMoreSheet = null) }
    }

    /**
     * Only works from a Ready sheet, and only with candidates from that sheet whose ids were
     * chosen. An empty selection just closes the sheet. The sheet closes after the call, and a
     * reload happens only when at least one face was assigned; otherwise SaveFailed is set.
     */
    fun confirmAddMore(ids: Set<String>) {
        val group = _uiState.value.group ?: return
        val ready = _uiState.value.addMoreSheet as? AddMoreSheetState.Ready ?: return
        val selected = ready.candidates.filter { it.id in ids }
        if (selected.isEmpty()) {
            dismissAddMore()
            return
        }
        viewModelScope.launch {
            val assigned = repository.addFacesToPerson(group, selected)
            _uiState.update {
                it.copy(
                    addMoreSheet = null,
                    toast = if (assigned > 0) PeopleToast.AddedPhotos(assigned, group.displayName) else null,
                    saveError = if (assigned <= 0) PeopleSaveError.SaveFailed else null,
                )
            }
            if (assigned > 0) {
                reload(silent = true)
            }
        }
    }

    fun clearSaveError() {
        _uiState.update { it.copy(saveError = null) }
    }

    fun clearToast() {
        _uiState.update { it.copy(toast = null) }
    }
}

/** The viewer's photos, in this list's order. */
internal fun List<PersonPhotoItem>.toTimelinePhotos(): List<TimelinePhoto> =
    map { item ->
        TimelinePhoto(
            id = item.mediaId,
            uri = item.uri,
            dateTakenMillis = item.dateTakenMillis,
            displayName = null,
            width = item.width,
            height = item.height,
            latitude = item.latitude,
            longitude = item.longitude,
        )
    }
