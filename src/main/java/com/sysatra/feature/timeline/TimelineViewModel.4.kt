package com.sysatra.feature.timeline

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.datastore.TimelineFilterPreferencesStore
import com.sysatra.feature.common.LibraryScanProgressStore
import com.sysatra.feature.common.LibraryScanSchedulerGateway
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class TimelineViewModel(
    private val repository: TimelineRepository,
    private val snapshotStore: TimelineSnapshotStore,
    private val photoLocalityIndex: PhotoLocalityIndex,
    private val scanProgressStore: LibraryScanProgressStore,
    private val schedulerGateway: LibraryScanSchedulerGateway,
    private val filterPreferencesStore: TimelineFilterPreferencesStore,
) : ViewModel() {

    private val chipSelection = MutableStateFlow(TimelineChipSelection())
    private val filterTransitionUi = MutableStateFlow<TimelineUiState?>(null)
    private val gridCoreState: MutableStateFlow<TimelineGridCore>
    private val gridBuildMutex = Mutex()
    private val prefetchMutex = Mutex()
    private val filterSwitchRetryNonce = MutableStateFlow(0L)
    private val baseUiState: StateFlow<TimelineUiState>

    private companion object {
        const val prefetchPageSize = 200
        const val prefetchMaxPasses = 48
    }

    private suspend fun applyFilterSwitchImmediately(epoch: Long) {
        val inputs = captureFilterInputs()
        if (inputs.photos.isEmpty()) {
            return
        }
        if (!isFilterSwitchCurrent(epoch, inputs)) {
            return
        }

        // Re-check under the lock, since another switch may have finished while this one waited,
        // and this one must not overwrite its newer core.
        val bundle = gridBuildMutex.withLock {
            if (!isFilterSwitchCurrent(epoch, inputs)) {
                return
            }
            val currentCore = gridCoreState.value
            // An empty core has nothing to patch, so the switch is abandoned.
            if (currentCore.totalMediaCount == 0) {
                return
            }
            val showContentBanner = scanProgressStore.progress.value.showBanner
            val patchedCore =
                TimelineGridCoreFilterSwitcher.switchOrNull(
                    current = currentCore,
                    photos = inputs.photos,
                    chipSelection = inputs.chipSelection,
                    alwaysHideScreenshots = inputs.alwaysHideScreenshots,
                    videoSortOrder = inputs.videoSortOrder,
                )
            // A null from the switcher means the current core cannot be patched, so the grid is
            // rebuilt from the full photo list.
            val core =
                patchedCore ?: repository.buildGridCore(
                    photos = inputs.photos,
                    chipSelection = inputs.chipSelection,
                    alwaysHideScreenshots = inputs.alwaysHideScreenshots,
                    showContentBanner = showContentBanner,
                    videoSortOrder = inputs.videoSortOrder,
                )
            // The build may suspend, so a newer epoch can start meanwhile; a stale core is dropped
            // rather than published.
            if (!isFilterSwitchCurrent(epoch, inputs)) {
                return
            }
            gridCoreState.value = core
            GridBuildBundle(
                photos = inputs.photos,
                core = core,
                delta = TimelineSnapshotDelta.empty,
                usedPatch = true,
            )
        }

        if (!isFilterSwitchCurrent(epoch, inputs)) {
            return
        }
        // Prefer the transition UI already on screen so its sections are reused rather than older
        // base sections.
        val baseUi = filterTransitionUi.value ?: baseUiState.value
        val refreshed = repository.buildUiStateFromCore(
            core = bundle.core,
            localityLabels = photoLocalityIndex.localities.value,
            reuseSections = baseUi.sections.takeIf { it.isNotEmpty() },
            delta = TimelineSnapshotDelta.empty,
            hydrationInProgress = snapshotStore.isFullyHydrated.value,
            expandTailHydration = snapshotStore.isTailHydrating.value,
            usePatchAppend = true,
        )
        if (!isFilterSwitchCurrent(epoch, inputs)) {
            return
        }
        filterTransitionUi.value = refreshed
        // Recorded only after the UI is published, so the nonce marks the last epoch that fully
        // applied.
        filterSwitchRetryNonce.value = epoch
    }

    fun pauseLibraryScan() {
        schedulerGateway.pauseContentOrganizing()
    }

    fun resumeLibraryScan() {
        scanProgressStore.resume()
        schedulerGateway.scheduleIndexIfNeeded()
    }

    fun demoteTurboToBackground() {
        schedulerGateway.demoteTurboToBackground()
    }

    fun stopTurboScan() {
        schedulerGateway.stopTurboScan()
    }

    fun dismissCompletionCelebration() {
        scanProgressStore.dismissCompletionCelebration()
    }

    fun prefetchTimelineTail() {
        // tryLock keeps one prefetch loop running; a call made while one runs returns at once
        // instead of queuing.
        if (!prefetchMutex.tryLock()) return
        viewModelScope.launch {
            try {
                // Bounds one call to 48 pages of 200, at most 9600 loaded items.
                repeat(prefetchMaxPasses) {
                    if (!prefetchOneTimelinePage()) return@launch
                }
            } finally {
                // Runs on early return, failure and cancellation alike, so later prefetch calls
                // are not locked out.
                prefetchMutex.unlock()
            }
        }
    }

    private suspend fun prefetchOneTimelinePage(): Boolean {
        val published = snapshotStore.publishedPhotos.value
        if (published.isEmpty()) return false

        val chip = chipSelection.value.selected
        val total = repository.accessibleMediaCount.value
        val chipTotal = repository.libraryChipCounts.value.countFor(chip)
        if (!TimelineChipWindowPolicy.hasMore(chip, published, total, chipTotal)) {
            snapshotStore.markCaughtUp()
            return false
        }

        val imageCursor = TimelineMediaCursor.fromOldestAddedImages(published)
        val videoCursor = TimelineMediaCursor.fromOldestAddedVideos(published)
        // Neither images nor videos give a keyset start, so there is nothing to page from.
        if (imageCursor == null && videoCursor == null) return false

        snapshotStore.setTailHydrating(true)
        val publishedBefore = published.size
        val imageWatermark = imageCursor?.keysetAddedSeconds()
        val videoWatermark = videoCursor?.keysetAddedSeconds()
        val oldestTakenBefore = published.lastOrNull()?.dateTakenMillis
        Log.i(
            "MediaStoreRepository",
            "prefetch chip=$chip published=$publishedBefore imageAdded=$imageWatermark videoAdded=$videoWatermark oldestTaken=$oldestTakenBefore",
        )

        val tail = repository.loadMergedPage(
            imageCursor = imageCursor,
            videoCursor = videoCursor,
            pageSize = prefetchPageSize,
            chip = chip,
        )
        // Pages can overlap the published list; ids already shown are excluded from the merge.
        val seen = published.asSequence().map { it.id }.toHashSet()
        val appended = tail.filter { it.id !in seen }
        val next =
            if (appended.isEmpty()) published
            else (published + appended).sortedWith(
                compareByDescending<TimelinePhoto> { it.dateTakenMillis }.thenByDescending { it.id }
            )
        // A page that adds no new ids stops the loop, so an unmoving cursor cannot repeat the same
        // page until the pass limit.
        val hasMore = appended.isNotEmpty() &&
            TimelineChipWindowPolicy.hasMore(chip, next, total, chipTotal)
        Log.i(
            "MediaStoreRepository",
            "prefetch appended=${appended.size} next=${next.size} hasMore=$hasMore",
        )

        snapshotStore.appendPrefetchPage(
            pageItems = tail,
            hasMore = hasMore,
        )
        repository.appendToWindow(tail)
        return hasMore
    }

    fun selectChip(chip: TimelineLibraryChip) {
        cancelWeakSuggestSelection()
        invalidateDateJumpIntent()
        invalidatePhotoJumpIntent()
        val next = chipSelection.value.select(chip)
        // Selection is updated before the async save and reload so the immediate switch sees the
        // new chip.
        chipSelection.value = next
        scheduleImmediateFilterSwitch()
        viewModelScope.launch {
            filterPreferencesStore.saveChipSelection(next.selected.getPersistedRaw())
            reloadWindowForChip(next.selected)
        }
    }

}
