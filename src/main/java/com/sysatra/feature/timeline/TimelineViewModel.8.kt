package com.sysatra.feature.timeline

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.feature.common.LibraryScanProgressStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class TimelineViewModel(
    private val repository: TimelineRepository,
    snapshotStore: TimelineSnapshotStore,
    private val photoLocalityIndex: PhotoLocalityIndex,
    settingStore: SettingStore,
    private val scanProgressStore: LibraryScanProgressStore,
) : ViewModel() {

    private val chipSelection = MutableStateFlow(TimelineChipSelection())
    private val videoSortOrder = MutableStateFlow(TimelineVideoSortOrder.NEWEST_TO_OLDEST)
    private val gridCoreState = MutableStateFlow<TimelineGridCore?>(null)
    private val scenePatchOverlay = MutableStateFlow<TimelineUiState?>(null)
    private val filterTransitionUi = MutableStateFlow<TimelineUiState?>(null)
    private val snapshotStore = snapshotStore
    private val alwaysHideScreenshots: StateFlow<Boolean> =
        settingStore.alwaysHideScreenshots
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    private val _toast = MutableStateFlow<TimelineToast?>(null)

    // String ids of media already purged from the library
    private val purgedCleanIds = MutableStateFlow<Set<String>>(emptySet())

    private val baseUiState: StateFlow<TimelineUiState> = MutableStateFlow(TimelineUiState())

    fun detachFromScene(photoId: Long, onStayId: (Long) -> Unit = {}) {
        viewModelScope.launch {
            val stayId = repository.detachFromScene(photoId)
            onStayId(stayId)
        }
    }

    fun markAsFolded(photoId: Long) {
        viewModelScope.launch {
            // If the batch call throws, no patch is applied, the viewer stays open and the error
            // is dropped.
            runCatching {
                val ids = repository.markAsFoldedBatch(listOf(photoId))
                applyOptimisticUserScopePatch(ids, UserScopeMutationHelper.Action.MoveToFolded)
                dismissViewer()
            }
        }
    }
    fun markAsPhoto(photoId: Long) {
        viewModelScope.launch {
            runCatching {
                val ids = repository.markAsPhotoBatch(listOf(photoId))
                applyOptimisticUserScopePatch(ids, UserScopeMutationHelper.Action.MoveToPhotos)
            }
        }
    }
    fun addToPrintQueue(photoIds: List<Long>) {
        viewModelScope.launch {
            // On failure the current toast is left unchanged.
            runCatching { _toast.value = TimelineToast.PrintQueue(repository.addToPrintQueue(photoIds)) }
        }
    }
    fun clearToast() { _toast.value = null }
    fun showToast(toast: TimelineToast) { _toast.value = toast }

    fun completeLibraryDelete(mediaIds: List<Long>, onDone: () -> Unit = {}) {
        // An empty list calls onDone at once, without launching a coroutine.
        if (mediaIds.isEmpty()) { onDone(); return }
        viewModelScope.launch {
            applyLibraryDeleteLocally(mediaIds)
            onDone()
        }
    }
    fun reconcileLibraryDelete(mediaIds: List<Long>, onPurged: (List<Long>) -> Unit = {}) {
        // Unlike completeLibraryDelete, an empty list returns without calling the callback.
        if (mediaIds.isEmpty()) return
        viewModelScope.launch {
            applyLibraryDeleteLocally(mediaIds)
            onPurged(mediaIds)
        }
    }

    // Drops deleted media from the published snapshot and rebuilds the grid in place
    private suspend fun applyLibraryDeleteLocally(mediaIds: List<Long>) {
        // Order matters: storage is purged first, then the published snapshot drops the ids, so
        // the photos read below already exclude them.
        repository.purgeDeletedAssets(mediaIds)
        purgedCleanIds.update { it + mediaIds.map(Long::toString) }
        snapshotStore.publishOptimisticRemovals(mediaIds)
        // Clears any in-flight filter transition so it cannot show the deleted media again.
        filterTransitionUi.value = null
        val photos = snapshotStore.publishedPhotos.value
        // With no photos left the overlay is cleared and the grid core keeps its previous value.
        if (photos.isEmpty()) { scenePatchOverlay.value = null; return }
        val core = repository.buildGridCore(photos, chipSelection.value, alwaysHideScreenshots.value, scanProgressStore.progress.value.showBanner, videoSortOrder.value)
        gridCoreState.value = core
        scenePatchOverlay.value = repository.buildUiStateFromCore(core, photoLocalityIndex.localities.value, baseUiState.value.sections)
    }
}
