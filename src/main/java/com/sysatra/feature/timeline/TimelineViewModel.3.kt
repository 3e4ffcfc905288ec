package com.sysatra.feature.timeline

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.feature.common.GridScrollPerformanceGate
import com.sysatra.feature.common.LibraryCapabilityProgressSnapshot
import com.sysatra.feature.common.LibraryScanProgress
import com.sysatra.feature.common.PlaceCoverageSnapshot
import com.sysatra.feature.mosaic.domain.MosaicComposePresentation
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class TimelineViewModel(
    private val repository: TimelineRepository,
) : ViewModel() {
    private val snapshotStore: TimelineSnapshotStore

    private val chipSelection: MutableStateFlow<TimelineChipSelection>
    private val videoSortOrder: MutableStateFlow<TimelineVideoSortOrder>

    private val _gridCoreState: MutableStateFlow<TimelineGridCore>
    private val gridBuildMutex = Mutex()
    private val filterSwitchEpoch = AtomicLong(0L)
    private var filterSwitchJob: Job? = null

    val scanProgress: StateFlow<LibraryScanProgress>
    val placeCoverage: StateFlow<PlaceCoverageSnapshot>
    val capabilityProgress: StateFlow<LibraryCapabilityProgressSnapshot>
    val accessibleMediaCount: StateFlow<Int>
    private val alwaysHideScreenshots: StateFlow<Boolean>
    val selectedChipSelection: StateFlow<TimelineChipSelection>
    val videoSortOrderFlow: StateFlow<TimelineVideoSortOrder>
    val selection: StateFlow<TimelineSelectionState>
    val canSetPlace: StateFlow<Boolean>
    val hasEditableCurrentDraft: StateFlow<Boolean>
    val toast: StateFlow<TimelineToast>
    val mosaicPresentation: StateFlow<MosaicComposePresentation>
    val showMosaicNeedNineHint: StateFlow<Boolean>
    val publishedMediaIds: StateFlow<Set<String>>
    val dateJumpProgressVisible: StateFlow<Boolean>
    val dateJumpScrollTarget: StateFlow<TimelineDateJumpScrollTarget>
    val photoJumpProgressVisible: StateFlow<Boolean>
    val photoJumpScrollTarget: StateFlow<TimelineDateJumpScrollTarget>
    val weakSuggestScrollTarget: StateFlow<TimelineDateJumpScrollTarget>
    val uiState: StateFlow<TimelineUiState>
    val duplicateCleanPlan: StateFlow<DuplicateCleanPlan>

    private suspend fun buildGridBundle(context: GridBuildContext): GridBuildBundle? {
        // While a filter switch job is running, this build is skipped and returns null, leaving
        // that job to produce the grid.
        if (filterSwitchJob?.isActive == true) return null
        return gridBuildMutex.withLock {
            val inputs = context.inputs
            // The inputs were captured before the lock was acquired. If the selection changed
            // while waiting, they are stale and nothing is built.
            if (!matchesFilterInputs(inputs)) return@withLock null

            val snapshotDelta = context.delta
            val currentGrid = _gridCoreState.value
            // A grid with totalMediaCount of 0 is never treated as a filter switch. It goes
            // through the patch or full-build path instead.
            val filterChanged =
                currentGrid.totalMediaCount > 0 &&
                    (
                        currentGrid.chipSelection != inputs.chipSelection ||
                            currentGrid.videoSortOrder != inputs.videoSortOrder
                        )
            // This only applies before full hydration. Once hydrated, insert-only deltas wait for
            // scrolling to settle like any other rebuild.
            val insertOnlyDelta =
                !context.isFullyHydrated &&
                    snapshotDelta.kind == TimelineSnapshotDelta.Kind.Incremental &&
                    snapshotDelta.insertedIds.isNotEmpty() &&
                    snapshotDelta.removedIds.isEmpty()

            // Filter switches and insert-only background deltas are applied right away;
            // other rebuilds wait until grid scrolling has settled.
            if (!filterChanged && !insertOnlyDelta) {
                // This waits while holding gridBuildMutex, so any other build queues behind it
                // until scrolling is idle.
                GridScrollPerformanceGate.waitUntilIdle()
            }

            val nextGrid =
                (
                    if (filterChanged) {
                        // A null result from the switcher also falls back to the full repository
                        // build below.
                        TimelineGridCoreFilterSwitcher.switchOrNull(
                            current = currentGrid,
                            photos = inputs.photos,
                            chipSelection = inputs.chipSelection,
                            alwaysHideScreenshots = inputs.alwaysHideScreenshots,
                            videoSortOrder = inputs.videoSortOrder,
                        )
                    } else {
                        // Patching needs an incremental, non-empty delta on a non-empty grid with
                        // the same chip. Otherwise this yields null and the repository builds the
                        // grid from scratch.
                        currentGrid
                            .takeIf { grid ->
                                snapshotDelta.kind == TimelineSnapshotDelta.Kind.Incremental &&
                                    !snapshotDelta.isEmpty() &&
                                    grid.totalMediaCount > 0 &&
                                    grid.chipSelection == inputs.chipSelection
                            }?.let { grid ->
                                TimelineGridCorePatcher.patchOrNull(
                                    current = grid,
                                    photos = inputs.photos,
                                    delta = snapshotDelta,
                                    alwaysHideScreenshots = inputs.alwaysHideScreenshots,
                                    stableChipCountsDuringScan = context.stableChipCountsDuringScan,
                                    allowFullTimelineRebuild = context.isFullyHydrated,
                                    videoSortOrder = inputs.videoSortOrder,
                                )
                            }
                        }
                ) ?: repository.buildGridCore(
                    inputs.photos,
                    inputs.chipSelection,
                    inputs.alwaysHideScreenshots,
                    context.stableChipCountsDuringScan,
                    inputs.videoSortOrder,
                )
            // Checked again after the build, which may have waited on scrolling or a full rebuild.
            // If the chip or sort changed meanwhile, the result is dropped instead of being
            // published over the newer selection.
            if (!matchesFilterInputs(inputs)) return@withLock null
            _gridCoreState.value = nextGrid
            GridBuildBundle(inputs.photos, nextGrid, snapshotDelta, filterChanged)
        }
    }

    private fun matchesFilterTransitionGrid(
        current: TimelineUiState,
        next: TimelineUiState,
    ): Boolean =
        current.displayedGroupCount == next.displayedGroupCount &&
            current.displayedPhotoCount == next.displayedPhotoCount &&
            leadingGridPhotoId(current) == leadingGridPhotoId(next)

    /**
     * Returns null when there are no sections or the first section has no photos, so two such
     * states compare as equal.
     */
    private fun leadingGridPhotoId(ui: TimelineUiState): Long? =
        ui.sections.firstOrNull()?.photos?.firstOrNull()?.id

    private fun matchesFilterInputs(inputs: GridBuildInputs): Boolean =
        inputs.chipSelection == chipSelection.value &&
            inputs.videoSortOrder == videoSortOrder.value

    /**
     * Only the chip selection is compared here; the video sort order is ignored.
     */
    private fun matchesCurrentFilterSelection(ui: TimelineUiState): Boolean =
        ui.chipSelection == chipSelection.value

    private fun matchesCurrentFilterSelection(core: TimelineGridCore): Boolean =
        core.chipSelection == chipSelection.value

    /**
     * These values are read once here and later compared with the live flows to detect changes.
     */
    private fun captureFilterInputs(): GridBuildInputs =
        GridBuildInputs(
            photos = snapshotStore.publishedPhotos.value,
            chipSelection = chipSelection.value,
            videoSortOrder = videoSortOrder.value,
            alwaysHideScreenshots = alwaysHideScreenshots.value,
        )

    /**
     * Both the epoch and the live chip and sort values must still match for the switch result to
     * apply.
     */
    private fun isFilterSwitchCurrent(
        epoch: Long,
        inputs: GridBuildInputs,
    ): Boolean =
        epoch == filterSwitchEpoch.get() &&
            inputs.chipSelection == chipSelection.value &&
            inputs.videoSortOrder == videoSortOrder.value

    private fun scheduleImmediateFilterSwitch() {
        filterSwitchJob?.cancel()
        filterSwitchJob =
            viewModelScope.launch(Dispatchers.Default) {
                // Yield is a cancellation point. A job cancelled by a quicker follow-up switch
                // stops here, before it bumps the epoch.
                yield()
                // Each launched switch gets a new epoch, so isFilterSwitchCurrent rejects results
                // from any earlier switch.
                val epoch = filterSwitchEpoch.incrementAndGet()
                applyFilterSwitchImmediately(epoch)
            }
    }

    companion object {
        // UI rebuild delay: only debounced while scrolling, never for filter-only changes
        // or insert-only deltas before the library is fully hydrated.
        private fun baseUiStateDelay(inputs: UiBuildInputs): Long {
            val insertOnlyBackgroundDelta =
                !inputs.context.isFullyHydrated &&
                    inputs.bundle.delta.insertedIds.isNotEmpty() &&
                    inputs.bundle.delta.removedIds.isEmpty()
            val raw =
                when {
                    inputs.bundle.filterOnlyChange -> 0L
                    insertOnlyBackgroundDelta -> 0L
                    inputs.isScrolling -> 250L
                    else -> 0L
                }
            return raw
        }
    }
}
