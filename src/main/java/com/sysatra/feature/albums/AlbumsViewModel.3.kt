package com.sysatra.feature.albums

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.datastore.AlbumCloudSyncScope
import com.sysatra.core.datastore.AlbumDetailSnapshotStore
import com.sysatra.core.datastore.AlbumLifecycleEventBus
import com.sysatra.core.datastore.AlbumListCacheStore
import com.sysatra.core.datastore.AlbumPendingCreateStore
import com.sysatra.core.datastore.AlbumPendingDeleteStore
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.datastore.MePersonStore
import com.sysatra.core.datastore.RollingAlbumIdStore
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.core.network.NetworkMonitor
import com.sysatra.core.widgetfeed.WidgetHomePin
import com.sysatra.feature.common.BillingEntitlementCache
import com.sysatra.feature.common.LibraryAnalysisPreferences
import com.sysatra.feature.common.LibraryCapabilityProgressSnapshot
import com.sysatra.feature.common.LibraryCapabilitySnapshots
import com.sysatra.feature.common.LibraryScanProgress
import com.sysatra.feature.common.LibraryScanProgressStore
import com.sysatra.feature.common.LibraryScanSchedulerGateway
import com.sysatra.feature.common.MembershipNavController
import com.sysatra.feature.common.PlaceCoverageSnapshot
import com.sysatra.feature.common.PlaceCoverageStore
import com.sysatra.feature.shared.AlbumMembershipRehydrateService
import com.sysatra.feature.shared.AlbumSyncService
import com.sysatra.feature.shared.EventAlbumAutoCollectCoordinator
import com.sysatra.feature.shared.EventAlbumAutoCollectMemberDefaults
import com.sysatra.feature.shared.EventAlbumAutoCollectSettingsStore
import com.sysatra.feature.shared.SharedAlbumLocalWipe
import com.sysatra.feature.shared.SharedAlbumRepository
import com.sysatra.feature.shared.SharedAlbumUnseenStore
import com.sysatra.feature.shared.SharedContributionMessageSync
import javax.inject.Inject
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

