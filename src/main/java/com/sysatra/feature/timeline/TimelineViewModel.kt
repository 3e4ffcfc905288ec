/*
 * Turns the published photo window, together with the user's chip, video sort and screenshot
 * setting, into a committed grid core and then a timeline UI state, and carries out the screen's
 * actions on that state. Photos flow from repository.timelinePhotos into snapshotStore, then
 * through photosAndCore, which builds cores on Dispatchers.Default behind the commit gate and
 * filterSwitchEpoch, into gridCoreState and baseUiState. uiState merges baseUiState with two
 * overlays: filterTransitionUi, written by immediate chip or sort switches, and scenePatchOverlay,
 * written by optimistic edits, deletes and scene mutations. Chip and sort changes bump an epoch so
 * stale builds are discarded. Date jumps, photo jumps and weak suggestions each own a generation
 * counter, so a superseded coroutine leaves the newer one's spinner and target alone, while window
 * paging goes through reloadWindowForChip and the prefetch helpers that share prefetchMutex.
 */
package com.sysatra.feature.timeline

import com.sysatra.feature.timeline.detachFromScene as detachFromSceneThroughMutation
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.datastore.AlbumMembershipLocalStore
import com.sysatra.core.datastore.TimelineFilterPreferencesStore
import com.sysatra.feature.common.BillingEntitlementCache
import com.sysatra.feature.common.LibraryAnalysisPreferences
import com.sysatra.feature.common.LibraryCapabilityProgressSnapshot
import com.sysatra.feature.common.LibraryScanProgress
import com.sysatra.feature.common.LibraryScanProgressStore
import com.sysatra.feature.common.LibraryScanSchedulerGateway
import com.sysatra.feature.common.MembershipNavController
import com.sysatra.feature.common.PlaceCoverageSnapshot
import com.sysatra.feature.common.PlaceCoverageStore
import com.sysatra.feature.mosaic.domain.MosaicComposePresentation
import com.sysatra.feature.shared.EventAlbumAutoCollectCoordinator
import com.sysatra.feature.socialpublish.service.CurrentSocialDraftStore
import com.sysatra.feature.socialpublish.service.PublishTabCoordinator
import com.sysatra.feature.socialpublish.service.SocialDraftJoinCoordinator
import com.sysatra.feature.socialpublish.service.place.NearbyPOISearchService
import com.sysatra.feature.socialpublish.service.place.SearchSelectionPlaceBinder
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.sync.Mutex
import android.util.Log
import com.sysatra.feature.common.GridScrollPerformanceGate
import com.sysatra.feature.common.LibraryCapabilitySnapshots
import com.sysatra.feature.common.PlaceSetEntitlement
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.scan
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.yield
import com.sysatra.feature.mosaic.domain.MosaicComposeEntryKind
import com.sysatra.feature.mosaic.domain.MosaicComposePoolPolicy
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import com.sysatra.feature.socialpublish.domain.PublishTabSegment
import com.sysatra.feature.socialpublish.service.SocialDraftOpenRequest
import kotlinx.coroutines.flow.update
import com.sysatra.feature.common.MembershipEntryFocus
import com.sysatra.feature.socialpublish.service.place.NearbyPOICandidate
import com.sysatra.feature.socialpublish.domain.SearchSelectionPlacePolicy
import kotlinx.coroutines.withContext

/**
 * Dependencies arrive through Hilt constructor injection. Most screen state lives in the
 * MutableStateFlow fields below, which are written from viewModelScope coroutines. The repository,
 * snapshotStore, photoLocalityIndex and the two publish coordinators are internal rather than
 * private, so other code in the module can reach them, including the collectors that init creates
 * with this instance.
 */
