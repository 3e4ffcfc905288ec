package com.sysatra.feature.timeline

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.datastore.AlbumMembershipLocalStore
import com.sysatra.core.datastore.TimelineFilterPreferencesStore
import com.sysatra.feature.common.BillingEntitlementCache
import com.sysatra.feature.common.GridScrollPerformanceGate
import com.sysatra.feature.common.LibraryAnalysisPreferences
import com.sysatra.feature.common.LibraryCapabilityProgressSnapshot
import com.sysatra.feature.common.LibraryCapabilitySnapshots
import com.sysatra.feature.common.LibraryScanProgress
import com.sysatra.feature.common.LibraryScanProgressStore
import com.sysatra.feature.common.LibraryScanSchedulerGateway
import com.sysatra.feature.common.MembershipNavController
import com.sysatra.feature.common.PlaceCoverageSnapshot
import com.sysatra.feature.common.PlaceCoverageStore
import com.sysatra.feature.common.PlaceSetEntitlement
import com.sysatra.feature.mosaic.domain.MosaicComposePresentation
import com.sysatra.feature.shared.EventAlbumAutoCollectCoordinator
import com.sysatra.feature.socialpublish.service.CurrentSocialDraftStore
import com.sysatra.feature.socialpublish.service.PublishTabCoordinator
import com.sysatra.feature.socialpublish.service.SocialDraftJoinCoordinator
import com.sysatra.feature.socialpublish.service.place.NearbyPOISearchService
import com.sysatra.feature.socialpublish.service.place.SearchSelectionPlaceBinder
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.scan
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@HiltViewModel
class TimelineViewModel @Inject constructor(
    private val repository: TimelineRepository,
    private val snapshotStore: TimelineSnapshotStore,
    private val photoLocalityIndex: PhotoLocalityIndex,
    private val scanProgressStore: LibraryScanProgressStore,
    private val placeCoverageStore: PlaceCoverageStore,
    private val analysisPreferences: LibraryAnalysisPreferences,
    private val schedulerGateway: LibraryScanSchedulerGateway,
    private val filterPreferencesStore: TimelineFilterPreferencesStore,
    private val sceneMutationSync: SceneMutationSync,
    private val publishTabCoordinator: PublishTabCoordinator,
    private val socialDraftJoinCoordinator: SocialDraftJoinCoordinator,
    private val currentSocialDraftStore: CurrentSocialDraftStore,
    private val eventAlbumAutoCollectCoordinator: EventAlbumAutoCollectCoordinator,
    private val albumMembershipStore: AlbumMembershipLocalStore,
    private val searchSelectionPlaceBinder: SearchSelectionPlaceBinder,
    private val nearbyPOISearchService: NearbyPOISearchService,
    private val entitlementCache: BillingEntitlementCache,
    private val membershipNav: MembershipNavController,
) : ViewModel() {

    private val chipSelection = MutableStateFlow(TimelineChipSelection.default)
    private val videoSortOrder = MutableStateFlow(TimelineVideoSortOrder.DEFAULT)
    private val selectionState = MutableStateFlow(TimelineSelectionState())
    private val sceneIndexStore = SceneIndexStore()
    private val scenePatchOverlay = MutableStateFlow<TimelineUiState?>(null)
    private val filterTransitionUi = MutableStateFlow<TimelineUiState?>(null)
    private val gridCoreState = MutableStateFlow<TimelineGridCore?>(TimelineGridCore())
    private val gridBuildMutex = Mutex()
    private val prefetchMutex = Mutex()
    /**
     * Atomic because it is read and bumped inside the grid pipeline, which runs on
     * Dispatchers.Default.
     */
    private val filterSwitchEpoch = AtomicLong(0L)
    /**
     * Any new value re-triggers the grid combine, with all other inputs unchanged.
     */
    private val filterSwitchRetryNonce = MutableStateFlow(0L)
    private val scanProgress: StateFlow<LibraryScanProgress> = scanProgressStore.progress
    private val placeCoverage: StateFlow<PlaceCoverageSnapshot> = placeCoverageStore.snapshot
    /**
     * The initial value is resolved synchronously from the stores' current values, so the first
     * read is a real snapshot, not a placeholder.
     */
    private val capabilityProgress: StateFlow<LibraryCapabilityProgressSnapshot> = combine(
        placeCoverageStore.snapshot,
        scanProgressStore.progress,
        analysisPreferences.snapshot,
    ) { place, scan, prefs ->
        LibraryCapabilitySnapshots.resolve(place, scan, prefs)
    }.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        LibraryCapabilitySnapshots.resolve(
            placeCoverageStore.snapshot.value,
            scanProgressStore.progress.value,
            analysisPreferences.snapshot.value,
        ),
    )
    /**
     * Reads 0 until the repository emits the first count.
     */
    private val accessibleMediaCount: StateFlow<Int> =
        repository.observeAccessibleMediaCount()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0)

    /**
     * Collected eagerly so a value exists before the first grid build. Screenshots count as hidden
     * until the repository emits.
     */
    private val alwaysHideScreenshots = repository.alwaysHideScreenshotsFlow.stateIn(
        viewModelScope,
        SharingStarted.Eagerly,
        initialValue = true,
    )

    private val selectedChipSelection = chipSelection.asStateFlow()
    private val videoSortOrderFlow = videoSortOrder.asStateFlow()
    val selection = selectionState.asStateFlow()

    private val _canSetPlace = MutableStateFlow(PlaceSetEntitlement.allows(entitlementCache.tier))
    val canSetPlace: StateFlow<Boolean> = _canSetPlace.asStateFlow()

    private val _hasEditableCurrentDraft = MutableStateFlow(false)
    val hasEditableCurrentDraft: StateFlow<Boolean> = _hasEditableCurrentDraft.asStateFlow()

    private val _toast = MutableStateFlow<TimelineToast?>(null)
    val toast: StateFlow<TimelineToast?> = _toast.asStateFlow()

    private val _mosaicPresentation = MutableStateFlow<MosaicComposePresentation?>(null)
    val mosaicPresentation: StateFlow<MosaicComposePresentation?> = _mosaicPresentation.asStateFlow()

    private val _showMosaicNeedNineHint = MutableStateFlow(false)
    val showMosaicNeedNineHint: StateFlow<Boolean> = _showMosaicNeedNineHint.asStateFlow()

    val publishedMediaIds: StateFlow<Set<String>> = repository.publishedMediaIds

    private val purgedCleanIds = MutableStateFlow<Set<String>>(emptySet())

    private val dateJumpGeneration = AtomicLong(0L)

    private val _dateJumpProgressVisible = MutableStateFlow(false)
    val dateJumpProgressVisible: StateFlow<Boolean> = _dateJumpProgressVisible.asStateFlow()

    private val _dateJumpScrollTarget = MutableStateFlow<TimelineDateJumpScrollTarget?>(null)
    val dateJumpScrollTarget: StateFlow<TimelineDateJumpScrollTarget?> = _dateJumpScrollTarget.asStateFlow()

    private val photoJumpGeneration = AtomicLong(0L)
    private val photoJumpActive = AtomicBoolean(false)

    private val _photoJumpProgressVisible = MutableStateFlow(false)
    val photoJumpProgressVisible: StateFlow<Boolean> = _photoJumpProgressVisible.asStateFlow()

    private val _photoJumpScrollTarget = MutableStateFlow<TimelineDateJumpScrollTarget?>(null)
    val photoJumpScrollTarget: StateFlow<TimelineDateJumpScrollTarget?> = _photoJumpScrollTarget.asStateFlow()

    private val weakSuggestGeneration = AtomicLong(0L)
    private val weakSuggestSelectionActive = AtomicBoolean(false)
    private val _weakSuggestScrollTarget = MutableStateFlow<TimelineDateJumpScrollTarget?>(null)
    val weakSuggestScrollTarget: StateFlow<TimelineDateJumpScrollTarget?> =
        _weakSuggestScrollTarget.asStateFlow()

    private val photosAndCore: SharedFlow<GridBuildBundle> = combine(
        combine(
            snapshotStore.publishedPhotos,
            chipSelection,
            videoSortOrder,
            alwaysHideScreenshots,
        ) { photos, chipSel, videoSort, hideShots ->
            TimelineRawSnapshot(
                photos = photos,
                chipSelection = chipSel,
                videoSort = videoSort,
                alwaysHideScreenshots = hideShots,
            )
        },
        scanProgressStore.progress.map { progress -> TimelinePipelineMeta(scan = progress) },
        snapshotStore.lastDelta,
        snapshotStore.isFullyHydrated,
        filterSwitchRetryNonce,
    ) { raw, meta, delta, hydrated, retryNonce ->
        TimelineDeltaSnapshot(
            raw = raw,
            meta = meta,
            delta = delta,
            isFullyHydrated = hydrated,
            filterSwitchRetryNonce = retryNonce,
        )
    }
        .conflate()
        .mapNotNull { snap: TimelineDeltaSnapshot ->
            val repository = this.repository
            val photos = snap.raw.photos
            val chipSel = snap.raw.chipSelection
            val videoSort = snap.raw.videoSort
            val hideShots = snap.raw.alwaysHideScreenshots
            val meta = snap.meta
            val lastDelta = snap.delta
            // When the snapshot's chip differs from the live selection, a newer switch has landed
            // since this snapshot was combined, so a fresh epoch is taken. Otherwise the current
            // epoch is reused. Cores stamped below carry this value into the commit gate.
            val filterSwitchGen = if (chipSel != chipSelection.value) {
                filterSwitchEpoch.incrementAndGet()
            } else {
                filterSwitchEpoch.get()
            }
            val previous = gridCoreState.value
            val artifact = try {
                repository.buildTimelineArtifactBundle(
                    publishedPhotos = photos,
                    prepareSelection = null,
                    selection = chipSel,
                    videoSortOrder = videoSort,
                    alwaysHideScreenshots = hideShots,
                    meta = meta,
                    previousCore = previous?.takeIf { photos === snapshotStore.publishedPhotos.value },
                    sceneIndex = sceneIndexStore.current(),
                    previousPhotos = snapshotStore.previousPhotos,
                    lastDelta = lastDelta,
                    sceneMutationGeneration = sceneMutationSync.generation,
                )
            } catch (error: CancellationException) {
                // Rethrown so cancellation still propagates. The generic Exception branch below
                // would otherwise swallow it.
                throw error
            } catch (error: Exception) {
                if (DebugTrace.ENABLED) {
                    Log.w(
                        DebugTrace.TAG,
                        "[filter] coreBuild failed chip=${chipSel.selected} filterGen=$filterSwitchGen",
                        error,
                    )
                }
                // A failed build yields null. The empty Recent case below still emits; every other
                // failure drops this snapshot.
                null
            }
            if (artifact == null) {
                // An empty library on Recent still gets an empty grid. Without it, mapNotNull
                // would emit nothing and downstream would keep showing its last state.
                if (photos.isEmpty() && chipSel.selected == TimelineLibraryChip.Recent) {
                    // Only the chip itself carries over into this selection; other selection
                    // fields are rebuilt from their defaults.
                    val fallbackCore = TimelineGridBuilder.build(
                        publishedPhotos = emptyList(),
                        selection = TimelineChipSelection(chipSel.selected),
                        videoSortOrder = videoSort,
                        meta = TimelinePipelineMeta(),
                        alwaysHideScreenshots = hideShots,
                        libraryCountsReady = false,
                        previousCore = null,
                        sceneRevision = sceneIndexStore.version,
                    )
                    // Stamped before the gate check, since canCommit compares against this
                    // generation.
                    TimelineGridCoreCommitGate.stampFilterCommitGen(fallbackCore, filterSwitchGen)
                    // Describes a full replacement with nothing: previous version 0 and all change
                    // lists empty.
                    val fallbackDelta = TimelineSnapshotDelta(
                        currentVersion = snapshotStore.version,
                        previousVersion = 0,
                        inserted = emptyList(),
                        updated = emptyList(),
                        deleted = emptyList(),
                        currentPhotos = emptyList(),
                    )
                    if (TimelineGridCoreCommitGate.canCommit(previous, fallbackCore, filterSwitchGen)) {
                        gridCoreState.value = fallbackCore
                    }
                    if (DebugTrace.ENABLED) {
                        Log.i(
                            DebugTrace.TAG,
                            "[filter] coreBuild fallback Recent chip=${chipSel.selected} gen=$filterSwitchGen",
                        )
                    }
                    return@mapNotNull GridBuildBundle(
                        photos = emptyList(),
                        core = fallbackCore,
                        delta = fallbackDelta,
                        filterOnlyChange = chipSel.selected == TimelineLibraryChip.Settings,
                    )
                }
                if (DebugTrace.ENABLED) {
                    Log.i(
                        DebugTrace.TAG,
                        "[filter] coreBuild skipped chip=${chipSel.selected} gen=$filterSwitchGen",
                    )
                }
                return@mapNotNull null
            }
            if (DebugTrace.ENABLED) {
                Log.i(
                    DebugTrace.TAG,
                    "[filter] coreBuild done chip=${chipSel.selected} outputSize=${artifact.allFiltered.size} " +
                        "loadedSize=${artifact.loadedPhotos.size} coreGen=${artifact.timelineCoreGeneration} " +
                        "gen=$filterSwitchGen scenePhase=${meta.scan.scenePhase} " +
                        "sceneVer=${artifact.core?.sceneRevision}",
                )
            }
            // Stamp first, then commit only if the gate accepts it against whatever is in
            // gridCoreState now. A rejected core is still returned as output below.
            val committedCore = artifact.core?.also { core ->
                TimelineGridCoreCommitGate.stampFilterCommitGen(core, filterSwitchGen)
                val prev = gridCoreState.value
                if (TimelineGridCoreCommitGate.canCommit(prev, core, filterSwitchGen)) {
                    gridCoreState.value = core
                }
            }

            var preparedCore: TimelineGridCore? = artifact.preparedCore
            // A second, prepared build runs only on Recent, and only when the first core came back
            // degraded or the policy asks for preparation before the core.
            if (preparedCore == null && chipSel.selected == TimelineLibraryChip.Recent &&
                (artifact.coreDegraded || ChipSwitchPreparePolicy.shouldPrepareBeforeCore(chipSel, artifact.publishedPhotos))
            ) {
                // Held under gridBuildMutex so concurrent presentation builds do not interleave.
                preparedCore = gridBuildMutex.withLock {
                    try {
                        repository.buildTimelinePresentation(
                            publishedPhotos = photos,
                            selection = chipSel,
                            videoSortOrder = videoSort,
                            sceneIndex = sceneIndexStore.current(),
                            previousCore = gridCoreState.value,
                            previousPhotos = snapshotStore.previousPhotos,
                            lastDelta = artifact.delta,
                            sceneMutationGeneration = sceneMutationSync.generation,
                            alwaysHideScreenshots = hideShots,
                            meta = meta,
                            sceneIndexVer = sceneIndexStore.version,
                        )
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        if (DebugTrace.ENABLED) {
                            Log.w(
                                DebugTrace.TAG,
                                "[filter] prepare failed chip=${chipSel.selected} filterGen=$filterSwitchGen",
                                error,
                            )
                        }
                        null
                    }
                }
            }
            // Committed after the core from the artifact. When both pass the gate, the prepared
            // core is what ends up in gridCoreState.
            if (preparedCore != null) {
                TimelineGridCoreCommitGate.stampFilterCommitGen(preparedCore, filterSwitchGen)
                val prev = gridCoreState.value
                if (TimelineGridCoreCommitGate.canCommit(prev, preparedCore, filterSwitchGen)) {
                    gridCoreState.value = preparedCore
                }
            }
            // The emitted core is always the artifact's core, even when a prepared core was
            // committed. Only the delta prefers the prepared one.
            val outputCore = committedCore
            val outputDelta = preparedCore?.delta ?: artifact.delta
            // Debug-only trace for the case where the gate rejected the artifact core and no
            // prepared core replaced it.
            if (DebugTrace.ENABLED && outputCore != null && preparedCore == null &&
                !TimelineGridCoreCommitGate.canCommit(gridCoreState.value, outputCore, filterSwitchGen)
            ) {
                Log.w(
                    DebugTrace.TAG,
                    "[filter] coreBuild skip currentGen=${snapshotStore.generation} snapshotGen=${artifact.outputSnapshotGeneration} gen=$filterSwitchGen chip=${chipSel.selected}",
                )
            }
            GridBuildBundle(
                photos = artifact.loadedPhotos,
                core = outputCore,
                delta = outputDelta,
                filterOnlyChange = artifact.filterOnlyChange || preparedCore != null && artifact.coreDegraded,
            )
        }
        .flowOn(Dispatchers.Default)
        .shareIn(viewModelScope, SharingStarted.WhileSubscribed(5000), replay = 1)

    /** Current grid payload. */
    val gridCore: StateFlow<TimelineGridCore?> = gridCoreState.asStateFlow()

    /**
     * Locality updates are debounced by 250 ms before they can trigger a UI rebuild.
     */
    private val baseUiState = combine(
        photosAndCore,
        photoLocalityIndex.localities.debounce(250),
        snapshotStore.isFullyHydrated,
        snapshotStore.isTailHydrating,
        GridScrollPerformanceGate.scrollInteractionActiveFlow,
    ) { bundle, localities, isFullyHydrated, isTailHydrating, _ ->
        UiBuildInputs(
            bundle = bundle,
            context = TimelineGridBuildContext(
                localities = localities,
                isFullyHydrated = isFullyHydrated,
                isTailHydrating = isTailHydrating,
            ),
        )
    }
        .debounce { inputs ->
            val pendingAsync = inputs.bundle.core == null &&
                inputs.context.isFullyHydrated &&
                inputs.bundle.photos.isNotEmpty()
            // Each emission waits out its own delay, and anything newer inside that window
            // replaces it. A filter-only change waits 96 ms. A hydrated, non-empty bundle still
            // waiting for its core waits 72 ms. Everything else waits 48 ms.
            when {
                inputs.bundle.filterOnlyChange -> 96L
                pendingAsync -> 72L
                else -> 48L
            }
        }
        .scan(TimelineUiState()) { previous, inputs ->
            repository.buildUiStateFromCore(
                pipelineCore = inputs.bundle.core,
                localities = inputs.context.localities,
                cachedSections = previous.sections.takeIf { it.isNotEmpty() },
                delta = inputs.bundle.delta,
                isFullyHydrated = inputs.context.isFullyHydrated,
                isTailHydrating = inputs.context.isTailHydrating,
                filterOnlyChange = inputs.bundle.filterOnlyChange,
            )
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), TimelineUiState(displayCountsArmed = false))

    val libraryChipCounts: StateFlow<TimelineLibraryChipCounts?> = repository.libraryChipCounts

    val uiState: StateFlow<TimelineUiState> = combine(
        baseUiState,
        filterTransitionUi,
        scenePatchOverlay,
        libraryChipCounts,
        repository.libraryCountsReady,
    ) { base, filterTransition, overlay, counts, countsReady ->
        // Paging first: drop stale chip/sort/scene-patch overlays and show the new grid immediately.
        if (filterTransition != null && filterTransition.sections.isNotEmpty()) {
            // A non-empty filter transition wins over base and overlays. Its counts follow the
            // same precedence as below: ready repository counts first, then counts base had
            // already armed.
            return@combine if (countsReady && counts != null) {
                filterTransition.copy(libraryChipCounts = counts, displayCountsArmed = true)
            } else if (base.displayCountsArmed) {
                filterTransition.copy(
                    libraryChipCounts = base.libraryChipCounts ?: filterTransition.libraryChipCounts,
                    displayCountsArmed = true,
                )
            } else {
                filterTransition
            }
        }
        // An overlay replaces base when base is empty or has equal sections. Otherwise the side
        // with fewer photos wins, and ties go to the overlay. For example, base 80 vs overlay 120
        // keeps base; base 120 vs overlay 80 keeps the overlay.
        val merged = if (overlay != null && overlay.sections.isNotEmpty()) {
            if (base.sections.isEmpty() || base.sections == overlay.sections) {
                overlay
            } else {
                val corePhotos = base.sections.sumOf { it.photos.size }
                val overlayPhotos = overlay.sections.sumOf { it.photos.size }
                if (corePhotos < overlayPhotos) base else overlay
            }
        } else {
            base
        }
        when {
            // Ready repository counts arm the display. Otherwise counts stay armed once base has
            // armed them, falling back to the merged state's counts when base has none.
            countsReady && counts != null -> merged.copy(libraryChipCounts = counts, displayCountsArmed = true)
            base.displayCountsArmed -> merged.copy(
                libraryChipCounts = base.libraryChipCounts ?: merged.libraryChipCounts,
                displayCountsArmed = true,
            )
            else -> merged.copy(displayCountsArmed = false)
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), TimelineUiState(displayCountsArmed = false))

    /**
     * mapLatest cancels an in-flight plan when the chip, photos or purged ids change.
     */
    val duplicateCleanPlan: StateFlow<DuplicateCleanPlan> = combine(
        chipSelection,
        snapshotStore.publishedPhotos,
        purgedCleanIds,
    ) { selection, publishedPhotos, purgedIds ->
        Triple(selection, publishedPhotos, purgedIds)
    }
        .mapLatest { (selection, publishedPhotos, purgedIds) ->
            if (selection.selected != TimelineLibraryChip.Duplicates) {
                // Off the Duplicates chip, no plan is built and the album store is never read.
                return@mapLatest DuplicateCleanPlan.EMPTY
            }
            val albumBlocked = albumMembershipStore.visibleAlbumMemberLocalIds()
            // Photos that belong to visible albums are passed as blocked. Ids already purged are
            // then removed from the deletable set.
            DuplicateCleanSource.plan(
                publishedPhotos = publishedPhotos,
                albumBlockedLocalIds = albumBlocked,
            ).removingDeletable(purgedIds)
        }
        .flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), DuplicateCleanPlan.EMPTY)

    /**
     * Init blocks run in declaration order, after the property initializers above them. Every flow
     * collected here must therefore be declared above this block.
     */
    init {
        viewModelScope.launch {
            val saved = filterPreferencesStore.load()
            videoSortOrder.value = TimelineVideoSortOrder.fromPersistedRaw(saved.videoSortOrderRaw)
            // The saved sort order is restored, but the chip always starts from its default.
            chipSelection.value = TimelineChipSelection.default
            reloadWindowForChip(chipSelection.value.selected)
        }
        viewModelScope.launch {
            combine(
                repository.libraryChipCounts,
                repository.libraryCountsReady,
            ) { counts, ready -> counts to ready }.collect { (counts, ready) ->
                updateUi(includeTimeline = false, includeGrid = false) { base ->
                    TimelineGridUiPatch(
                        libraryChipCounts = counts,
                        displayCountsArmed = ready,
                    )
                }
            }
        }
        // Each new photo list clears the committed core. The next build then sees no previous core
        // and cannot reuse one from the old list.
        viewModelScope.launch {
            repository.timelinePhotos.collect { photos ->
                gridCoreState.value = null
                updateUi(
                    includePipeline = false,
                    includeGrid = false,
                ) { base ->
                    TimelineGridUiPatch(timelinePhotos = photos)
                }
                scheduleSceneIndexRefreshIfIdle()
            }
        }
        viewModelScope.launch {
            photosAndCore.collect {
                scheduleSceneIndexRefreshIfIdle()
            }
        }
        viewModelScope.launch {
            // Non-empty sections clear both overlays, so uiState falls back to base on its next
            // combine. Empty sections patch only the pipeline side.
            baseUiState.collect { base ->
                updateUi(
                    includeGrid = base.displaySections.isNotEmpty(),
                    includePipeline = base.displaySections.isEmpty(),
                ) { current ->
                    if (base.displaySections.isNotEmpty()) {
                        scenePatchOverlay.value = null
                        filterTransitionUi.value = null
                    }
                    repository.finishUiStateFromBase(
                        current = current,
                        base = base,
                        sceneIndexVer = sceneIndexStore.version,
                    )
                }
            }
        }
        viewModelScope.launch {
            publishTabCoordinator.pendingOpenTimelineSocialPick.collect { pending ->
                if (pending) {
                    showSocialPicker()
                }
            }
        }
        viewModelScope.launch {
            combine(
                currentSocialDraftStore.isDraftPreviewPresented,
                currentSocialDraftStore.currentDraftId,
            ) { presented, draftId -> presented && draftId.isNotEmpty() }
                .collect { draftInjection ->
                    _hasEditableCurrentDraft.value = draftInjection
                    val state = selection.value
                    // A draft appearing while the picker is open only refreshes the scroll target.
                    // A draft disappearing mid-selection drops the stale draft id snapshot.
                    if (state.isSocialPickerVisible && !state.isSelecting && draftInjection) {
                        refreshSocialPickerScrollTarget()
                    } else if (state.isSelecting && !draftInjection && state.draftIdsSnapshot.isNotEmpty()) {
                        selectionState.value = state.copy(draftIdsSnapshot = emptyList())
                    }
                }
        }
    }

    private val _viewerHeroOrigin = MutableStateFlow<PhotoViewerHeroOrigin?>(null)

    /**
     * Must stay below the _viewerHeroOrigin declaration. Initializers run top to bottom, and that
     * property would still be null here otherwise.
     */
    init {
        viewerHeroOrigin = _viewerHeroOrigin.asStateFlow()
        _viewerPhotoId = MutableStateFlow(null)
        viewerPhotoId = _viewerPhotoId.asStateFlow()
        _preferDuplicateCluster = MutableStateFlow(false)
        preferDuplicateCluster = _preferDuplicateCluster.asStateFlow()
    }
}
