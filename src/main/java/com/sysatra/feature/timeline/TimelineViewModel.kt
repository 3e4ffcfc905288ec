package com.sysatra.feature.timeline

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

/**
 * These suppressions name the size rules for functions and classes that this class would otherwise
 * trip.
 */
@Suppress("TooManyFunctions", "LargeClass")
class TimelineViewModel(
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
     * This is internal and mutable so that code in the same module can write the chip selection
     * directly.
     */
    internal val chipSelection = MutableStateFlow(TimelineChipSelection())
    private val videoSortOrder = MutableStateFlow(TimelineVideoSortOrder.Captured)
    private val selectionState = MutableStateFlow(TimelineSelectionState())
    internal val sceneIndexStore = SceneIndexStore()
    internal val scenePatchOverlay = MutableStateFlow<TimelineUiState?>(null)

    internal val filterTransitionUi = MutableStateFlow<TimelineUiState?>(null)
    internal val gridCoreState = MutableStateFlow<TimelineGridCore?>(null)
    private var filterSwitchJob: Job? = null

    /**
     * A coroutine Mutex suspends rather than blocks, so any code that locks it waits without tying
     * up a thread.
     */
    private val gridBuildMutex = Mutex()

    private val prefetchMutex = Mutex()

    /**
     * Atomic so the epoch can be read and bumped from any dispatcher without holding a lock.
     */
    private val filterSwitchEpoch = AtomicLong(0L)
    private val filterSwitchRetryNonce = MutableStateFlow(0L)
    private val scanProgress: StateFlow<LibraryScanProgress> = MutableStateFlow(LibraryScanProgress.IDLE)
    private val placeCoverage: StateFlow<PlaceCoverageSnapshot> = MutableStateFlow(PlaceCoverageSnapshot.EMPTY)
    private val capabilityProgress: StateFlow<LibraryCapabilityProgressSnapshot> =
        MutableStateFlow(LibraryCapabilityProgressSnapshot.IDLE)
    private val accessibleMediaCount: StateFlow<Int> = MutableStateFlow(0)
    private val alwaysHideScreenshots: StateFlow<Boolean> = MutableStateFlow(true)

    /**
     * Read-only views are exposed so that writes go only through the backing MutableStateFlow.
     */
    private val selectedChipSelection = chipSelection.asStateFlow()

    private val videoSortOrderFlow = videoSortOrder.asStateFlow()
    private val selection = selectionState.asStateFlow()

    private var pendingSetPlaceUndo: SearchSelectionPlaceBinder.UndoSnapshot? = null
    private val _canSetPlace = MutableStateFlow(false)
    private val canSetPlace = _canSetPlace.asStateFlow()

    /**
     * Internal so module code can set it, while hasEditableCurrentDraft stays read-only.
     */
    internal val _hasEditableCurrentDraft = MutableStateFlow(false)
    private val hasEditableCurrentDraft = _hasEditableCurrentDraft.asStateFlow()

    private val _toast = MutableStateFlow<TimelineToast?>(null)
    private val toast = _toast.asStateFlow()

    private val _mosaicPresentation = MutableStateFlow(MosaicComposePresentation())
    private val mosaicPresentation = _mosaicPresentation.asStateFlow()

    private val _showMosaicNeedNineHint = MutableStateFlow(false)
    private val showMosaicNeedNineHint = _showMosaicNeedNineHint.asStateFlow()

    /**
     * Draft rows collapse to a set of media ids, so an id that appears in several rows counts
     * once. The mapping runs off the main thread.
     */
    private val publishedMediaIds: StateFlow<Set<String>> =
        currentSocialDraftStore
            .snapshotFlow
            .map { it.items.map { row -> row.mediaId }.toSet() }
            .flowOn(Dispatchers.Default)
            .stateIn(
                scope = viewModelScope,
                started = SharingStarted.WhileSubscribed(5_000),
                initialValue = emptySet(),
            )

    private val purgedCleanIds = MutableStateFlow<Set<String>>(emptySet())

    private var dateJumpJob: Job? = null
    /**
     * Atomic for the same reason as filterSwitchEpoch. It can be compared and incremented from
     * coroutines on different dispatchers.
     */
    private val dateJumpGeneration = AtomicLong(0L)

    private val _dateJumpProgressVisible = MutableStateFlow(false)
    private val dateJumpProgressVisible = _dateJumpProgressVisible.asStateFlow()

    private var weakSuggestJob: Job? = null

    private val _dateJumpScrollTarget = MutableStateFlow<TimelineDateJumpScrollTarget?>(null)
    private val dateJumpScrollTarget = _dateJumpScrollTarget.asStateFlow()

    private var photoJumpJob: Job? = null
    /**
     * photoJumpGeneration and photoJumpActive are atomics, so updates from different dispatchers
     * need no extra lock.
     */
    private val photoJumpGeneration = AtomicLong(0L)
    private val photoJumpActive = AtomicBoolean(false)

    private val _photoJumpProgressVisible = MutableStateFlow(false)
    private val photoJumpProgressVisible = _photoJumpProgressVisible.asStateFlow()

    private val _photoJumpScrollTarget = MutableStateFlow<TimelineDateJumpScrollTarget?>(null)
    private val photoJumpScrollTarget = _photoJumpScrollTarget.asStateFlow()

    /**
     * Atomic counterpart for weak-suggest scrolling, kept separate from the date and photo jump
     * counters.
     */
    private val weakSuggestGeneration = AtomicLong(0L)
    private val weakSuggestSelectionActive = AtomicBoolean(false)

    private val _weakSuggestScrollTarget = MutableStateFlow<TimelineDateJumpScrollTarget?>(null)
    private val weakSuggestScrollTarget = _weakSuggestScrollTarget.asStateFlow()

    // region Derived flows
    private val photosAndCore: SharedFlow<GridBuildBundle> = gridCoreState.filterNotNull().map { gridCore ->
            GridBuildBundle(
                photos = gridCore.photos,
                rows = gridCore.rows,
                galleryDedupGroupCount = gridCore.galleryDedupGroupCount,
                sessions = gridCore.sessions,
                editCards = gridCore.afterEditCards,
                postCards = gridCore.afterPostCards,
                latestEdit = gridCore.afterLatestEdit,
                latestPost = gridCore.afterLatestPost,
                videoThumbs = gridCore.afterVideoThumbs,
                localityEdges = gridCore.localityEdges,
            )
        }.shareIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5_000L),
            replay = 1,
        )

    /**
     * This mirrors gridCoreState and is null until the first core is built. The 5 s
     * WhileSubscribed window keeps upstream work alive across brief subscriber gaps, such as a
     * configuration change.
     */
    val gridCore: StateFlow<TimelineGridCore?> = gridCoreState
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5_000L),
            initialValue = null,
        )

    /**
     * combine emits only after every source has emitted once, and photosAndCore drops nulls, so
     * this stays EMPTY until the first grid core arrives, even if a transition state is already
     * set. The grid is rebuilt on Dispatchers.Default whenever the bundle, scan progress, place
     * coverage or capability progress changes.
     */
    val baseUiState: StateFlow<TimelineUiState> =
        combine(
            filterTransitionUi,
            photosAndCore,
            scanProgress,
            placeCoverage,
            capabilityProgress,
        ) { transition, bundle, progress, coverage, capSnap ->
            if (transition != null) {
                // A pending filter transition replaces the rebuilt grid entirely, so the old grid
                // is never shown under the new filter.
                transition
            } else {
                with(bundle) {
                    TimelineGridRebuildUseCase.BuildUiStateParams(
                        photos = photos,
                        rows = rows,
                        galleryDedupGroupCount = galleryDedupGroupCount,
                        sessions = sessions,
                        editCards = editCards,
                        postCards = postCards,
                        latestEdit = latestEdit,
                        latestPost = latestPost,
                        videoThumbs = videoThumbs,
                        scanProgress = progress,
                        placeCoverage = coverage,
                        capabilityProgress = capSnap,
                        localityEdges = localityEdges,
                    )
                        .let(TimelineGridRebuildUseCase::buildTimelineUiState)
                }
            }
        }.flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), TimelineUiState.EMPTY)

    /**
     * distinctUntilChanged relies on equals, so a rebuilt core with identical counts does not
     * re-emit uiState.
     */
    private val libraryChipCounts: StateFlow<TimelineLibraryChipCounts> = gridCore
        .map { it?.libraryChipCounts ?: TimelineLibraryChipCounts.EMPTY }
        .distinctUntilChanged()
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5_000L),
            initialValue = TimelineLibraryChipCounts.EMPTY,
        )

    /**
     * This flow also sees filterTransitionUi directly, because baseUiState starts as EMPTY. That
     * lets a transition show before any grid core exists.
     */
    val uiState: StateFlow<TimelineUiState> = combine(
        baseUiState,
        scanProgress,
        filterTransitionUi,
        libraryChipCounts,
        purgedCleanIds,
    ) { base, sp, transition, chipCounts, purged ->
        when {
            // During a transition only the chip counts are refreshed. Scan progress is not
            // overlaid, so the transition keeps whatever progress it was built with.
            transition != null -> transition.copy(libraryChipCounts = chipCounts)
            else -> base.copy(
                scanProgress = sp,
                libraryChipCounts = chipCounts,
            )
        }
    }.flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), TimelineUiState.EMPTY)

    /**
     * flatMapLatest cancels the previous inner combine when the grid core changes, so a plan is
     * never computed from a stale item list.
     */
    private val duplicateCleanPlan: StateFlow<DuplicateCleanPlan> = gridCore
        .flatMapLatest { gc ->
            when {
                // A null or empty core yields Empty without subscribing to the scan-job or
                // preference flows.
                gc == null || gc.items.isEmpty() ->
                    flowOf(DuplicateCleanPlan.Empty)
                else -> combine(
                    gc.sceneCards,
                    schedulerGateway.isScanJobActive(),
                    analysisPreferences.preferDuplicateClusterFlow,
                ) { sceneCards, isScanActive, flagged ->
                    computeDuplicateCleanPlan(
                        items = gc.items,
                        sceneCards = sceneCards,
                        isScanActive = isScanActive,
                        flaggedLocalDuplicateIds = flagged,
                    )
                }
            }
        }
        .flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000L), DuplicateCleanPlan.Empty)

    private val _viewerHeroOrigin = MutableStateFlow(PhotoViewerHeroOrigin.Hidden)
    private val viewerHeroOrigin: StateFlow<PhotoViewerHeroOrigin> = _viewerHeroOrigin.asStateFlow()

    private val _viewerPhotoId = MutableStateFlow<Long?>(null)
    private val viewerPhotoId: StateFlow<Long?> = _viewerPhotoId.asStateFlow()

    private val _preferDuplicateCluster = MutableStateFlow(false)
    private val preferDuplicateCluster: StateFlow<Boolean> = _preferDuplicateCluster.asStateFlow()

    // endregion

    private companion object {
        // Both values are in milliseconds.
        const val LOCALITY_DEBOUNCE_MS = 250L
        const val SECTION_PUBLISH_DEBOUNCE_MS = 250L
    }
}