@Suppress("TooManyFunctions", "LargeClass")
@HiltViewModel
class TimelineViewModel @Inject constructor(
    internal val repository: TimelineRepository,
    internal val snapshotStore: TimelineSnapshotStore,
    internal val photoLocalityIndex: PhotoLocalityIndex,
    private val scanProgressStore: LibraryScanProgressStore,
    private val placeCoverageStore: PlaceCoverageStore,
    private val analysisPreferences: LibraryAnalysisPreferences,
    private val schedulerGateway: LibraryScanSchedulerGateway,
    private val filterPreferencesStore: TimelineFilterPreferencesStore,
    private val sceneMutationSync: SceneMutationSync,
    internal val publishTabCoordinator: PublishTabCoordinator,
    internal val socialDraftJoinCoordinator: SocialDraftJoinCoordinator,
    private val currentSocialDraftStore: CurrentSocialDraftStore,
    private val eventAlbumAutoCollectCoordinator: EventAlbumAutoCollectCoordinator,
    private val albumMembershipStore: AlbumMembershipLocalStore,
    private val searchSelectionPlaceBinder: SearchSelectionPlaceBinder,
    private val nearbyPOISearchService: NearbyPOISearchService,
    private val entitlementCache: BillingEntitlementCache,
    private val membershipNav: MembershipNavController,
) : ViewModel() {
    /**
     * Live chip choice. It starts at Default, because init restores only the sort order.
     * photosAndCore drops any snapshot whose chip no longer equals this value, and
     * matchesFilterInputs and isFilterSwitchCurrent compare against it, so it must be written
     * before scheduleImmediateFilterSwitch is called.
     */
    internal val chipSelection = MutableStateFlow(TimelineChipSelection.Default)

    /**
     * Live video sort order, set from filterPreferencesStore in init and by setVideoSortOrder.
     * Like chipSelection, it is part of the filter identity that matchesFilterInputs and
     * isFilterSwitchCurrent check.
     */
    private val videoSortOrder =
        MutableStateFlow(TimelineVideoSortOrder.DEFAULT)

    /**
     * Holds selection mode, the selected ids with their pick order, and the batch-hide confirm
     * flag. Toggles go through update, so each read-modify-write is atomic against concurrent
     * writers.
     */
    private val selectionState = MutableStateFlow(TimelineSelectionState())
    /**
     * Scene index handed to SceneMutationExecutor.execute on each applySceneMutation call, so its
     * state carries over from one mutation to the next for this view model's lifetime.
     */
    internal val sceneIndexStore = SceneIndexStore()

    /** Edits that must apply immediately, such as duplicate-cluster and user-scope patches. */
    internal val scenePatchOverlay = MutableStateFlow<TimelineUiState?>(null)

    /**
     * UI state built directly by applyFilterSwitchImmediately for the new chip or sort. While it
     * holds sections, uiState shows it in place of baseUiState and scenePatchOverlay.
     * settledAllLibrarySections also reports nothing while it is set, which holds photo jumps and
     * suggestions until it clears. Deletes, scene mutations and optimistic patches reset it to
     * null.
     */
    internal val filterTransitionUi = MutableStateFlow<TimelineUiState?>(null)
    /**
     * Last committed grid core and the source of gridCore, libraryChipCounts and
     * duplicateCleanPlan. It is null before the first build and is reset to null each time
     * repository.timelinePhotos emits. Its writers are the photosAndCore build (through
     * TimelineGridCoreCommitGate), the immediate filter switch, deletes, optimistic patches and
     * scene-patch sync.
     */
    internal val gridCoreState = MutableStateFlow<TimelineGridCore?>(null)
    /**
     * The single pending immediate filter switch. scheduleImmediateFilterSwitch cancels the
     * previous one, and buildGridBundle returns null while this job is active.
     */
    private var filterSwitchJob: Job? = null

    /**
     * Serializes buildGridBundle with the core build inside applyFilterSwitchImmediately, so only
     * one of them reads and replaces a core at a time.
     */
    private val gridBuildMutex = Mutex()

    /**
     * Guards paging. prefetchTimelineTail holds it for its whole multi-page loop, and
     * tryPrefetchOnePage holds it for a single page. Both use tryLock, so a second request returns
     * at once instead of queuing behind a running prefetch.
     */
    private val prefetchMutex = Mutex()

    /**
     * Counts scheduled immediate switches. Each switch takes the next value, and cores built by
     * photosAndCore are stamped with the current value. A switch step whose epoch is no longer
     * current stops without publishing.
     */
    private val filterSwitchEpoch = AtomicLong(0L)
    /**
     * Input to photosAndCore's combine. applyFilterSwitchImmediately writes its epoch here after
     * publishing, which makes the pipeline rebuild through the regular path with the new chip and
     * sort even if no photo changed. Example: writing epoch 3 over a nonce of 2 produces a fresh
     * combine emission.
     */
    private val filterSwitchRetryNonce = MutableStateFlow(0L)
    internal val scanProgress: StateFlow<LibraryScanProgress> = scanProgressStore.progress
    internal val turboPreviews = scanProgressStore.turboPreviews
    internal val recentTurboPreviewKind = scanProgressStore.recentPreviewKind
    internal val placeCoverage: StateFlow<PlaceCoverageSnapshot> = placeCoverageStore.snapshot
    /**
     * Derived from place coverage, scan progress and analysis preferences. The initial value is
     * resolved synchronously from the three current values, so readers see a real snapshot before
     * the first combine emission instead of a placeholder.
     */
    internal val capabilityProgress: StateFlow<LibraryCapabilityProgressSnapshot> = combine(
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
     * Reads 0 until the repository emits. WhileSubscribed(5_000) keeps the upstream alive for five
     * seconds after the last collector leaves, so a gap shorter than that does not restart it.
     */
    internal val accessibleMediaCount: StateFlow<Int> =
        repository.observeAccessibleMediaCount()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0)

    /**
     * Started Eagerly so its value stays current without subscribers. captureFilterInputs, the
     * optimistic patches and the delete path all read .value synchronously. Screenshots count as
     * hidden (true) until the repository's first value arrives.
     */
    private val alwaysHideScreenshots = repository.alwaysHideScreenshotsFlow.stateIn(
        viewModelScope,
        SharingStarted.Eagerly,
        initialValue = true,
    )

    internal val selectedChipSelection = chipSelection.asStateFlow()

    internal val videoSortOrderFlow = videoSortOrder.asStateFlow()
    internal val selection = selectionState.asStateFlow()

    /**
     * One-slot undo for the latest place binding. Each bind overwrites it, and undoLastSetPlace or
     * discardSetPlaceUndo empties it, so an older bind can no longer be undone once a newer one
     * lands.
     */
    private var pendingSetPlaceUndo: SearchSelectionPlaceBinder.UndoSnapshot? = null
    /**
     * Stays false until refreshPlaceSetEntitlement or requestSetPlace evaluates the cached billing
     * tier.
     */
    private val _canSetPlace = MutableStateFlow(false)
    internal val canSetPlace = _canSetPlace.asStateFlow()

    /**
     * True while the current draft preview is presented and has a non-empty draft id. The combine
     * in init keeps it in step with currentSocialDraftStore.
     */
    internal val _hasEditableCurrentDraft = MutableStateFlow(false)
    internal val hasEditableCurrentDraft = _hasEditableCurrentDraft.asStateFlow()

    /**
     * Holds one pending toast at a time: a new toast replaces one not yet shown, and clearToast
     * resets it to null.
     */
    private val _toast = MutableStateFlow<TimelineToast?>(null)
    internal val toast = _toast.asStateFlow()

    /**
     * Non-null while the mosaic sheet should be shown. presentMosaicFromSelection sets it when a
     * plan needs no further confirmation, and dismissMosaicSheet clears it.
     */
    private val _mosaicPresentation = MutableStateFlow<MosaicComposePresentation?>(null)
    internal val mosaicPresentation = _mosaicPresentation.asStateFlow()

    /**
     * Raised instead of presenting the sheet when the mosaic plan carries pendingExpandConfirm.
     * Either dismiss function clears it.
     */
    private val _showMosaicNeedNineHint = MutableStateFlow(false)
    internal val showMosaicNeedNineHint = _showMosaicNeedNineHint.asStateFlow()

    /**
     * Published media refs as the repository records them, local ids and server fingerprints
     * alike.
     */
    internal val publishedMediaIds: StateFlow<Set<String>> = repository.publishedMediaIds

    // String ids of media already purged from the library
    private val purgedCleanIds = MutableStateFlow<Set<String>>(emptySet())

    /**
     * dateJumpJob runs the current date jump. dateJumpGeneration increments with each request and
     * each invalidation, and the job compares it in its loop and in finally. A superseded job
     * therefore neither publishes a target nor hides the newer spinner.
     */
    private var dateJumpJob: Job? = null
    private val dateJumpGeneration = AtomicLong(0L)

    /**
     * True from requestDateJump until the job ends and the minimum visible time has passed.
     * invalidateDateJumpIntent drops it at once.
     */
    private val _dateJumpProgressVisible = MutableStateFlow(false)

    /** Spinner selama Lompat tanggal berjalan. */
    val dateJumpProgressVisible: StateFlow<Boolean> = _dateJumpProgressVisible

    /**
     * Job that waits for a weak suggestion's items to appear in the All grid. Each
     * beginWeakSuggestSelection cancels and replaces it.
     */
    private var weakSuggestJob: Job? = null

    /**
     * Reset to null when a date jump starts and set at most once per jump. Each target is tagged
     * with its jump's generation, so the screen can tell targets from older jumps apart.
     */
    private val _dateJumpScrollTarget = MutableStateFlow<TimelineDateJumpScrollTarget?>(null)

    /** Indeks lazy yang sudah diketahui program untuk tanggal target. */
    val dateJumpScrollTarget: StateFlow<TimelineDateJumpScrollTarget?> = _dateJumpScrollTarget

    /**
     * Photo-jump state, mirroring the date-jump fields. photoJumpActive is set from
     * consumePendingPhotoJump until the job's finally or an invalidation clears it, and
     * isPhotoJumpActive exposes it to the screen.
     */
    private var photoJumpJob: Job? = null
    private val photoJumpGeneration = AtomicLong(0L)
    private val photoJumpActive = AtomicBoolean(false)

    /**
     * Spinner flag for photo jumps. The job's finally clears it only when that job's generation is
     * still current.
     */
    private val _photoJumpProgressVisible = MutableStateFlow(false)

    /** Spinner lompat foto — terpisah dari Lompat tanggal. */
    val photoJumpProgressVisible: StateFlow<Boolean> = _photoJumpProgressVisible

    /**
     * Lazy-list index where a photo jump lands, tagged with the jump generation. It is null while
     * the search runs and after an invalidation.
     */
    private val _photoJumpScrollTarget = MutableStateFlow<TimelineDateJumpScrollTarget?>(null)
    internal val photoJumpScrollTarget = _photoJumpScrollTarget.asStateFlow()

    /**
     * Generation counter and running flag for weak suggestions, used like the date-jump
     * generation. The flag is what isWeakSuggestSelectionActive returns.
     */
    private val weakSuggestGeneration = AtomicLong(0L)
    private val weakSuggestSelectionActive = AtomicBoolean(false)

    /**
     * Landing index for the first visible suggested item, set once the suggestion's selection has
     * been applied.
     */
    private val _weakSuggestScrollTarget = MutableStateFlow<TimelineDateJumpScrollTarget?>(null)

    val weakSuggestScrollTarget: StateFlow<TimelineDateJumpScrollTarget?> =
        _weakSuggestScrollTarget.asStateFlow()

    /**
     * Core-building pipeline. The inner combine packs four values into GridBuildInputs because
     * combine's typed overloads take at most five flows. conflate lets a slow build skip
     * intermediate snapshots, so the next build uses the newest one. flowOn moves builds onto
     * Dispatchers.Default. shareIn with replay 1 lets the init collector and baseUiState share one
     * build per snapshot, and a late collector receives the latest bundle.
     */
    private val photosAndCore: SharedFlow<GridBuildBundle> = combine(
        combine(
            snapshotStore.publishedPhotos,
            chipSelection,
            videoSortOrder,
            alwaysHideScreenshots,
        ) { photos, chipSel, videoSort, hideShots ->
            GridBuildInputs(
                photos = photos,
                chipSelection = chipSel,
                videoSortOrder = videoSort,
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
            val videoSort = snap.raw.videoSortOrder
            val hideShots = snap.raw.alwaysHideScreenshots
            // While the scan banner shows, the core is built with stableChipCountsDuringScan set
            // to true.
            val meta = snap.meta
            val lastDelta = snap.delta
            // When the snapshot's chip differs from the live selection, a newer switch has landed
            // since this snapshot was combined, so this snapshot is dropped; the newer selection
            // brings its own snapshot. Otherwise the current epoch is reused. Cores stamped below
            // carry this value into the commit gate.
            val filterSwitchGen = if (chipSel != chipSelection.value) {
                return@mapNotNull null
            } else {
                filterSwitchEpoch.get()
            }
            // previous is read before the build and serves the fallback gate and the
            // filterOnlyChange check. The normal commit check further down re-reads gridCoreState,
            // so it compares against any core another writer committed during the build.
            val previous = gridCoreState.value
            val core = try {
                repository.buildGridCore(
                    photos = photos,
                    chipSelection = chipSel,
                    alwaysHideScreenshots = hideShots,
                    stableChipCountsDuringScan = meta.scan.showBanner,
                    videoSortOrder = videoSort,
                )
            } catch (error: CancellationException) {
                // Cancellation is rethrown instead of being treated as a build failure. Stopping
                // the shared flow therefore cancels the build rather than dropping into the
                // fallback path.
                throw error
            } catch (error: Exception) {
                if (DebugTrace.ENABLED) {
                    Log.w(
                        DebugTrace.TAG,
                        "[filter] coreBuild failed chip=${chipSel.selected} filterGen=$filterSwitchGen",
                        error,
                    )
                }
                // A failed build yields null. The empty-library case below still emits; every
                // other failure drops this snapshot.
                null
            }
            if (core == null) {
                // An empty library still gets an empty grid. Without it, mapNotNull would emit
                // nothing and downstream would keep showing its last state.
                if (photos.isEmpty()) {
                    // The fallback rebuilds with empty photos, a TimelineChipSelection made from
                    // just the selected chip, and stableChipCountsDuringScan set to false.
                    val fallbackCore = repository.buildGridCore(
                        photos = emptyList(),
                        chipSelection = TimelineChipSelection(chipSel.selected),
                        alwaysHideScreenshots = hideShots,
                        stableChipCountsDuringScan = false,
                        videoSortOrder = videoSort,
                    )
                    // Stamped before the gate check, as on the normal path, so canCommit sees the
                    // generation this build was made under.
                    TimelineGridCoreCommitGate.stampFilterCommitGen(fallbackCore, filterSwitchGen)
                    // Describes a full replacement with nothing.
                    val fallbackDelta = TimelineSnapshotDelta(
                        version = snapshotStore.version,
                        kind = TimelineSnapshotDelta.Kind.FullReload,
                    )
                    if (TimelineGridCoreCommitGate.canCommit(previous, fallbackCore, filterSwitchGen)) {
                        gridCoreState.value = fallbackCore
                    }
                    if (DebugTrace.ENABLED) {
                        Log.i(
                            DebugTrace.TAG,
                            "[filter] coreBuild fallback empty chip=${chipSel.selected} gen=$filterSwitchGen",
                        )
                    }
                    // The bundle carries the FullReload delta and the empty photo list on to
                    // baseUiState even when the gate refused the commit.
                    return@mapNotNull GridBuildBundle(
                        photos = emptyList(),
                        core = fallbackCore,
                        delta = fallbackDelta,
                    )
                }
                if (DebugTrace.ENABLED) {
                    Log.i(
                        DebugTrace.TAG,
                        "[filter] coreBuild skipped chip=${chipSel.selected} gen=$filterSwitchGen",
                    )
                }
                // A failed build over a non-empty library emits no bundle, so baseUiState keeps
                // its last state until the next snapshot arrives.
                return@mapNotNull null
            }
            if (DebugTrace.ENABLED) {
                Log.i(
                    DebugTrace.TAG,
                    "[filter] coreBuild done chip=${chipSel.selected} outputSize=${core.gridPhotos.size} " +
                        "loadedSize=${photos.size} gen=$filterSwitchGen",
                )
            }
            // Emission to baseUiState does not depend on the gate. A rejected core is still
            // returned in the bundle; only gridCoreState is left unchanged.
            TimelineGridCoreCommitGate.stampFilterCommitGen(core, filterSwitchGen)
            if (TimelineGridCoreCommitGate.canCommit(gridCoreState.value, core, filterSwitchGen)) {
                gridCoreState.value = core
            } else if (DebugTrace.ENABLED) {
                // Debug-only trace for the case where the gate rejected the core.
                Log.w(
                    DebugTrace.TAG,
                    "[filter] coreBuild skip snapshotVersion=${snapshotStore.version} gen=$filterSwitchGen chip=${chipSel.selected}",
                )
            }
            // Example: previous core on chip A, this core on chip B, and an empty lastDelta give
            // filterOnlyChange true. The same switch arriving with inserted ids in lastDelta gives
            // false.
            GridBuildBundle(
                photos = photos,
                core = core,
                delta = lastDelta,
                // Only the chip or the sort moved since the previous core, over the same photos.
                filterOnlyChange = previous != null && lastDelta.isEmpty &&
                    (previous.chipSelection != core.chipSelection || previous.videoSortOrder != videoSort),
            )
        }
        .flowOn(Dispatchers.Default)
        .shareIn(viewModelScope, SharingStarted.WhileSubscribed(5000), replay = 1)

    /**
     * Read-only view of gridCoreState. Its value follows gridCoreState while it is collected
     * (libraryChipCounts and duplicateCleanPlan collect it while they are collected) and otherwise
     * keeps the last value it saw.
     */
    val gridCore: StateFlow<TimelineGridCore?> = gridCoreState
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5_000L),
            initialValue = null,
        )

    /**
     * Joins each bundle with localities, the hydration flags and the scroll-interaction flag.
     * Localities are debounced by 250 ms so bursts collapse, and a scroll-flag change also
     * re-triggers the combine. The scan step feeds the previous state's sections into
     * buildUiStateFromCore, passing null when they are empty. Its first emitted value is the seed
     * TimelineUiState().
     */
    internal val baseUiState = combine(
        photosAndCore,
        photoLocalityIndex.localities.debounce(250),
        snapshotStore.isFullyHydrated,
        snapshotStore.isTailHydrating,
        GridScrollPerformanceGate.scrollInteractionActiveFlow,
    ) { bundle, localities, isFullyHydrated, isTailHydrating, scrolling ->
        UiBuildInputs(
            bundle = bundle,
            context = UiBuildContext(
                localities = localities,
                isFullyHydrated = isFullyHydrated,
                isTailHydrating = isTailHydrating,
            ),
            isScrolling = scrolling,
        )
    }
        .debounce { inputs ->
            val pendingAsync = inputs.bundle.core == null &&
                inputs.context.isFullyHydrated &&
                inputs.bundle.photos.isNotEmpty()
            // Each emission waits this long and is dropped if a newer one arrives first. A
            // filter-only change waits 96 ms, so a run of chip taps less than 96 ms apart builds
            // the UI once for the last chip; the other branches wait 72 ms or 48 ms.
            when {
                inputs.bundle.filterOnlyChange -> 96L
                pendingAsync -> 72L
                else -> 48L
            }
        }
        .scan(TimelineUiState()) { previous, inputs ->
            repository.buildUiStateFromCore(
                core = inputs.bundle.core,
                localityByPhotoId = inputs.context.localities,
                previousSections = previous.sections.takeIf { it.isNotEmpty() },
                delta = inputs.bundle.delta,
                isFullyHydrated = inputs.context.isFullyHydrated,
                isTailHydrating = inputs.context.isTailHydrating,
                filterOnlyChange = inputs.bundle.filterOnlyChange,
            )
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), TimelineUiState(libraryCountsReady = false))

    /**
     * Chip counts of the committed core, empty when no core is committed. distinctUntilChanged
     * stops core rebuilds with identical counts from reaching collectors.
     */
    internal val libraryChipCounts: StateFlow<TimelineLibraryChipCounts> = gridCore
        .map { it?.chipCounts ?: TimelineLibraryChipCounts() }
        .distinctUntilChanged()
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5_000L),
            initialValue = TimelineLibraryChipCounts(),
        )

    /**
     * Final UI state. A filter transition with sections wins outright; otherwise scenePatchOverlay
     * and baseUiState are merged. Chip counts come from the repository when libraryCountsReady is
     * true, and otherwise from base if base already had them.
     */
    val uiState: StateFlow<TimelineUiState> = combine(
        baseUiState,
        filterTransitionUi,
        scenePatchOverlay,
        repository.libraryChipCounts,
        repository.libraryCountsReady,
    ) { base, filterTransition, overlay, counts, countsReady ->
        // Paging first: drop stale chip/sort/scene-patch overlays and show the new grid immediately.
        if (filterTransition != null && filterTransition.sections.isNotEmpty()) {
            // Example: repository counts are not ready but base already has counts, so the
            // transition grid borrows base.chipCounts and is marked ready. When neither source is
            // ready, the transition is shown as it was built.
            return@combine if (countsReady) {
                filterTransition.withLibraryChipCounts(counts, libraryCountsReady = true)
            } else if (base.libraryCountsReady) {
                filterTransition.copy(
                    chipCounts = base.chipCounts,
                    libraryCountsReady = true,
                )
            } else {
                filterTransition
            }
        }
        // The overlay is shown when base is empty or has the same sections. When they differ, the
        // one with fewer photos wins. Base 118 against overlay 120 picks base; base 120 against
        // overlay 118 (two photos just hidden) keeps the overlay.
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
            // Counts follow the same precedence as the transition path. With neither source ready,
            // the merged state is explicitly marked not ready, even if the overlay carried ready
            // counts.
            countsReady -> merged.withLibraryChipCounts(counts, libraryCountsReady = true)
            base.libraryCountsReady -> merged.copy(
                chipCounts = base.chipCounts,
                libraryCountsReady = true,
            )
            else -> merged.copy(libraryCountsReady = false)
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), TimelineUiState(libraryCountsReady = false))

    /**
     * flatMapLatest cancels the previous plan when the grid core changes, so a plan is never
     * computed from a stale item list.
     */
    internal val duplicateCleanPlan: StateFlow<DuplicateCleanPlan> = gridCore
        .flatMapLatest { gc ->
            when {
                // A null or empty core yields EMPTY.
                gc == null || gc.clusterLookupPhotos.isEmpty() ->
                    flowOf(DuplicateCleanPlan.EMPTY)
                else -> flowOf(DuplicateCleanSource.plan(gc.clusterLookupPhotos))
            }
        }
        .flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000L), DuplicateCleanPlan.EMPTY)

    /**
     * Origin supplied by the screen for the viewer's opening transition. openPhoto sets it along
     * with the photo id, and dismissViewer clears it.
     */
    private val _viewerHeroOrigin = MutableStateFlow<PhotoViewerHeroOrigin?>(null)
    internal val viewerHeroOrigin: StateFlow<PhotoViewerHeroOrigin?> = _viewerHeroOrigin.asStateFlow()

    /**
     * Photo shown in the viewer, or null when the viewer is closed. navigateViewerToPhoto changes
     * it without touching the hero origin or the duplicate preference.
     */
    private val _viewerPhotoId = MutableStateFlow<Long?>(null)
    internal val viewerPhotoId: StateFlow<Long?> = _viewerPhotoId.asStateFlow()

    /**
     * True when the viewer was opened while the Duplicates chip was selected; dismissViewer resets
     * it.
     */
    private val _preferDuplicateCluster = MutableStateFlow(false)
    internal val preferDuplicateCluster: StateFlow<Boolean> = _preferDuplicateCluster.asStateFlow()

    // endregion

    private companion object {
        const val LOCALITY_DEBOUNCE_MS = 250L
        const val SECTION_PUBLISH_DEBOUNCE_MS = 250L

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

        // Page size for each prefetch pass. With prefetchMaxPasses at 48, one prefetchTimelineTail
        // call requests at most 48 pages of 200, which is 9,600 items.
        const val prefetchPageSize = 200
        const val prefetchMaxPasses = 48

        // Poll interval shared by the photo-jump and weak-suggestion waits.
        private const val PHOTO_JUMP_POLL_INTERVAL_MS = 250L
    }

    init {
        // Runs once per view model. The sort order is written before the window reload suspends,
        // so builds triggered by the reloaded window already see the restored sort.
        viewModelScope.launch {
            val saved = filterPreferencesStore.load()
            videoSortOrder.value = TimelineVideoSortOrder.fromPersistedRaw(saved.videoSortOrderRaw)
            // The saved sort order is restored, but the chip starts from its default (a chip picked meanwhile stays).
            reloadWindowForChip(chipSelection.value.selected)
        }
        viewModelScope.launch {
            // Nulls the committed core before ingesting. Until the next build commits, gridCore
            // reads null, libraryChipCounts falls back to empty counts, duplicateCleanPlan falls
            // back to EMPTY, and syncGridCoreFromScenePatch skips.
            repository.timelinePhotos.collect { photos ->
                gridCoreState.value = null
                snapshotStore.ingest(photos)
            }
        }
        viewModelScope.launch {
            // Commits each built core and refreshes the scene index and localities for its photos.
            photosAndCore.collect(GridBuildCollector(this@TimelineViewModel))
        }
        viewModelScope.launch {
            // Once base shows the grid an overlay stood in for, the overlay is dropped and uiState
            // falls back to base on its next combine.
            baseUiState.collect(FilterTransitionCollector(this@TimelineViewModel))
        }
        viewModelScope.launch {
            // Each true emission tries to open the selection picker for the current draft.
            publishTabCoordinator.pendingOpenTimelineSocialPick.collect { pending ->
                if (pending) {
                    showSocialPicker()
                }
            }
        }
        viewModelScope.launch {
            // The draft is editable only when a preview is presented and the draft id is neither
            // null nor empty. A change in either flow re-evaluates it.
            combine(
                currentSocialDraftStore.isDraftPreviewPresented,
                currentSocialDraftStore.currentDraftId,
            ) { presented, draftId -> presented && !draftId.isNullOrEmpty() }
                .collect { draftInjection ->
                    _hasEditableCurrentDraft.value = draftInjection
                }
        }
    }

    /**
     * Core that buildGridBundle reads as its previous grid and writes after each build. It is
     * separate from gridCoreState, which the pipeline and the patches commit to, and it starts as
     * a default core.
     */
    private val _gridCoreState = MutableStateFlow(TimelineGridCore())

    /** Opens the timeline in selection mode so photos can be picked for the current draft. */
    private fun showSocialPicker() {
        // Selection mode opens only when consumeOpenTimelineSocialPick returns true; otherwise the
        // request is ignored.
        if (!publishTabCoordinator.consumeOpenTimelineSocialPick()) return
        enterSelectionMode()
    }

    /**
     * Alternative core builder that picks the cheapest path. It uses a filter switch through
     * TimelineGridCoreFilterSwitcher or an incremental patch through TimelineGridCorePatcher, and
     * falls back to a full repository build when neither applies or either returns null. It reads
     * and writes _gridCoreState, and returns null while an immediate switch runs or when the chip
     * or sort no longer matches.
     */
    internal suspend fun buildGridBundle(context: GridBuildContext): GridBuildBundle? {
        // Checked before taking the mutex, so this call returns null at once rather than queuing
        // behind a running immediate switch.
        if (filterSwitchJob?.isActive == true) return null
        return gridBuildMutex.withLock {
            val inputs = context.inputs
            if (!matchesFilterInputs(inputs)) return@withLock null

            val snapshotDelta = context.delta
            val currentGrid = _gridCoreState.value
            // A chip or sort change counts as a filter switch only over a non-empty grid. With
            // totalMediaCount 0, the change falls through to the patch check and then to a full
            // build.
            val filterChanged =
                currentGrid.totalMediaCount > 0 &&
                    (
                        currentGrid.chipSelection != inputs.chipSelection ||
                            currentGrid.videoSortOrder != inputs.videoSortOrder
                        )
            // Example: not fully hydrated, with an Incremental delta of 3 inserted ids and none
            // removed, gives insertOnlyDelta true, so the build skips the idle wait below.
            val insertOnlyDelta =
                !context.isFullyHydrated &&
                    snapshotDelta.kind == TimelineSnapshotDelta.Kind.Incremental &&
                    snapshotDelta.insertedIds.isNotEmpty() &&
                    snapshotDelta.removedIds.isEmpty()

            // Filter switches and insert-only background deltas are applied right away;
            // other rebuilds wait until grid scrolling has settled.
            if (!filterChanged && !insertOnlyDelta) {
                // The wait happens while gridBuildMutex is held. A filter switch's core build
                // therefore queues until scrolling settles and this build finishes.
                GridScrollPerformanceGate.waitUntilIdle()
            }

            val nextGrid =
                (
                    if (filterChanged) {
                        // If switchOrNull returns null, the build falls through to the full
                        // rebuild below.
                        TimelineGridCoreFilterSwitcher.switchOrNull(
                            previous = currentGrid,
                            photos = inputs.photos,
                            chipSelection = inputs.chipSelection,
                            alwaysHideScreenshots = inputs.alwaysHideScreenshots,
                            videoSortOrder = inputs.videoSortOrder,
                        )
                    } else {
                        // A patch applies only for a non-empty Incremental delta over a non-empty
                        // grid built for the same chip. Any other case, or a null patch, leads to
                        // a full build.
                        currentGrid
                            .takeIf { grid ->
                                snapshotDelta.kind == TimelineSnapshotDelta.Kind.Incremental &&
                                    !snapshotDelta.isEmpty &&
                                    grid.totalMediaCount > 0 &&
                                    grid.chipSelection == inputs.chipSelection
                            }?.let { grid ->
                                TimelineGridCorePatcher.patchOrNull(
                                    previous = grid,
                                    photos = inputs.photos,
                                    delta = snapshotDelta,
                                    alwaysHideScreenshots = inputs.alwaysHideScreenshots,
                                    stableChipCountsDuringScan = context.stableChipCountsDuringScan,
                                    isFullyHydrated = context.isFullyHydrated,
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
            // Checked again because the idle wait and the build can suspend long enough for the
            // user to pick another chip or sort.
            if (!matchesFilterInputs(inputs)) return@withLock null
            // Committed only after the second check, so a build for an outdated filter does not
            // replace _gridCoreState.
            _gridCoreState.value = nextGrid
            GridBuildBundle(inputs.photos, nextGrid, snapshotDelta, filterChanged)
        }
    }

    /**
     * Two UI states count as the same grid when group count, photo count and first photo id all
     * agree. Example: two states with 12 groups, 340 photos and first id 9001 match; a different
     * first id alone makes them differ.
     */
    internal fun matchesFilterTransitionGrid(
        current: TimelineUiState,
        next: TimelineUiState,
    ): Boolean =
        current.displayedGroupCount == next.displayedGroupCount &&
            current.displayedPhotoCount == next.displayedPhotoCount &&
            leadingGridPhotoId(current) == leadingGridPhotoId(next)

    /**
     * Null when there are no sections or the first section is empty, so two empty grids compare
     * equal.
     */
    private fun leadingGridPhotoId(ui: TimelineUiState): Long? =
        ui.sections.firstOrNull()?.photos?.firstOrNull()?.id

    /**
     * Compares chip and sort only. The photos and the screenshot flag may differ from the live
     * values and still match.
     */
    private fun matchesFilterInputs(inputs: GridBuildInputs): Boolean =
        inputs.chipSelection == chipSelection.value &&
            inputs.videoSortOrder == videoSortOrder.value

    /**
     * Compares the chip only; neither overload checks the video sort order.
     */
    internal fun matchesCurrentFilterSelection(ui: TimelineUiState): Boolean =
        ui.chipSelection == chipSelection.value

    internal fun matchesCurrentFilterSelection(core: TimelineGridCore): Boolean =
        core.chipSelection == chipSelection.value

    /**
     * Snapshot of each input's current .value. The photos come from the published window, not from
     * repository.timelinePhotos.
     */
    private fun captureFilterInputs(): GridBuildInputs =
        GridBuildInputs(
            photos = snapshotStore.publishedPhotos.value,
            chipSelection = chipSelection.value,
            videoSortOrder = videoSortOrder.value,
            alwaysHideScreenshots = alwaysHideScreenshots.value,
        )

    /**
     * Returns false once a newer switch has taken a higher epoch, or once the chip or sort has
     * moved away from the captured inputs. Example: epoch 4 was captured, but filterSwitchEpoch is
     * now 5.
     */
    private fun isFilterSwitchCurrent(
        epoch: Long,
        inputs: GridBuildInputs,
    ): Boolean =
        epoch == filterSwitchEpoch.get() &&
            inputs.chipSelection == chipSelection.value &&
            inputs.videoSortOrder == videoSortOrder.value

    private fun scheduleImmediateFilterSwitch() {
        // Cancelling first keeps at most one switch job. The yield lets a call that follows at
        // once cancel this job before it takes an epoch, so rapid changes build once, for the last
        // choice.
        filterSwitchJob?.cancel()
        filterSwitchJob =
            viewModelScope.launch(Dispatchers.Default) {
                yield()
                val epoch = filterSwitchEpoch.incrementAndGet()
                applyFilterSwitchImmediately(epoch)
            }
    }

    /**
     * Builds the grid for the new chip or sort from the committed core and publishes it as
     * filterTransitionUi, without waiting for the debounced pipeline. The epoch check is repeated
     * before and after each expensive step, and a failed check returns without publishing anything
     * further.
     */
    private suspend fun applyFilterSwitchImmediately(epoch: Long) {
        val inputs = captureFilterInputs()
        // An empty window publishes nothing here; the regular pipeline's empty-library fallback
        // covers that case.
        if (inputs.photos.isEmpty()) {
            return
        }
        if (!isFilterSwitchCurrent(epoch, inputs)) {
            return
        }

        val bundle = gridBuildMutex.withLock {
            if (!isFilterSwitchCurrent(epoch, inputs)) {
                return
            }
            // A missing or empty core has nothing to patch, so the switch is abandoned.
            val currentCore = gridCoreState.value ?: return
            if (currentCore.totalMediaCount == 0) {
                return
            }
            // The scan-banner state is used only by the full-build fallback; switchOrNull does not
            // take it.
            val showContentBanner = scanProgressStore.progress.value.showBanner
            val patchedCore =
                TimelineGridCoreFilterSwitcher.switchOrNull(
                    previous = currentCore,
                    photos = inputs.photos,
                    chipSelection = inputs.chipSelection,
                    alwaysHideScreenshots = inputs.alwaysHideScreenshots,
                    videoSortOrder = inputs.videoSortOrder,
                )
            val core =
                patchedCore ?: repository.buildGridCore(
                    photos = inputs.photos,
                    chipSelection = inputs.chipSelection,
                    alwaysHideScreenshots = inputs.alwaysHideScreenshots,
                    stableChipCountsDuringScan = showContentBanner,
                    videoSortOrder = inputs.videoSortOrder,
                )
            if (!isFilterSwitchCurrent(epoch, inputs)) {
                return
            }
            // Committed straight to gridCoreState without the commit gate; the epoch check just
            // above is the only guard.
            gridCoreState.value = core
            GridBuildBundle(
                photos = inputs.photos,
                core = core,
                delta = TimelineSnapshotDelta.empty,
                filterOnlyChange = true,
            )
        }

        if (!isFilterSwitchCurrent(epoch, inputs)) {
            return
        }
        // Previous sections come from a transition still on screen before base, so consecutive
        // switches build on the grid that uiState is currently showing.
        val baseUi = filterTransitionUi.value ?: baseUiState.value
        val refreshed = repository.buildUiStateFromCore(
            core = bundle.core,
            localityByPhotoId = photoLocalityIndex.localities.value,
            previousSections = baseUi.sections.takeIf { it.isNotEmpty() },
            delta = TimelineSnapshotDelta.empty,
            isFullyHydrated = snapshotStore.isFullyHydrated.value,
            isTailHydrating = snapshotStore.isTailHydrating.value,
            filterOnlyChange = true,
        )
        if (!isFilterSwitchCurrent(epoch, inputs)) {
            return
        }
        filterTransitionUi.value = refreshed
        // Written after the transition is published. The nonce change makes photosAndCore rebuild
        // through the regular path with the new chip, and that bundle then reaches baseUiState.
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

    /**
     * Locks before launching, so a second call made while paging runs returns immediately. It
     * loads up to prefetchMaxPasses pages and stops at the first page that reports no more. The
     * finally block unlocks on normal end, early return and cancellation.
     */
    fun prefetchTimelineTail() {
        if (!prefetchMutex.tryLock()) return
        viewModelScope.launch {
            try {
                repeat(prefetchMaxPasses) {
                    if (!prefetchOneTimelinePage()) return@launch
                }
            } finally {
                prefetchMutex.unlock()
            }
        }
    }

    /**
     * Loads one older page and reports whether another may follow. It returns false without
     * loading when nothing is published, when the chip window policy says the window is complete
     * (the store is then marked caught up), or when there is neither an image nor a video cursor.
     */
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
        if (imageCursor == null && videoCursor == null) return false

        // Flags tail hydration before the load. Date jumps and photo jumps read this flag and keep
        // waiting while it is set.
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
            afterImages = imageCursor,
            afterVideos = videoCursor,
            limit = prefetchPageSize,
            chip = chip,
        )
        // Example: 400 published and a page of 200 with 20 known ids give 180 appended and a next
        // list of 580. The list is re-sorted newest first by date taken, with higher ids first on
        // ties. A page of only known ids sets hasMore to false, which ends the prefetch loop.
        val seen = published.asSequence().map { it.id }.toHashSet()
        val appended = tail.filter { it.id !in seen }
        val next =
            if (appended.isEmpty()) published
            else (published + appended).sortedWith(
                compareByDescending<TimelinePhoto> { it.dateTakenMillis }.thenByDescending { it.id }
            )
        val hasMore = appended.isNotEmpty() &&
            TimelineChipWindowPolicy.hasMore(chip, next, total, chipTotal)
        Log.i(
            "MediaStoreRepository",
            "prefetch appended=${appended.size} next=${next.size} hasMore=$hasMore",
        )

        // The store and the repository window receive the full page, including ids already
        // present.
        snapshotStore.appendPrefetchPage(
            page = tail,
            hasMore = hasMore,
        )
        repository.appendToWindow(tail)
        return hasMore
    }

    /**
     * Cancels the pending suggestion and jumps, writes the new chip, and only then schedules the
     * immediate switch, so the switch captures the new chip. Persisting the choice and reloading
     * the window run afterwards in a coroutine.
     */
    fun selectChip(chip: TimelineLibraryChip) {
        cancelWeakSuggestSelection()
        invalidateDateJumpIntent()
        invalidatePhotoJumpIntent()
        val next = chipSelection.value.select(chip)
        chipSelection.value = next
        scheduleImmediateFilterSwitch()
        viewModelScope.launch {
            filterPreferencesStore.saveChipSelection(next.selected.persistedRaw)
            reloadWindowForChip(next.selected)
        }
    }

    /**
     * With a non-empty window, the policy may report the chip's window complete; the store is then
     * marked caught up and nothing loads. Otherwise the chip's head page is merged with the
     * current window, both the store and the repository window are replaced, and tail prefetching
     * starts if more remain. An empty window goes straight to loading the head.
     */
    private suspend fun reloadWindowForChip(chip: TimelineLibraryChip) {
        val current = snapshotStore.publishedPhotos.value
        val mediaCount = repository.accessibleMediaCount.value
        val chipCount = repository.libraryChipCounts.value.countFor(chip)
        if (current.isNotEmpty() && !TimelineChipWindowPolicy.hasMore(chip, current, mediaCount, chipCount)) {
            snapshotStore.markCaughtUp()
            return
        }
        val head = repository.loadChipHead(chip)
        val merged = TimelineChipWindowPolicy.mergeWindows(head = head, existing = current)
        val hasMore = TimelineChipWindowPolicy.hasMore(chip, merged, mediaCount, chipCount)
        snapshotStore.replacePublishedWindow(
            photos = merged,
            hasMore = hasMore,
        )
        repository.replaceWindow(merged)
        if (hasMore) {
            prefetchTimelineTail()
        }
    }

    fun setVideoSortOrder(order: TimelineVideoSortOrder) {
        // Re-selecting the current order does nothing, so it neither cancels jumps nor schedules a
        // switch. Unlike selectChip, this does not cancel a pending weak suggestion or reload the
        // window.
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
        // Starts from a fresh state, so any earlier selection is dropped.
        selectionState.value = TimelineSelectionState(isSelectionMode = true)
    }

    /**
     * Switches to the All chip and waits up to 8 seconds for the suggested ids to appear in
     * settled All sections. It then selects the visible ones and publishes a scroll target at the
     * first. An empty id list, a timeout or no visible ids show RecommendUnavailable, while
     * leaving All partway through ends silently.
     */
    fun beginWeakSuggestSelection(mediaIds: List<Long>) {
        cancelWeakSuggestSelection()
        if (mediaIds.isEmpty()) {
            _toast.value = TimelineToast.RecommendUnavailable
            return
        }
        val generation = weakSuggestGeneration.incrementAndGet()
        weakSuggestSelectionActive.set(true)
        weakSuggestJob =
            viewModelScope.launch {
                try {
                    ensureAllLibraryChipForPhotoJump()
                    var visibleIds: List<Long> = emptyList()
                    var anchorIndex: Int? = null
                    // Polled every 250 ms, the 8,000 ms window allows about 32 checks.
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
                    if (weakSuggestGeneration.get() != generation) return@launch
                    if (chipSelection.value.selected != TimelineLibraryChip.All) return@launch
                    if (visibleIds.isEmpty() || anchorIndex == null) {
                        _toast.value = TimelineToast.RecommendUnavailable
                        exitSelectionMode()
                        return@launch
                    }
                    // The selection is replaced outright with the visible ids, in their landing
                    // order.
                    selectionState.value = TimelineSelectionState(
                        isSelectionMode = true,
                        selectedIds = visibleIds.toSet(),
                        selectedOrder = visibleIds,
                    )
                    _weakSuggestScrollTarget.value = TimelineDateJumpScrollTarget(
                        generation = generation,
                        lazyIndex = anchorIndex,
                    )
                } finally {
                    // Cleared only if no newer suggestion has started, so a replacement job's flag
                    // and job reference survive this job's cleanup.
                    if (weakSuggestGeneration.get() == generation) {
                        weakSuggestSelectionActive.set(false)
                        weakSuggestJob = null
                    }
                }
            }
    }

    fun isWeakSuggestSelectionActive(): Boolean = weakSuggestSelectionActive.get()

    private fun cancelWeakSuggestSelection() {
        // With nothing pending, the generation is not bumped. Otherwise it is bumped before
        // cancelling, so the cancelled job's finally sees a mismatch and leaves the reset to this
        // function.
        if (weakSuggestJob == null && !weakSuggestSelectionActive.get() && _weakSuggestScrollTarget.value == null) {
            return
        }
        weakSuggestGeneration.incrementAndGet()
        weakSuggestJob?.cancel()
        weakSuggestJob = null
        weakSuggestSelectionActive.set(false)
        _weakSuggestScrollTarget.value = null
    }

    fun exitSelectionMode() {
        // Clears selection mode, the selected ids and the batch-hide confirm flag together.
        selectionState.value = TimelineSelectionState()
    }

    /**
     * Builds a mosaic plan from the selected ids that are not videos in viewerPhotos; ids missing
     * from viewerPhotos are kept. The ids go in selectedIds' iteration order. A null plan shows
     * the unavailable toast, a plan that needs expansion confirmation raises the need-nine hint,
     * and any other plan opens the sheet.
     */
    fun presentMosaicFromSelection(viewerPhotos: List<TimelinePhoto>) {
        val selected = selectionState.value.selectedIds
        if (selected.isEmpty()) return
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

    /**
     * Passes the saved id as a string so the event album auto-collect skips this asset.
     */
    fun onMosaicSaved(mediaId: Long) {
        eventAlbumAutoCollectCoordinator.ignoreAppWrittenAsset(mediaId.toString())
    }

    /**
     * Builds the draft payload from the current selection. The entry toast can appear even when no
     * payload results, and in that case nothing else happens.
     */
    fun joinSelectedPhotosToDraft(
        onNavigateToDraftEditor: () -> Unit
    ) {
        val ids = selectionState.value.selectedIds.toList()
        if (ids.isEmpty()) return
        viewModelScope.launch {
            val outcome = socialDraftJoinCoordinator.makePayload(ids)
            outcome.entryToastRes?.let { res ->
                showToast(TimelineToast.Res(res, listOfNotNull(outcome.entryToastCount)))
            }
            val payload = outcome.payload ?: return@launch
            payload.joinToastRes?.let { res ->
                showToast(TimelineToast.Res(res, payload.joinToastArgs))
            }
            publishTabCoordinator.requestSegment(PublishTabSegment.DRAFTS)
            // Selection is cleared and the Publish tab opened only once a payload exists, and before
            // the open request: its collector may push the editor at once, and opening the tab after
            // would pop it.
            exitSelectionMode()
            onNavigateToDraftEditor()
            // mediaIds is sent only for a new draft; an append sends null together with the
            // session id.
            publishTabCoordinator.requestOpenSocialDraft(
                SocialDraftOpenRequest(
                    sessionId = payload.sessionId,
                    mediaIds = if (payload.isAppend) null else ids,
                    isNew = !payload.isAppend
                )
            )
        }
    }

    fun toggleSelection(photoId: Long) {
        // Example: with order [3, 1], toggling 5 gives [3, 1, 5]; toggling 1 then gives [3, 5].
        selectionState.update { state ->
            if (state.selectedIds.contains(photoId)) replacingSelection(state, state.selectedIds - photoId)
            else replacingSelection(state, state.selectedIds + photoId, appended = listOf(photoId))
        }
    }

    fun setSelection(photoId: Long, selected: Boolean) {
        // Selecting an id that is already selected keeps its place in the order, because
        // replacingSelection keeps existing entries before appending.
        selectionState.update { state ->
            if (selected) replacingSelection(state, state.selectedIds + photoId, appended = listOf(photoId))
            else replacingSelection(state, state.selectedIds - photoId)
        }
    }

    fun toggleSelectAllVisible(visibleIds: List<Long>) {
        // Example: visible [1, 2, 3] with selection {1, 2, 9} is not all selected, so the
        // selection becomes exactly {1, 2, 3} and 9 is dropped. Pressing again clears everything,
        // off-screen ids included.
        selectionState.update { state ->
            if (visibleIds.isEmpty()) return@update state
            // Treated as "all selected" when every visible id is already in the selection
            val allSelected = visibleIds.all { it in state.selectedIds }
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
        // Example: order [4, 2], ids {2, 4, 7, 8} and appended [7] give kept [4, 2], then newIds
        // [7], then 8, for a result of [4, 2, 7, 8].
        val repaired = kept + newIds + ids.filterNot { it in newSet }
        return state.copy(selectedIds = ids, selectedOrder = repaired)
    }

    fun dismissBatchHideConfirm() { selectionState.update { it.copy(showBatchHideConfirm = false) } }
    /**
     * Selections that expand to fewer than 10 ids are hidden at once; 10 or more ask for
     * confirmation first. Example: 9 ids hide immediately, while 10 show the dialog.
     */
    fun requestBatchHide(allPhotos: List<TimelinePhoto>) {
        val ids = TimelineSelectionExpansion.expandDisplayUnits(selectionState.value.selectedIds, allPhotos)
        if (ids.isEmpty()) return
        if (ids.size < 10) performBatchHide(allPhotos) else selectionState.update { it.copy(showBatchHideConfirm = true) }
    }

    fun confirmBatchHide(allPhotos: List<TimelinePhoto>) {
        // The dialog flag is cleared first. performBatchHide then re-expands from the selection as
        // it stands at that moment.
        selectionState.update { it.copy(showBatchHideConfirm = false) }
        performBatchHide(allPhotos)
    }

    fun applyBatchScopeAction(
        allPhotos: List<TimelinePhoto>
    ) {
        val ids = TimelineSelectionExpansion.expandDisplayUnits(selectionState.value.selectedIds, allPhotos)
        if (ids.isEmpty()) return
        // The patch uses the ids the repository reports as changed. Selection mode ends afterwards
        // even if none changed.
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
            // The toast appears only when at least one id changed.
            val changed = repository.reclassifyBatch(ids, chip)
            applyOptimisticUserScopePatch(changed, UserScopeMutationHelper.Action.Reclassify(chip))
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
            // Favorites a single photo through the batch call; the toast reports the new state
            // when the repository changed it.
            val changed = repository.favoriteBatch(listOf(photoId), isFavorite)
            applyOptimisticUserScopePatch(changed, UserScopeMutationHelper.Action.Favorite(isFavorite))
            if (changed.isNotEmpty()) {
                _toast.value = TimelineToast.FavoriteDone(isFavorite)
            }
        }
    }

    fun reclassifyPhoto(photoId: Long, chip: TimelineLibraryChip) {
        viewModelScope.launch {
            val ids = repository.reclassifyBatch(listOf(photoId), chip)
            applyOptimisticUserScopePatch(ids, UserScopeMutationHelper.Action.Reclassify(chip))
            if (ids.isNotEmpty()) {
                _toast.value = TimelineToast.ReclassifyDone(chip)
            }
        }
    }

    fun dismissViewer() {
        // Clears all three viewer fields together.
        _viewerPhotoId.value = null
        _preferDuplicateCluster.value = false
        _viewerHeroOrigin.value = null
    }

    fun navigateViewerToPhoto(photoId: Long) {
        _viewerPhotoId.value = photoId
    }

    fun mergePhotos(sourceId: Long, targetId: Long) {
        viewModelScope.launch {
            // runCatching discards failures, so a failed merge leaves the grid unchanged and shows
            // no toast. The mutation body runs inside applySceneMutation.
            runCatching { applySceneMutation { mergePhotosInScene(sourceId, targetId) } }
        }
    }

    fun setBurstRepresentative(photoId: Long) {
        viewModelScope.launch {
            runCatching { applySceneMutation { setBurstRepresentativeBody(photoId) } }
        }
    }

    /** Persists a new canonical photo for the duplicate cluster. */
    fun setDuplicateRepresentative(photoId: Long) {
        viewModelScope.launch {
            // No UI patch or toast follows here, and failures are dropped.
            runCatching { repository.setDuplicateRepresentative(photoId) }
        }
    }

    fun markNotDuplicate(photoId: Long) {
        viewModelScope.launch {
            // A failure or a null outcome ends silently. The viewer photo is pinned so the patched
            // core still holds it, and the toast carries the outcome for undo.
            val outcome = runCatching { repository.markNotDuplicate(photoId) }.getOrNull() ?: return@launch
            applyOptimisticDuplicateClusterPatch(outcome.affectedMediaIds, pinViewerPhotoId = photoId)
            _toast.value = TimelineToast.NotDuplicateRemoved(outcome)
        }
    }

    fun undoMarkNotDuplicate(outcome: DuplicatePairRejectOutcome) {
        viewModelScope.launch {
            val restored = runCatching { repository.undoMarkNotDuplicate(outcome) }.getOrNull()
            // The patch runs only when the repository reports true, and it pins no viewer photo.
            if (restored != true) return@launch
            applyOptimisticDuplicateClusterPatch(outcome.affectedMediaIds)
        }
    }

    fun detachFromScene(photoId: Long, onStayId: (Long) -> Unit = {}) {
        viewModelScope.launch {
            // The extension is imported under another name because an unqualified call here would
            // resolve to this member first. onStayId runs only for a non-null stay id.
            detachFromSceneThroughMutation(photoId) { stayId -> stayId?.let(onStayId) }
        }
    }

    fun markAsFolded(photoId: Long) {
        viewModelScope.launch {
            // The viewer closes only after the repository call and the patch succeed; a failure
            // inside runCatching leaves it open.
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
            // The toast shows the repository's result; a failure shows no toast.
            runCatching { _toast.value = TimelineToast.PrintQueue(repository.addToPrintQueue(photoIds)) }
        }
    }
    fun clearToast() { _toast.value = null }
    fun showToast(toast: TimelineToast) { _toast.value = toast }

    fun completeLibraryDelete(mediaIds: List<Long>, onDone: () -> Unit = {}) {
        // An empty list calls onDone right away, synchronously, without touching any state.
        if (mediaIds.isEmpty()) { onDone(); return }
        viewModelScope.launch {
            applyLibraryDeleteLocally(mediaIds)
            onDone()
        }
    }
    fun reconcileLibraryDelete(mediaIds: List<Long>, onPurged: (List<Long>) -> Unit = {}) {
        // An empty list returns without calling onPurged.
        if (mediaIds.isEmpty()) return
        viewModelScope.launch {
            applyLibraryDeleteLocally(mediaIds)
            onPurged(mediaIds)
        }
    }

    // Drops deleted media from the published snapshot and rebuilds the grid in place
    internal suspend fun applyLibraryDeleteLocally(mediaIds: List<Long>) {
        // Purges in the repository first, then removes the ids optimistically from the published
        // window, so the rebuild below reads the window without them. The filter transition is
        // dropped so that uiState falls back to the patched overlay.
        repository.purgeDeletedAssets(mediaIds)
        purgedCleanIds.update { it + mediaIds.map(Long::toString) }
        snapshotStore.publishOptimisticRemovals(mediaIds)
        filterTransitionUi.value = null
        val photos = snapshotStore.publishedPhotos.value
        // With nothing left, the overlay is cleared and gridCoreState keeps its old core.
        if (photos.isEmpty()) { scenePatchOverlay.value = null; return }
        val core = repository.buildGridCore(photos, chipSelection.value, alwaysHideScreenshots.value, scanProgressStore.progress.value.showBanner, videoSortOrder.value)
        gridCoreState.value = core
        // The overlay reuses baseUiState's sections as its previous sections.
        scenePatchOverlay.value = repository.buildUiStateFromCore(core, photoLocalityIndex.localities.value, baseUiState.value.sections)
    }

    /**
     * Cancels any earlier jump, shows the spinner and polls uiState every 250 ms until
     * TimelineDateJumpEvaluator decides. A seek or nearest-fallback decision publishes a scroll
     * target when a lazy index resolves. Giving up, aborting or passing the 30-second deadline
     * ends the job.
     */
    fun requestDateJump(targetDateMillis: Long) {
        dateJumpJob?.cancel()
        val generation = dateJumpGeneration.incrementAndGet()
        _dateJumpProgressVisible.value = true
        _dateJumpScrollTarget.value = null
        dateJumpJob = viewModelScope.launch {
            val shownAt = System.currentTimeMillis()

            try {
                var waitAttempts = 0
                // Batas waktu tunggu 30 detik sejak spinner muncul.
                val deadline = shownAt + 30_000L
                while (isActive && dateJumpGeneration.get() == generation) {
                    val state = uiState.value
                    // Settled means no scan running, no tail loading and a fully hydrated window.
                    // Both the evaluator and the timeout toast depend on it.
                    val readyToSettle =
                        !scanProgress.value.isRunning &&
                            !state.isTailHydrating &&
                            state.isFullyHydrated
                    val hasPhotosInMonth = TimelineDateJumpCalendar.hasPhotosInMonth(
                        targetDateMillis,
                        state.viewerPhotos,
                    )
                    val decision = TimelineDateJumpEvaluator.evaluate(
                        targetDateMillis = targetDateMillis,
                        sections = state.sections,
                        isTargetedScanIdle = readyToSettle,
                        hasPhotosInMonth,
                        waitAttempts,
                        120,
                        8,
                        dateJumpGeneration.get() == generation,
                    )
                    // The toast action is applied before the decision is handled below, so a
                    // failure toast shows whichever branch the decision then takes.
                    when (TimelineDateJumpFeedback.toastAction(decision)) {
                        DateJumpToastAction.KeepProgress -> Unit
                        DateJumpToastAction.Dismiss -> Unit
                        DateJumpToastAction.ShowFailure -> _toast.value = TimelineToast.DateJumpFailed
                    }
                    when (decision) {
                        TimelineDateJumpDecision.SeekToSection,
                        TimelineDateJumpDecision.FallbackToNearest,
                        -> {
                            val lazyIndex = TimelineDateJumpLanding.resolveLazyIndex(
                                targetDateMillis = targetDateMillis,
                                sections = state.sections,
                                decision = decision,
                                isFlatDateList = shouldUseDurationDesc(
                                    state.chipSelection,
                                    state.videoSortOrder,
                                ),
                            )
                            // If no index resolves, the jump ends without a target.
                            if (lazyIndex != null) {
                                _dateJumpScrollTarget.value = TimelineDateJumpScrollTarget(
                                    generation = generation,
                                    lazyIndex = lazyIndex,
                                )
                            }
                            return@launch
                        }
                        TimelineDateJumpDecision.GiveUp -> return@launch
                        TimelineDateJumpDecision.Aborted -> return@launch
                        TimelineDateJumpDecision.KeepWaiting -> {
                            // Past the deadline the jump ends. The failure toast shows only when
                            // the library had settled, so a jump cut short by ongoing loading ends
                            // without one.
                            if (System.currentTimeMillis() >= deadline) {
                                if (readyToSettle) {
                                    _toast.value = TimelineToast.DateJumpFailed
                                }
                                return@launch
                            }
                            delay(250L)
                            waitAttempts++
                        }
                    }
                }
            } finally {
                // Spinner tetap terlihat minimal selama durasi tertentu sebelum ditutup.
                if (dateJumpGeneration.get() == generation) {
                    // Keeps the spinner up for the remaining minimum time from
                    // DateJumpToastMinVisible. The generation is then checked again, because a
                    // newer jump may have started during the delay and now owns the spinner.
                    val remaining = DateJumpToastMinVisible.remaining(shownAt, System.currentTimeMillis())
                    if (remaining > 0) {
                        delay(remaining)
                    }
                    if (dateJumpGeneration.get() == generation) {
                        _dateJumpProgressVisible.value = false
                    }
                }
            }
        }
    }

    /** Batalkan niat lompat tanggal dan lompat foto yang tertunda. */
    fun onUserRequestedScrollToTop() {
        invalidateDateJumpIntent()
        invalidatePhotoJumpIntent()
    }

    /**
     * Konsumsi sekali permintaan lompat foto yang tertunda.
     */
    fun consumePendingPhotoJump() {
        // takePending hands out the pending intent once; an intent without a usable target is
        // taken and dropped.
        val intent = TimelinePhotoJumpHandoff.takePending() ?: return
        if (!TimelinePhotoJumpPolicy.hasJumpTarget(intent.dateTakenMillis)) return
        photoJumpActive.set(true)
        _photoJumpProgressVisible.value = true
        requestPhotoJump(intent.dateTakenMillis)
    }

    fun isPhotoJumpActive(): Boolean = photoJumpActive.get()

    fun abandonPhotoJump() {
        invalidatePhotoJumpIntent()
    }

    private fun requestPhotoJump(targetDateMillis: Long) {
        // Starting a photo jump cancels the previous one and any date jump, closes the viewer and
        // ends selection mode before the search begins.
        photoJumpJob?.cancel()
        invalidateDateJumpIntent()
        val generation = photoJumpGeneration.incrementAndGet()
        photoJumpActive.set(true)
        _photoJumpProgressVisible.value = true
        _photoJumpScrollTarget.value = null
        dismissViewer()
        exitSelectionMode()
        photoJumpJob = viewModelScope.launch {
            val started = System.currentTimeMillis()
            val deadlineMs = started + 30_000L
            try {
                // Yields once so an invalidation queued right after this call can bump the
                // generation, which the check below then catches.
                yield()
                if (photoJumpGeneration.get() != generation) return@launch
                ensureAllLibraryChipForPhotoJump()
                while (isActive && photoJumpGeneration.get() == generation) {
                    // Leaving the All chip ends the search without a target.
                    if (chipSelection.value.selected != TimelineLibraryChip.All) break
                    val sections = settledAllLibrarySections()
                    if (sections == null) {
                        // Sections not settled yet: poll until the deadline passes.
                        if (System.currentTimeMillis() >= deadlineMs) break
                        delay(PHOTO_JUMP_POLL_INTERVAL_MS)
                        continue
                    }
                    // An exact landing is tried first. A nearest landing is allowed once the
                    // window is fully loaded or the 30-second deadline passes; until then, one
                    // more page is prefetched per pass.
                    val exactIndex = TimelinePhotoJumpLanding.lazyIndex(
                        targetDateMillis = targetDateMillis,
                        sections = sections,
                        allowNearest = false,
                    )
                    if (exactIndex != null) {
                        _photoJumpScrollTarget.value = TimelineDateJumpScrollTarget(
                            generation = generation,
                            lazyIndex = exactIndex,
                        )
                        yield()
                        break
                    }
                    val hydrated = snapshotStore.isFullyHydrated.value &&
                        !snapshotStore.isTailHydrating.value
                    if (hydrated || System.currentTimeMillis() >= deadlineMs) {
                        val snappedIndex = TimelinePhotoJumpLanding.lazyIndex(
                            targetDateMillis = targetDateMillis,
                            sections = sections,
                            allowNearest = true,
                        )
                        if (snappedIndex != null) {
                            _photoJumpScrollTarget.value = TimelineDateJumpScrollTarget(
                                generation = generation,
                                lazyIndex = snappedIndex,
                            )
                            yield()
                        }
                        break
                    }
                    // true means a page loaded and more may follow, so the search re-checks after
                    // the poll interval. false leads to the final landing below. null means
                    // nothing is published or another prefetch holds the lock, so the search waits
                    // and retries.
                    when (tryPrefetchOnePage()) {
                        true -> delay(PHOTO_JUMP_POLL_INTERVAL_MS)
                        false -> {
                            // No more pages: land on the closest newer item of the latest sections.
                            delay(250L)
                            if (photoJumpGeneration.get() == generation) {
                                val latestSections = settledAllLibrarySections()
                                val snappedIndex = if (latestSections != null) {
                                    TimelinePhotoJumpLanding.lazyIndex(
                                        targetDateMillis = targetDateMillis,
                                        sections = latestSections,
                                        allowNearest = true,
                                    )
                                } else {
                                    null
                                }
                                if (snappedIndex != null) {
                                    _photoJumpScrollTarget.value = TimelineDateJumpScrollTarget(
                                        generation = generation,
                                        lazyIndex = snappedIndex,
                                    )
                                    yield()
                                }
                            }
                            break
                        }
                        null -> delay(250L)
                    }
                }
            } finally {
                // The minimum-visible hold and the flag reset each check the generation, so this
                // job does not clear a newer jump's spinner or active flag.
                if (photoJumpGeneration.get() == generation) {
                    val holdMs = DateJumpToastMinVisible.remaining(
                        shownAtMillis = started,
                        nowMillis = System.currentTimeMillis(),
                    )
                    if (holdMs > 0) delay(holdMs)
                }
                if (photoJumpGeneration.get() == generation) {
                    _photoJumpProgressVisible.value = false
                    photoJumpActive.set(false)
                }
            }
        }
    }

    /**
     * Switches the chip selection to the All library, persists that choice and reloads the window for it.
     */
    private suspend fun ensureAllLibraryChipForPhotoJump() {
        // Called from inside jump coroutines. Unlike selectChip, it does not cancel jumps or
        // suggestions, and it persists and reloads the window inline, so the caller continues only
        // after the All window has loaded.
        if (chipSelection.value.selected == TimelineLibraryChip.All) {
            return
        }
        val selection = TimelineChipSelection.AllLibrary
        chipSelection.value = selection
        scheduleImmediateFilterSwitch()
        filterPreferencesStore.saveChipSelection(selection.selected.persistedRaw)
        reloadWindowForChip(selection.selected)
    }

    private fun settledAllLibrarySections(): List<TimelineSection>? {
        // Example: right after a switch to All, filterTransitionUi is non-null and this returns
        // null. Once the transition clears and uiState shows All with sections, those sections are
        // returned.
        if (chipSelection.value.selected != TimelineLibraryChip.All) {
            return null
        }
        if (filterTransitionUi.value != null) {
            return null
        }
        val state = uiState.value
        if (state.chipSelection.selected == TimelineLibraryChip.All && state.sections.isNotEmpty()) {
            return state.sections
        }
        return null
    }

    /**
     * Loads one more timeline page. Returns null without loading when nothing is published yet
     * or another prefetch already holds the lock.
     */
    private suspend fun tryPrefetchOnePage(): Boolean? {
        if (snapshotStore.publishedPhotos.value.isEmpty()) {
            return null
        }
        if (!prefetchMutex.tryLock()) {
            return null
        }
        // Holds prefetchMutex for exactly one page; finally unlocks it even if the load throws or
        // is cancelled.
        try {
            return prefetchOneTimelinePage()
        } finally {
            prefetchMutex.unlock()
        }
    }

    private fun invalidatePhotoJumpIntent() {
        // With no pending job, spinner or active flag, there is nothing to invalidate and the
        // generation is not bumped. Otherwise the generation moves first, so the cancelled job's
        // finally skips its own cleanup.
        if (photoJumpJob == null &&
            !_photoJumpProgressVisible.value &&
            !photoJumpActive.get()
        ) {
            return
        }
        photoJumpGeneration.incrementAndGet()
        photoJumpJob?.cancel()
        photoJumpJob = null
        _photoJumpProgressVisible.value = false
        _photoJumpScrollTarget.value = null
        photoJumpActive.set(false)
    }

    private fun invalidateDateJumpIntent() {
        // Same pattern for date jumps: the generation moves first, then the job is cancelled and
        // the spinner and target are cleared.
        if (dateJumpJob == null && !_dateJumpProgressVisible.value) {
            return
        }
        dateJumpGeneration.incrementAndGet()
        dateJumpJob?.cancel()
        dateJumpJob = null
        _dateJumpProgressVisible.value = false
        _dateJumpScrollTarget.value = null
    }

    fun markExternalPrint(photoIds: List<Long>) {
        viewModelScope.launch {
            // Failures are dropped and no UI patch follows.
            runCatching { repository.markExternalPrint(photoIds) }
        }
    }

    fun hidePhoto(photoId: Long) {
        viewModelScope.launch {
            hidePhotoOnce(photoId)
        }
    }

    suspend fun resolveFingerprintId(photoId: Long): String? = repository.getFingerprintId(photoId)

    suspend fun resolveViewerPlaceName(photo: TimelinePhoto): String? =
        photoLocalityIndex.resolveViewerPlaceName(photo)

    suspend fun searchSetPlacePOIs(
        query: String,
        latitude: Double?,
        longitude: Double?,
    ): List<NearbyPOICandidate> = nearbyPOISearchService.searchPOIs(query, latitude, longitude)

    suspend fun fetchNearbySetPlacePOIs(latitude: Double, longitude: Double): List<NearbyPOICandidate> =
        nearbyPOISearchService.fetchNearbyPOIs(latitude, longitude)

    fun refreshPlaceSetEntitlement() {
        viewModelScope.launch {
            // A failed refresh is ignored, and the flag is computed from whatever tier the cache
            // holds.
            runCatching { entitlementCache.refresh() }
            _canSetPlace.value = PlaceSetEntitlement.allows(entitlementCache.tier)
        }
    }

    /** @return 若无权限，已跳转会员页并返回 false */
    fun requestSetPlace(): Boolean {
        // Uses the cached tier without refreshing it. When the tier does not allow setting a
        // place, the membership page opens with the upgrade focus.
        val allows = PlaceSetEntitlement.allows(entitlementCache.tier)
        _canSetPlace.value = allows
        if (!allows) {
            membershipNav.openMembership(MembershipEntryFocus.Upgrade)
        }
        return allows
    }

    private val fillTimelineUiState = MutableStateFlow(TimelineUiState())

    fun bindSetPlace(mediaIds: List<Long>, candidate: NearbyPOICandidate) {
        // Both an empty id list and a denied entitlement stop here; a denial has already opened
        // the membership page.
        if (mediaIds.isEmpty() || !requestSetPlace()) return
        viewModelScope.launch {
            try {
                val result = searchSelectionPlaceBinder.bind(mediaIds, candidate)
                val feedback = SearchSelectionPlacePolicy.bindFeedback(
                    result.boundCount,
                    result.skippedAlreadyBoundCount,
                    result.skippedAtCapacityCount,
                    result.placeDisplayName,
                )
                pendingSetPlaceUndo = result.undo
                // Confirmed-place marking uses the undo's asset refs parsed as ids, dropping
                // non-numeric refs. Without an undo, it falls back to all requested ids if
                // anything was bound. Example: refs "12" and "34" give [12, 34]; no undo with
                // boundCount 3 gives mediaIds.
                val undoableIds = result.undo?.assetRefs?.mapNotNull { it.toLongOrNull() }
                    ?: if (result.boundCount > 0) mediaIds else emptyList()
                repository.markConfirmedPlaces(undoableIds, true)
                // Count and place-name arguments exist only for Bound feedback. The undo action is
                // offered only when that feedback also comes with an undo snapshot.
                _toast.value = TimelineToast.SetPlace(
                    feedback.toastMessageRes(),
                    (feedback as? SearchSelectionPlacePolicy.BindFeedback.Bound)?.let { listOf<Any>(it.count, it.placeName) }.orEmpty(),
                    feedback is SearchSelectionPlacePolicy.BindFeedback.Bound && result.undo != null,
                )
            } catch (_: Exception) {
                // Any exception from binding or marking shows the generic failure toast.
                _toast.value = TimelineToast.Res(SearchSelectionPlacePolicy.BindFeedback.Failed.toastMessageRes())
            }
        }
    }

    fun undoLastSetPlace() {
        // The slot is emptied before launching, so a second tap finds nothing to undo.
        val undo = pendingSetPlaceUndo ?: return
        pendingSetPlaceUndo = null
        viewModelScope.launch {
            try {
                searchSelectionPlaceBinder.undo(undo)
                val previousIds = undo.previousRows.mapNotNull { it.assetRef.toLongOrNull() }.toSet()
                // Assets that had a previous place keep their confirmed flag; only newly placed
                // ones are cleared. Example: refs {1, 2, 3} with a previous row for 2 clear {1,
                // 3}.
                val clearedIds = undo.assetRefs.mapNotNull { it.toLongOrNull() }.toSet() - previousIds
                repository.markConfirmedPlaces(clearedIds, false)
                _toast.value = TimelineToast.Res(SearchSelectionPlacePolicy.setPlaceUndoneRes())
            } catch (_: Exception) {
                _toast.value = TimelineToast.Res(SearchSelectionPlacePolicy.BindFeedback.Failed.toastMessageRes())
            }
        }
    }

    fun discardSetPlaceUndo() {
        pendingSetPlaceUndo = null
    }

    fun openPhoto(photoId: Long, heroOrigin: PhotoViewerHeroOrigin? = null) {
        // The hero origin is set before the id. The duplicate-cluster preference follows whether
        // the Duplicates chip is selected at the moment the photo opens.
        _viewerHeroOrigin.value = heroOrigin
        _viewerPhotoId.value = photoId
        _preferDuplicateCluster.value = chipSelection.value.selected == TimelineLibraryChip.Duplicates
    }

    private fun performBatchHide(allPhotos: List<TimelinePhoto>) {
        val selected = selectionState.value.selectedIds
        val ids = TimelineSelectionExpansion.expandDisplayUnits(selected, allPhotos)
        if (ids.isEmpty()) return
        viewModelScope.launch {
            // The hide timestamp is taken before the repository call. The patch covers the union
            // of requested and repository-reported ids, so requested ids that the repository did
            // not return are still hidden on screen.
            val now = System.currentTimeMillis()
            val repositoryHiddenIds = repository.markHiddenBatch(ids)
            val hiddenIds = (repositoryHiddenIds + ids).distinct()
            applyOptimisticUserScopePatch(
                photoIds = hiddenIds,
                action = UserScopeMutationHelper.Action.Hide(now),
            )
            exitSelectionMode()
        }
    }

    /**
     * Ids in the committed grid, or an empty set when no core is committed.
     */
    internal fun visibleGridIds(): Set<Long> = gridCore.value?.gridPhotos.orEmpty().map { it.id }.toSet()

    internal suspend fun applySceneMutation(
        block: suspend () -> SceneMutationOutcome?,
    ): Long? {
        // Source photos and the base UI are captured before the mutation body runs, so the plan
        // applies to the state from before the mutation. Base precedence is the transition, then
        // the overlay, then baseUiState.
        val sourcePhotos = repository.timelinePhotos.value
        val base = filterTransitionUi.value ?: scenePatchOverlay.value ?: baseUiState.value
        // A null outcome ends here with a null stay id and no UI change.
        val outcome = block() ?: return null
        val result = withContext(Dispatchers.Default) {
            SceneMutationExecutor.execute(
                plan = outcome.plan,
                photos = sourcePhotos,
                currentUiState = base,
                indexStore = sceneIndexStore,
            )
        }
        // A patched state replaces any transition, becomes the overlay and is mirrored into
        // gridCoreState.
        result.patchedUiState?.let { patched ->
            filterTransitionUi.value = null
            scenePatchOverlay.value = patched
            syncGridCoreFromScenePatch(patched)
        }
        outcome.pendingItem?.let { pendingItem ->
            sceneMutationSync.syncPresentationAfterTimelineSceneMutation(pendingItem)
        }
        return outcome.viewerStayId
    }

    private fun syncGridCoreFromScenePatch(patched: TimelineUiState) {
        // A patch built for another chip, or a missing committed core, leaves gridCoreState
        // unchanged.
        if (!matchesCurrentFilterSelection(patched)) return
        val core = gridCore.value ?: return
        val gridPhotos = patched.sections.flatMap { it.photos }
        // Grid photos become the flattened sections, while displayedPhotoCount comes from the
        // core's chip counts for its own chip rather than from the size of the patched list.
        gridCoreState.value = core.copy(
            gridPhotos = gridPhotos,
            viewerPhotos = patched.viewerPhotos,
            clusterLookupPhotos = patched.clusterLookupPhotos,
            displayedPhotoCount = core.chipCounts.countFor(core.chipSelection.selected),
        )
    }

    /**
     * Projects duplicate-cluster patches onto the published window, pushes them into the store and
     * the repository window, rebuilds the core and swaps in the patched photos. With
     * pinViewerPhotoId set, a patched pinned photo is kept in the viewer and grid lists even when
     * the rebuild left it out.
     */
    private suspend fun applyOptimisticDuplicateClusterPatch(
        affectedIds: List<Long>,
        pinViewerPhotoId: Long? = null,
    ) {
        if (affectedIds.isEmpty()) return
        val published = snapshotStore.publishedPhotos.value
        val optimistic = repository.projectDuplicateClusterPatches(published, affectedIds)
        if (optimistic.isEmpty()) return
        snapshotStore.publishOptimisticPatches(optimistic)
        repository.applyWindowPatches(optimistic)
        val nextBase = repository.buildGridCore(
            photos = snapshotStore.publishedPhotos.value,
            chipSelection = chipSelection.value,
            alwaysHideScreenshots = alwaysHideScreenshots.value,
            stableChipCountsDuringScan = scanProgressStore.progress.value.showBanner,
            videoSortOrder = videoSortOrder.value,
        )
        // The first patch for an id wins.
        val patchedById = optimistic.distinctBy { it.id }.associateBy { it.id }
        // Example: pinned id 7 is patched but missing from the rebuilt grid, so it is appended and
        // the list is re-sorted newest first by date taken. If 7 is already present, it is
        // replaced in place.
        val nextCore = when {
            pinViewerPhotoId == null -> nextBase.copy(
                viewerPhotos = nextBase.viewerPhotos.map { photo -> patchedById[photo.id] ?: photo },
                gridPhotos = nextBase.gridPhotos.map { photo -> patchedById[photo.id] ?: photo },
                clusterLookupPhotos = nextBase.clusterLookupPhotos.map { photo -> patchedById[photo.id] ?: photo },
            )
            // A pinned photo without a patch keeps the rebuilt core unchanged.
            patchedById[pinViewerPhotoId] == null -> nextBase
            else -> {
                val pinned = patchedById.getValue(pinViewerPhotoId)
                val viewerList = if (nextBase.viewerPhotos.any { it.id == pinViewerPhotoId }) {
                    nextBase.viewerPhotos.map { photo -> patchedById[photo.id] ?: photo }
                } else {
                    (nextBase.viewerPhotos + pinned)
                        .distinctBy { it.id }
                        .sortedByDescending { it.dateTakenMillis }
                }
                val gridList = if (nextBase.gridPhotos.any { it.id == pinViewerPhotoId }) {
                    nextBase.gridPhotos.map { photo -> patchedById[photo.id] ?: photo }
                } else {
                    (nextBase.gridPhotos + pinned)
                        .distinctBy { it.id }
                        .sortedByDescending { it.dateTakenMillis }
                }
                // The cluster list has the pinned photo added unconditionally, and then each entry
                // is swapped for its patch.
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
        // Previous sections follow the same precedence as in applySceneMutation.
        val ui = filterTransitionUi.value ?: scenePatchOverlay.value ?: baseUiState.value
        val patchedUi = repository.buildUiStateFromCore(
            core = nextCore,
            localityByPhotoId = photoLocalityIndex.localities.value,
            previousSections = ui.sections,
        )
        // Commits the core first, then clears the transition and sets the overlay, in the same
        // order as applyOptimisticUserScopePatch.
        gridCoreState.value = nextCore
        filterTransitionUi.value = null
        scenePatchOverlay.value = patchedUi
    }

    /** Optimistic patch for one or more photos; rebuilds the grid core from the patched list. */
    internal suspend fun applyOptimisticUserScopePatch(
        photoIds: List<Long>,
        action: UserScopeMutationHelper.Action,
    ) {
        if (photoIds.isEmpty()) return
        // Reads repository.timelinePhotos rather than the published snapshot. An empty patch set
        // ends here with no change.
        val published = repository.timelinePhotos.value
        val ids = photoIds.toSet()
        val optimistic = UserScopeMutationHelper.patchesFor(published, photoIds, action)
        if (optimistic.isEmpty()) return
        snapshotStore.publishOptimisticPatches(optimistic)
        repository.applyWindowPatches(optimistic)
        // The rebuilt core uses the patched list directly instead of rereading the store after
        // publishing.
        val nextPhotos = UserScopeMutationHelper.patchedPhotoList(published, ids, action)
        val nextCore = repository.buildGridCore(
            photos = nextPhotos,
            chipSelection = chipSelection.value,
            alwaysHideScreenshots = alwaysHideScreenshots.value,
            stableChipCountsDuringScan = scanProgressStore.progress.value.showBanner,
            videoSortOrder = videoSortOrder.value,
        )
        val ui = filterTransitionUi.value ?: scenePatchOverlay.value ?: baseUiState.value
        val patchedUi = repository.buildUiStateFromCore(
            core = nextCore,
            localityByPhotoId = photoLocalityIndex.localities.value,
            previousSections = ui.sections,
        )
        gridCoreState.value = nextCore
        filterTransitionUi.value = null
        scenePatchOverlay.value = patchedUi
    }

    /**
     * Result of a core build: the photos it was built from, the core, the snapshot delta that
     * triggered it, and whether only the chip or sort changed. That last flag selects the longer
     * 96 ms debounce in baseUiState.
     */
    data class GridBuildBundle(
        val photos: List<TimelinePhoto>,
        val core: TimelineGridCore,
        val delta: TimelineSnapshotDelta,
        val filterOnlyChange: Boolean = false,
    )

    /**
     * Filter identity plus photos. As a data class, its equality compares the whole photo list.
     */
    internal data class GridBuildInputs(
        val photos: List<TimelinePhoto>,
        val chipSelection: TimelineChipSelection,
        val videoSortOrder: TimelineVideoSortOrder,
        val alwaysHideScreenshots: Boolean,
    )

    /**
     * Input to buildGridBundle: the filter inputs plus the scan and hydration context and the
     * triggering delta.
     */
    internal data class GridBuildContext(
        val inputs: GridBuildInputs,
        val stableChipCountsDuringScan: Boolean,
        val delta: TimelineSnapshotDelta,
        val isFullyHydrated: Boolean,
    )

    /**
     * Context for a UI build beyond the core; localities maps a photo id to its locality string.
     */
    internal data class UiBuildContext(
        val localities: Map<Long, String>,
        val isFullyHydrated: Boolean,
        val isTailHydrating: Boolean,
    )

    /**
     * One baseUiState input: the bundle, its context and whether the grid is being scrolled.
     */
    internal data class UiBuildInputs(
        val bundle: GridBuildBundle,
        val context: UiBuildContext,
        val isScrolling: Boolean,
    )
}
