package com.sysatra.feature.timeline

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.datastore.TimelineFilterPreferencesStore
import com.sysatra.feature.mosaic.domain.MosaicComposeEntryKind
import com.sysatra.feature.mosaic.domain.MosaicComposePoolPolicy
import com.sysatra.feature.mosaic.domain.MosaicComposePresentation
import com.sysatra.feature.shared.EventAlbumAutoCollectCoordinator
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

// This file shows one part of the TimelineViewModel class. This part covers chip
// window reloads, video sort order, weak-suggest selection, and mosaic presentation
// from the current selection.
//
// Members used here and declared elsewhere in the class:
//   private fun scheduleImmediateFilterSwitch()
//   fun prefetchTimelineTail()
//   private suspend fun ensureAllLibraryChipForPhotoJump()
//   private fun settledAllLibrarySections(): List<TimelineSection>?
//   private fun invalidatePhotoJumpIntent()
//   private fun invalidateDateJumpIntent()
class TimelineViewModel(
    private val repository: TimelineRepository,
    private val snapshotStore: TimelineSnapshotStore,
    private val filterPreferencesStore: TimelineFilterPreferencesStore,
    private val eventAlbumAutoCollectCoordinator: EventAlbumAutoCollectCoordinator,
) : ViewModel() {
    private var weakSuggestJob: Job? = null
    private val chipSelection = MutableStateFlow(TimelineChipSelection(selected = TimelineLibraryChip.All))
    private val videoSortOrder = MutableStateFlow(TimelineVideoSortOrder.entries.first())
    private val selectionState = MutableStateFlow(TimelineSelectionState())
    private val _toast = MutableStateFlow<TimelineToast?>(null)
    private val _mosaicPresentation = MutableStateFlow<MosaicComposePresentation?>(null)
    private val _showMosaicNeedNineHint = MutableStateFlow(false)
    private val weakSuggestGeneration = AtomicLong(0L)
    private val weakSuggestSelectionActive = AtomicBoolean(false)
    private val _weakSuggestScrollTarget = MutableStateFlow<TimelineDateJumpScrollTarget?>(null)

    private suspend fun reloadWindowForChip(chip: TimelineLibraryChip) {
        val current = snapshotStore.publishedPhotos.value
        val mediaCount = repository.accessibleMediaCount.value
        val chipCount = repository.libraryChipCounts.value.countFor(chip)
        // A non-empty window that already covers the chip's count skips the head load entirely.
        if (current.isNotEmpty() && !TimelineChipWindowPolicy.hasMore(chip, current, mediaCount, chipCount)) {
            snapshotStore.markCaughtUp()
            return
        }
        val head = repository.loadChipHead(chip)
        val merged = TimelineChipWindowPolicy.mergeWindows(freshHead = head, currentWindow = current)
        val hasMore = TimelineChipWindowPolicy.hasMore(chip, merged, mediaCount, chipCount)
        snapshotStore.replacePublishedWindow(
            photos = merged,
            hasMore = hasMore,
        )
        repository.replaceWindow(merged)
        // The tail is prefetched only while the merged window is still short of the chip's count.
        if (hasMore) {
            prefetchTimelineTail()
        }
    }

    fun setVideoSortOrder(order: TimelineVideoSortOrder) {
        // Reselecting the same order returns early, so jump intents are not dropped and no filter
        // switch is scheduled.
        if (videoSortOrder.value == order) return
        invalidateDateJumpIntent()
        invalidatePhotoJumpIntent()
        videoSortOrder.value = order
        scheduleImmediateFilterSwitch()
        viewModelScope.launch {
            filterPreferencesStore.saveVideoSortOrder(order.persistedRaw)
        }
    }

    fun enterSelectionMode() {
        selectionState.value = TimelineSelectionState(isActive = true)
    }

    fun beginWeakSuggestSelection(mediaIds: List<Long>) {
        // Clearing any earlier request first means only one suggest job owns the active flag and
        // the scroll target at a time.
        cancelWeakSuggestSelection()
        if (mediaIds.isEmpty()) {
            _toast.value = TimelineToast.RecommendUnavailable
            return
        }
        // Each request takes a fresh generation. The loop, the post-loop checks and the finally
        // block compare against it, so work from an older request never writes state once a newer
        // one has started. The scroll target carries it too.
        val generation = weakSuggestGeneration.incrementAndGet()
        weakSuggestSelectionActive.set(true)
        weakSuggestJob =
            viewModelScope.launch {
                try {
                    ensureAllLibraryChipForPhotoJump()
                    var visibleIds: List<Long> = emptyList()
                    var anchorIndex: Int? = null
                    // With the 250 ms poll interval, an 8 s deadline allows about 32 checks before
                    // giving up.
                    val deadline = System.currentTimeMillis() + 8_000L
                    // Poll until the suggested items are laid out in the All library, or the deadline passes.
                    while (isActive && weakSuggestGeneration.get() == generation) {
                        if (chipSelection.value.selected != TimelineLibraryChip.All) {
                            return@launch
                        }
                        val sections = settledAllLibrarySections()
                        if (sections != null) {
                            visibleIds = TimelineWeakSuggestLanding.visibleIds(sections, mediaIds)
                            anchorIndex = TimelineWeakSuggestLanding.lazyIndexOfFirst(sections, visibleIds)
                            if (visibleIds.isNotEmpty() && anchorIndex != null) {
                                break
                            }
                        }
                        if (System.currentTimeMillis() >= deadline) break
                        delay(PHOTO_JUMP_POLL_INTERVAL_MS)
                    }
                    // The loop can end because the generation changed, because of the deadline, or
                    // because ids were found, so the outcome is checked again here.
                    if (weakSuggestGeneration.get() != generation) return@launch
                    if (chipSelection.value.selected != TimelineLibraryChip.All) return@launch
                    // Reaching the deadline without a laid-out anchor lands here. Selection mode
                    // is left instead of showing an empty selection.
                    if (visibleIds.isEmpty() || anchorIndex == null) {
                        _toast.value = TimelineToast.RecommendUnavailable
                        exitSelectionMode()
                        return@launch
                    }
                    selectionState.value = TimelineSelectionState(
                        isActive = true,
                        selectedIds = visibleIds.toSet(),
                        orderedIds = visibleIds,
                    )
                    _weakSuggestScrollTarget.value = TimelineDateJumpScrollTarget(
                        generation = generation,
                        anchorIndex = anchorIndex,
                    )
                } finally {
                    // The finally block also runs on cancellation. The guard stops a stale job
                    // from nulling the job or flag of a newer request.
                    if (weakSuggestGeneration.get() == generation) {
                        weakSuggestSelectionActive.set(false)
                        weakSuggestJob = null
                    }
                }
            }
    }

    fun isWeakSuggestSelectionActive(): Boolean = weakSuggestSelectionActive.get()

    private fun cancelWeakSuggestSelection() {
        if (weakSuggestJob == null && !weakSuggestSelectionActive.get() && _weakSuggestScrollTarget.value == null) {
            return
        }
        // Bumping the generation stops a running loop at its next check even before cancellation
        // reaches it. It also keeps that job's finally block from clearing flags owned by the next
        // request.
        weakSuggestGeneration.incrementAndGet()
        weakSuggestJob?.cancel()
        weakSuggestJob = null
        weakSuggestSelectionActive.set(false)
        _weakSuggestScrollTarget.value = null
    }

    fun exitSelectionMode() {
        selectionState.value = TimelineSelectionState()
    }

    fun presentMosaicFromSelection(viewerPhotos: List<TimelinePhoto>) {
        val selected = selectionState.value.selectedIds
        if (selected.isEmpty()) return
        // Videos are recognised only from viewerPhotos. A selected id missing from that list is
        // kept as if it were a photo.
        val videoIds = viewerPhotos
            .asSequence()
            .filter { it.isVideo }
            .map { it.id }
            .toSet()
        val orderedStrings = selected
            .filter { it !in videoIds }
            .map { it.toString() }
        val plan =
            MosaicComposePoolPolicy.plan(
                MosaicComposeEntryKind.TimelineSelection(orderedStrings),
            )
        if (plan == null) {
            _toast.value =
                TimelineToast.Res(com.sysatra.feature.mosaic.R.string.mosaic_selection_unavailable)
            return
        }
        // A plan that still needs expand confirmation shows the hint instead of the sheet.
        if (plan.pendingExpandConfirm != null) {
            _showMosaicNeedNineHint.value = true
            return
        }
        _mosaicPresentation.value = MosaicComposePresentation(plan)
    }

    fun dismissMosaicSheet() {
        _mosaicPresentation.value = null
        _showMosaicNeedNineHint.value = false
    }

    fun dismissMosaicNeedNineHint() {
        _showMosaicNeedNineHint.value = false
    }

    fun onMosaicSaved(mediaId: Long) {
        // The saved mosaic is reported as app-written so the auto-collect coordinator ignores it.
        eventAlbumAutoCollectCoordinator.ignoreAppWrittenAsset(mediaId.toString())
    }

    private companion object {
        private const val PHOTO_JUMP_POLL_INTERVAL_MS = 250L
    }
}
