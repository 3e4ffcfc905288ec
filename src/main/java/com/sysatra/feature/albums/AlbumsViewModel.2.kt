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
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

/**
 * Members marked internal rather than private are visible to every file of this module. Narrowing
 * one to private cuts off any code outside this class that uses it.
 */
class AlbumsViewModel(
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
) : ViewModel() {
    internal var joinResolvedGroupType: String? = null

    // This is the writable source behind uiState. It is internal so other files of this module can
    // update it. It starts with isLoading = true, so the first value anyone sees is a loading
    // state.
    internal val _uiState = MutableStateFlow(AlbumsUiState(isLoading = true))

    // Shared with WhileSubscribed(5_000), so sharing continues for five seconds after the last
    // collector leaves. A collector that returns within that window, as after a rotation, resumes
    // without a restart. Until the first collector arrives, uiState.value stays at the initial
    // value even if _uiState has already changed, so reads of the current state inside this class
    // belong on _uiState.value.
    val uiState: StateFlow<AlbumsUiState> =
        _uiState.stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5_000),
            initialValue = _uiState.value,
        )

    internal var joinNormalizedCode: String? = null

    // This is private, unlike joinNormalizedCode and joinResolvedGroupType, so only this class can
    // read or set it. All three start as null.
    private var joinAlbumAcceptToken: String? = null

    val scanProgress: StateFlow<LibraryScanProgress> = MutableStateFlow(LibraryScanProgress())

    // Exposed read-only, starting from a snapshot with zero unresolved groups and assets and no
    // resolution running.
    val placeCoverage: StateFlow<PlaceCoverageSnapshot> =
        MutableStateFlow(
            PlaceCoverageSnapshot(
                unresolvedRegionGroups = 0,
                totalUnresolvedAssets = 0,
                isResolving = false
            )
        )

    val capabilityProgress: StateFlow<LibraryCapabilityProgressSnapshot> =
        MutableStateFlow(LibraryCapabilityProgressSnapshot())

    // Last cover shown per album, kept so covers do not flicker between refreshes.
    private val stickyCoverByAlbumId = mutableMapOf<String, AlbumCoverPresentation>()
}
