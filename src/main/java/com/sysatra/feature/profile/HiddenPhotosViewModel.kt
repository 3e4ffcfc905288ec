/*
 * Backs the hidden-photos screen by merging the repository's timeline photos with resolved
 * localities into one UI state, while separate flows hold selection mode, the photo open in the
 * viewer and a pending toast. An init collector asks the locality index to resolve places for the
 * hidden subset on every timeline emission, which then feeds the combined state. Single and batch
 * actions call the repository inside viewModelScope, then set a toast and either dismiss the
 * viewer or leave selection mode.
 */
package com.sysatra.feature.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.feature.timeline.HiddenPhotosUiState
import com.sysatra.feature.timeline.PhotoContentKind
import com.sysatra.feature.timeline.PhotoLocalityIndex
import com.sysatra.feature.timeline.TimelinePhoto
import com.sysatra.feature.timeline.TimelineRecordQuery
import com.sysatra.feature.timeline.TimelineRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class HiddenPhotosViewModel @Inject constructor(
    private val repository: TimelineRepository,
    private val photoLocalityIndex: PhotoLocalityIndex,
) : ViewModel() {
    private val _screenState = MutableStateFlow(HiddenPhotosScreenState())
    val screenState: StateFlow<HiddenPhotosScreenState> = _screenState.asStateFlow()

    /**
     * Upstream collection runs only while the UI subscribes and stays alive 5000 ms after the last
     * subscriber leaves. Before the first emission, subscribers see an empty HiddenPhotosUiState.
     */
    val photosState: StateFlow<HiddenPhotosUiState> = combine(
        repository.timelinePhotos,
        photoLocalityIndex.localities,
    ) { photos, localityMap ->
        repository.buildHiddenUiState(photos, localityMap)
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5000),
        initialValue = HiddenPhotosUiState(),
    )

    init {
        // Resolve localities for hidden photos whenever the timeline changes
        viewModelScope.launch {
            // This collector runs for the whole ViewModel lifetime, whether or not anything
            // subscribes to photosState.
            repository.timelinePhotos.collect { photos ->
                photoLocalityIndex.resolveForPhotos(TimelineRecordQuery.filterHidden(photos))
            }
        }
    }

    private val _viewerPhotoId = MutableStateFlow<Long?>(null)
    val viewerPhotoId: StateFlow<Long?> = _viewerPhotoId.asStateFlow()

    fun openPhoto(photoId: Long) { _viewerPhotoId.value = photoId }
    fun dismissViewer() { _viewerPhotoId.value = null }

    fun enterSelectionMode() {
        _screenState.update { it.copy(isSelectionMode = true, selectedIds = emptySet()) }
    }

    fun exitSelectionMode() {
        _screenState.update { it.copy(isSelectionMode = false, selectedIds = emptySet()) }
    }

    fun toggleSelection(photoId: Long) {
        _screenState.update { state ->
            val newSelected = state.selectedIds.toMutableSet()
            // Works on a copy, so the previous state's set is never mutated inside the update
            // lambda.
            if (photoId in newSelected) newSelected.remove(photoId) else newSelected.add(photoId)
            state.copy(selectedIds = newSelected)
        }
    }

    fun toggleSelectAll(allIds: List<Long>) {
        _screenState.update { state ->
            val newSelected = if (state.selectedIds.size == allIds.size) emptySet()
            else allIds.toSet()
            state.copy(selectedIds = newSelected)
        }
    }

    fun unhidePhoto(photoId: Long, allPhotos: List<TimelinePhoto> = emptyList()) {
        viewModelScope.launch {
            repository.unhide(photoId)
            // allPhotos defaults to empty, in which case no photo is found and the generic
            // Unhidden toast is shown.
            val photo = allPhotos.find { it.id == photoId }
            showToast(photo?.let { unhideToast(listOf(it)) } ?: HiddenPhotosToast.Unhidden)
            // The viewer closes only after the repository call returns, and only if it still shows
            // this photo.
            if (_viewerPhotoId.value == photoId) dismissViewer()
        }
    }

    fun unhideSelected(allPhotos: List<TimelinePhoto>) {
        // The selection is read when the function is called, before launching. Ids missing from
        // allPhotos are dropped, and an empty result does nothing.
        val selected = allPhotos.filter { it.id in _screenState.value.selectedIds }
        if (selected.isEmpty()) return
        viewModelScope.launch {
            repository.unhideBatch(selected.map { it.id })
            // A single photo gets the kind-specific toast, while more get a count: 4 photos give
            // UnhiddenCount(4).
            showToast(if (selected.size == 1) unhideToast(selected) else HiddenPhotosToast.UnhiddenCount(selected.size))
            // Runs only after the batch call completes. If that call throws, the selection and
            // toast stay unchanged.
            exitSelectionMode()
        }
    }

    fun moveToFolded(photoId: Long) {
        viewModelScope.launch {
            repository.moveToFoldedFromHidden(photoId)
            showToast(HiddenPhotosToast.MovedToFolded)
            if (_viewerPhotoId.value == photoId) dismissViewer()
        }
    }

    fun moveToFoldedSelected(allPhotos: List<TimelinePhoto>) {
        val selected = allPhotos.filter { it.id in _screenState.value.selectedIds }
        if (selected.isEmpty()) return
        viewModelScope.launch {
            repository.moveToFoldedFromHiddenBatch(selected.map { it.id })
            showToast(if (selected.size == 1) HiddenPhotosToast.MovedToFolded else HiddenPhotosToast.MovedToFoldedCount(selected.size))
            exitSelectionMode()
        }
    }

    fun clearToast() {
        _screenState.update { it.copy(toast = null) }
    }

    /**
     * Overwrites any toast not yet cleared; toasts are not queued.
     */
    private fun showToast(toast: HiddenPhotosToast) {
        _screenState.update { it.copy(toast = toast) }
    }

    private fun unhideToast(photos: List<TimelinePhoto>): HiddenPhotosToast {
        // Only the first photo decides the message. Screen captures, and shouldFold photos that
        // the user has neither marked as a photo nor overridden with "keep", give
        // RestoredToFolded. Other photos give RestoredToPhotos.
        val photo = photos.firstOrNull() ?: return HiddenPhotosToast.Unhidden
        val screenshot = photo.contentKind == PhotoContentKind.ScreenCapture
        val farewell = photo.shouldFold &&
            !photo.userMarkedAsPhoto &&
            photo.userOverrideRaw != "keep"
        return when {
            screenshot || farewell -> HiddenPhotosToast.RestoredToFolded
            else -> HiddenPhotosToast.RestoredToPhotos
        }
    }
}