class AlbumsViewModel @Inject constructor(
    internal val repository: SysaTraRepository,
    private val scanProgressStore: LibraryScanProgressStore,
    private val schedulerGateway: LibraryScanSchedulerGateway,
    private val placeCoverageStore: PlaceCoverageStore,
    private val analysisPreferences: LibraryAnalysisPreferences,
    internal val coverStore: AlbumCoverStore,
    private val recommendationStore: AlbumRecommendationStore,
    private val systemMediaAlbumRepository: SystemMediaAlbumRepository,
    private val sharedAlbumRepository: SharedAlbumRepository,
    private val sharedUnseenStore: SharedAlbumUnseenStore,
    private val contributionMessageSync: SharedContributionMessageSync,
    private val lifecycleStore: AlbumLifecycleStore,
    internal val derivedSnapshotStore: AlbumsDerivedSnapshotStore,
    private val lifecycleBatchStore: AlbumLifecycleBatchStore,
    private val localMetaStore: AlbumLocalMetaStore,
    private val recommendationStateStore: PhotoRecommendationStateStore,
    private val lifecycleRecommendationService: AlbumLifecycleRecommendationService,
    private val systemAlbumChangeDetector: SystemAlbumChangeDetector,
    private val systemAlbumImportService: SystemAlbumImportService,
    internal val authTokenStore: AuthTokenStore,
    internal val detailSnapshotStore: AlbumDetailSnapshotStore,
    private val pendingCreateStore: AlbumPendingCreateStore,
    private val albumListCacheStore: AlbumListCacheStore,
    private val pendingDeleteStore: AlbumPendingDeleteStore,
    internal val albumSyncService: AlbumSyncService,
    private val albumMembershipRehydrateService: AlbumMembershipRehydrateService,
    internal val networkMonitor: NetworkMonitor,
    internal val localAlbumDeletion: AlbumLocalAlbumDeletion,
    private val localWipe: SharedAlbumLocalWipe,
    internal val database: SysaTraDatabase,
    private val albumLifecycleEventBus: AlbumLifecycleEventBus,
    internal val rollingAlbumIdStore: RollingAlbumIdStore,
    private val rollingAlbumEnsureService: RollingAlbumEnsureService,
    private val firstAutoEnrollService: AlbumFirstAutoEnrollService,
    internal val entitlementCache: BillingEntitlementCache,
    internal val membershipNav: MembershipNavController,
    internal val albumPinnedStore: AlbumPinnedStore,
    private val hidePhotosAndDeleteService: AlbumHidePhotosAndDeleteService,
    internal val albumCloudSyncScope: AlbumCloudSyncScope,
    private val widgetHomePin: WidgetHomePin,
    private val eventAutoCollectSettingsStore: EventAlbumAutoCollectSettingsStore,
    internal val eventAutoCollectMemberDefaults: EventAlbumAutoCollectMemberDefaults,
    private val eventAlbumAutoCollectCoordinator: EventAlbumAutoCollectCoordinator,
    private val mePersonStore: MePersonStore,
    shareUploadProgressReconciler: AlbumShareUploadProgressReconciler,
) : ViewModel() {

    // Internal so code elsewhere in the module can write state. Outside callers get only the
    // read-only uiState view.
    internal val _uiState = MutableStateFlow(AlbumsUiState())
    val uiState: StateFlow<AlbumsUiState> = _uiState.asStateFlow()
    internal var joinNormalizedCode = ""
    private var joinAlbumAcceptToken = ""

    // Both flows are handed through straight from their stores, so every subscriber observes the
    // same upstream state.
    val scanProgress: StateFlow<LibraryScanProgress> = scanProgressStore.progress

    val placeCoverage: StateFlow<PlaceCoverageSnapshot> = placeCoverageStore.snapshot

    /** Combines place coverage, scan progress and analysis preferences into one capability snapshot via
     * [LibraryCapabilitySnapshots.resolve]; stops collecting 5s after the last subscriber leaves and is seeded
     * with the upstream flows' current values. */
    val capabilityProgress: StateFlow<LibraryCapabilityProgressSnapshot> =
        combine(
            placeCoverageStore.snapshot,
            scanProgressStore.progress,
            analysisPreferences.snapshot,
        ) { coverage, scan, pref ->
            LibraryCapabilitySnapshots.resolve(coverage, scan, pref)
        }.stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(stopTimeoutMillis = 5_000),
            initialValue = LibraryCapabilitySnapshots.resolve(
                coverage = placeCoverageStore.snapshot.value,
                scan = scanProgressStore.progress.value,
                pref = analysisPreferences.snapshot.value,
            ),
        )

    init {
        // Load persisted pins first, then publish the cached ids into the UI state.
        viewModelScope.launch {
            albumPinnedStore.ensureLoaded()
            _uiState.update { it.copy(pinnedIds = albumPinnedStore.cachedPinnedIds()) }
        }
        // Runs in its own coroutine, so it neither waits on nor blocks the pin loading.
        viewModelScope.launch { refreshMeConfigured() }
        viewModelScope.launch {
            // Every emission of pinned ids rewrites pinnedIds, and so does the initial load above.
            // Whichever coroutine writes last decides the value until the next emission.
            albumPinnedStore.pinnedIdsFlow.collect { ids ->
                _uiState.update {
                    it.copy(pinnedIds = ids)
                }
                // The derived state is recomputed with the same ids in a second, separate update.
                // Each update is atomic only on its own, so a collector of uiState can briefly see
                // the new pinnedIds before the derived pipeline reflects them.
                _uiState.update { state ->
                    state.updateDerivedState { it.reapplyDerivedPipeline(pinnedIds = ids) }
                }
            }
        }
        viewModelScope.launch {
            // Lifecycle events are handled one at a time inside collect, so a slow handler delays
            // every event queued behind it.
            albumLifecycleEventBus.events.collect { event ->
                handleAlbumLifecycleEvent(event)
            }
        }
        viewModelScope.launch {
            // Each batch of post-processed photo ids starts a refresh scoped to those ids. Batches
            // are taken in emission order by this single collector.
            derivedSnapshotStore.postprocessRefresh.collect { photoIds ->
                refresh(changedPhotoIds = photoIds)
            }
        }
        // This initial refresh carries no changed photo ids and is called directly from init. It
        // runs after all the collectors above have been launched.
        refresh()
    }

    // Kotlin runs property initializers and init blocks in textual order, so this map is assigned
    // only after the init block above has finished. LinkedHashMap keeps album ids in insertion
    // order.
    private val stickyCoverByAlbumId: MutableMap<String, AlbumCoverPresentation> = LinkedHashMap()

}
