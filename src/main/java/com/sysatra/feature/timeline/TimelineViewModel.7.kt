package com.sysatra.feature.timeline

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class TimelineViewModel(
    internal val repository: TimelineRepository,
) : ViewModel() {

    private val _toast = MutableStateFlow<TimelineToast?>(null)
    private val _viewerHeroOrigin = MutableStateFlow<PhotoViewerHeroOrigin?>(null)
    private val _viewerPhotoId = MutableStateFlow<Long?>(null)
    private val _preferDuplicateCluster = MutableStateFlow(false)

    private companion object

    fun reclassifyPhoto(photoId: Long, chip: TimelineLibraryChip) {
        viewModelScope.launch {
            val ids = repository.reclassifyBatch(listOf(photoId), chip)
            applyOptimisticUserScopePatch(ids, UserScopeMutationHelper.Action.Reclassify(chip))
            // The patch above runs even when no ids come back. The toast only appears if at least
            // one photo was reclassified.
            if (ids.isNotEmpty()) {
                _toast.value = TimelineToast.ReclassifyDone(chip)
            }
        }
    }

    fun dismissViewer() {
        _viewerPhotoId.value = null
        _preferDuplicateCluster.value = false
        _viewerHeroOrigin.value = null
    }

    /**
     * The hero origin and duplicate-cluster preference are kept, unlike in dismissViewer.
     */
    fun navigateViewerToPhoto(photoId: Long) {
        _viewerPhotoId.value = photoId
    }

    fun mergePhotos(sourceId: Long, targetId: Long) {
        viewModelScope.launch {
            // Failures are swallowed, so a failed merge gives the user no toast or other signal.
            runCatching { applySceneMutation { repository.mergePhotos(sourceId, targetId) } }
        }
    }

    fun setBurstRepresentative(photoId: Long) {
        viewModelScope.launch {
            runCatching { applySceneMutation { repository.setBurstRepresentative(photoId) } }
        }
    }

    /** Persists a new canonical photo for the duplicate cluster. */
    fun setDuplicateRepresentative(photoId: Long) {
        viewModelScope.launch {
            runCatching { repository.setDuplicateRepresentative(photoId) }
        }
    }

    fun markNotDuplicate(photoId: Long) {
        viewModelScope.launch {
            // A thrown failure or a null outcome ends the coroutine here, with no patch and no
            // toast.
            val outcome = runCatching { repository.markNotDuplicate(photoId) }.getOrNull() ?: return@launch
            applyOptimisticDuplicateClusterPatch(outcome.affectedMediaIds, pinViewerPhotoId = photoId)
            _toast.value = TimelineToast.NotDuplicateRemoved(outcome)
        }
    }

    fun undoMarkNotDuplicate(outcome: DuplicatePairRejectOutcome) {
        viewModelScope.launch {
            val restored = runCatching { repository.undoMarkNotDuplicate(outcome) }.getOrNull()
            // Only an explicit true continues. False, null or a thrown failure leaves the
            // duplicate cluster unpatched.
            if (restored != true) return@launch
            applyOptimisticDuplicateClusterPatch(outcome.affectedMediaIds)
        }
    }

}
