package com.sysatra.feature.timeline

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.feature.common.LibraryScanProgressStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

class TimelineViewModel(
    private val repository: TimelineRepository,
    private val snapshotStore: TimelineSnapshotStore,
    private val photoLocalityIndex: PhotoLocalityIndex,
    private val scanProgressStore: LibraryScanProgressStore,
    settings: SettingsRepository,
    duplicateDetection: DuplicateDetectionRepository,
    captureStore: FloatingCaptureStore,
) : ViewModel() {

    private val chipSelection = MutableStateFlow(TimelineChipSelection())
    private val videoSortOrder = MutableStateFlow(TimelineVideoSortOrder.Newest)
    /**
     * Eagerly shared so its value is current when patch functions read it directly; it is false
     * until the setting first emits.
     */
    private val alwaysHideScreenshots: StateFlow<Boolean> = settings.alwaysHideScreenshots
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    private val gridCore = MutableStateFlow(TimelineGridCore.Empty)
    private val chipUi = combine(
        gridCore,
        settings.driveDeletedItemSettings,
        ::buildGridPhotos,
    )
    /**
     * Photos claimed by any duplicate cluster are dropped from the section grids so they appear
     * only through their cluster. With no clusters, the sections pass through unchanged.
     */
    private val baseUiState = combine(
        chipUi,
        duplicateDetection.allClusters,
        captureStore.floatingCaptures,
    ) { ui, clusters, floatingCaptures ->
        val clusterClaimedPhotoIds = clusters
            .flatMap { cluster -> cluster.photoIds }
            .toSet()
        ui.copy(
            duplicateClusters = clusters,
            floatingCaptures = floatingCaptures,
            sections = if (clusterClaimedPhotoIds.isEmpty()) {
                ui.sections
            } else {
                ui.sections.map { section ->
                    section.copy(
                        photos = section.photos.filterNot { it.id in clusterClaimedPhotoIds },
                    )
                }
            },
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), TimelineUiState())

    private val filterTransitionUi = MutableStateFlow<TimelineUiState?>(null)

    /** Edits that must apply immediately, such as duplicate-cluster and user-scope patches. */
    private val scenePatchOverlay = MutableStateFlow<TimelineUiState?>(null)

    /**
     * The screen shows a filter transition first, then a scene patch overlay, and only then the
     * combined base state; a non-null overlay hides every base update until it is cleared.
     */
    val uiState: StateFlow<TimelineUiState> =
        combine(filterTransitionUi, scenePatchOverlay, baseUiState) { transition, scenePatch, base ->
            transition ?: scenePatch ?: base
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), TimelineUiState())

    private fun syncGridCoreFromScenePatch(patched: TimelineUiState) {
        // A patch built under a different filter selection is ignored, so the grid core never
        // takes photos from another filter.
        if (!matchesCurrentFilterSelection(patched)) return
        val core = gridCore.value
        val gridPhotos = patched.sections.flatMap { it.photos }
        gridCore.value = core.copy(
            gridPhotos = gridPhotos,
            viewerPhotos = patched.viewerPhotos,
            clusterLookupPhotos = patched.clusterLookupPhotos,
            selectedCount = core.chipCounts.countFor(core.chipSelection.selected),
        )
    }

    private suspend fun applyOptimisticDuplicateClusterPatch(
        affectedIds: List<Long>,
        pinViewerPhotoId: Long? = null,
    ) {
        // No ids, or no resulting patches, leaves every store and the screen untouched.
        if (affectedIds.isEmpty()) return
        val published = snapshotStore.publishedPhotos.value
        val optimistic = repository.projectDuplicateClusterPatches(published, affectedIds)
        if (optimistic.isEmpty()) return
        snapshotStore.publishOptimisticPatches(optimistic)
        repository.applyWindowPatches(optimistic)
        // The published photos are read again after the patches are published, instead of reusing
        // the earlier snapshot.
        val nextBase = repository.buildGridCore(
            published = snapshotStore.publishedPhotos.value,
            chipSelection = chipSelection.value,
            alwaysHideScreenshots = alwaysHideScreenshots.value,
            scanBannerActive = scanProgressStore.progress.value.showBanner,
            videoSortOrder = videoSortOrder.value,
        )
        // The first patch for an id wins.
        val patchedById = optimistic.distinctBy { it.id }.associateBy { it.id }
        val nextCore = when {
            // With no pin, patched photos only replace existing entries and none are added.
            pinViewerPhotoId == null -> nextBase.copy(
                viewerPhotos = nextBase.viewerPhotos.map { photo -> patchedById[photo.id] ?: photo },
                gridPhotos = nextBase.gridPhotos.map { photo -> patchedById[photo.id] ?: photo },
                clusterLookupPhotos = nextBase.clusterLookupPhotos.map { photo -> patchedById[photo.id] ?: photo },
            )
            // A pinned photo without a patch keeps the rebuilt core unchanged.
            patchedById[pinViewerPhotoId] == null -> nextBase
            else -> {
                val pinned = patchedById.getValue(pinViewerPhotoId)
                // If the pinned photo fell out of the rebuilt viewer list, it is added back and
                // the list is re-sorted newest first by dateTaken. This keeps the photo being
                // viewed reachable.
                val viewerList = if (nextBase.viewerPhotos.any { it.id == pinViewerPhotoId }) {
                    nextBase.viewerPhotos.map { photo -> patchedById[photo.id] ?: photo }
                } else {
                    (nextBase.viewerPhotos + pinned)
                        .distinctBy { it.id }
                        .sortedByDescending { it.dateTaken }
                }
                val gridList = if (nextBase.gridPhotos.any { it.id == pinViewerPhotoId }) {
                    nextBase.gridPhotos.map { photo -> patchedById[photo.id] ?: photo }
                } else {
                    (nextBase.gridPhotos + pinned)
                        .distinctBy { it.id }
                        .sortedByDescending { it.dateTaken }
                }
                // The pinned photo is always added to the cluster lookup list, and that list is
                // not re-sorted.
                val clusterList = (nextBase.clusterLookupPhotos + pinned)
                    .distinctBy { it.id }
                    .map { photo -> patchedById[photo.id] ?: photo }
                nextBase.copy(
                    viewerPhotos = viewerList,
                    gridPhotos = gridList,
                    clusterLookupPhotos = clusterList,
                )
            }
        }
        // Uses the same precedence as uiState, so previous sections come from what is currently on
        // screen.
        val ui = filterTransitionUi.value ?: scenePatchOverlay.value ?: baseUiState.value
        val patchedUi = repository.buildUiStateFromCore(
            core = nextCore,
            locationFilterOnlyLocalities = photoLocalityIndex.localities.value,
            previousSections = ui.sections,
        )
        // Order matters: the core is stored first, then the transition is cleared so it cannot
        // hide the new overlay.
        gridCore.value = nextCore
        filterTransitionUi.value = null
        scenePatchOverlay.value = patchedUi
    }

    /** Optimistic patch for one or more photos; rebuilds the grid core from the patched list. */
    internal suspend fun applyOptimisticUserScopePatch(
        photoIds: List<Long>,
        action: UserScopeMutationHelper.Action,
    ) {
        if (photoIds.isEmpty()) return
        val published = repository.timelinePhotos.value
        val ids = photoIds.toSet()
        val optimistic = UserScopeMutationHelper.patchesFor(published, photoIds, action)
        if (optimistic.isEmpty()) return
        snapshotStore.publishOptimisticPatches(optimistic)
        repository.applyWindowPatches(optimistic)
        // The core is built from the locally patched list rather than from a re-read of published
        // photos.
        val nextPhotos = UserScopeMutationHelper.patchedPhotoList(published, ids, action)
        val nextCore = repository.buildGridCore(
            published = nextPhotos,
            chipSelection = chipSelection.value,
            alwaysHideScreenshots = alwaysHideScreenshots.value,
            scanBannerActive = scanProgressStore.progress.value.showBanner,
            videoSortOrder = videoSortOrder.value,
        )
        val ui = filterTransitionUi.value ?: scenePatchOverlay.value ?: baseUiState.value
        val patchedUi = repository.buildUiStateFromCore(
            core = nextCore,
            locationFilterOnlyLocalities = photoLocalityIndex.localities.value,
            previousSections = ui.sections,
        )
        gridCore.value = nextCore
        filterTransitionUi.value = null
        scenePatchOverlay.value = patchedUi
    }

    private companion object

    internal data class GridBuildBundle(
        val photos: List<TimelinePhoto>,
        val core: TimelineGridCore,
        val delta: TimelineSnapshotDelta,
        val filterOnlyChange: Boolean = false,
    )
}
