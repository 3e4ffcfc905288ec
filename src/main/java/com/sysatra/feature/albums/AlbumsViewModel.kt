/*
 * The view model runs the albums home screen and keeps all of its visible state in one
 * AlbumsUiState flow. refresh() paints a cached list on a cold start, then lists owned and shared
 * albums from the server, merges pending offline creates and deletes, and collapses rolling
 * albums. It recomputes the derived counts and publishes the whole result in a single state
 * update. Each create flow (manual, event, person-share, smart, from a recommendation) either
 * creates the album on the server or queues it offline, stores local metadata, calls refresh(),
 * and then hands the album to the caller's callback. The join-invite methods and the
 * resolveJoinInvite extension move the join sheet through phases kept in the state. Three mutable
 * fields hold the normalized code, the resolved group type and the accept token between those
 * steps.
 */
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
import com.sysatra.feature.common.LibraryCapabilitySnapshots
import javax.inject.Inject
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import com.sysatra.core.database.getGridProjectionByMediaIdsSafe
import com.sysatra.core.model.tracksSharedUnseen
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import com.sysatra.core.model.AlbumDto
import com.sysatra.feature.common.LibraryCapabilityStage
import dagger.hilt.android.lifecycle.HiltViewModel
import androidx.lifecycle.ProcessLifecycleOwner
import android.content.Context
import com.sysatra.feature.common.QuotaErrorHandler
import dagger.hilt.android.qualifiers.ApplicationContext
import com.sysatra.core.network.ApiException
import com.sysatra.feature.common.MembershipEntryFocus
import com.sysatra.feature.shared.EventAlbumAutoCollectSettings
import java.util.Date
import com.sysatra.core.datastore.AlbumPendingCreateScope
import android.app.Application
import com.sysatra.core.widgetfeed.WidgetHomePinResult
import com.sysatra.core.database.PersonDisplayName
import com.sysatra.core.model.SmartAlbumRule
import com.sysatra.core.model.FamilySummary
import com.sysatra.feature.common.FamilyJoinErrorHandler
import com.sysatra.core.model.effectiveCanContribute
import com.sysatra.feature.albums.resolveJoinInvite as resolveJoinInviteCode

private const val HOME_GRID_PREVIEW_COUNT = 4

/**
 * Hilt builds every constructor dependency. Members marked internal can be reached from
 * same-module code, such as the resolveJoinInvite extension, which reads repository, _uiState,
 * joinNormalizedCode, joinResolvedGroupType and eventAutoCollectMemberDefaults.
 */
@HiltViewModel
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
    /** Not used directly; injected so Hilt creates it together with this view model. */
    @Suppress("UNUSED_PARAMETER") shareUploadProgressReconciler: AlbumShareUploadProgressReconciler,
) : ViewModel() {
    // resolveJoinInvite sets this from the server's group type for "group" invites.
    // applyJoinInvite treats exactly "custom" as a group; any other value, null included, is
    // handled as a family for the toast, the saved family and the quota context. resetJoinInvite
    // clears it.
    internal var joinResolvedGroupType: String? = null

    // Every method writes through update, so coroutines running side by side apply their copy()
    // changes atomically instead of overwriting one another's fields. The initial isLoading = true
    // means the first frame is a loading state before refresh() has done anything.
    internal val _uiState = MutableStateFlow(AlbumsUiState(isLoading = true))

    // This is the read-only view for the UI, and all writes still go to _uiState. Its initial
    // value is the state at construction time, and upstream collection stops 5 seconds after the
    // last subscriber leaves.
    val uiState: StateFlow<AlbumsUiState> =
        _uiState.stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5_000),
            initialValue = _uiState.value,
        )

    // resolveJoinInvite stores the normalized invite code here before it calls the server.
    // applyJoinInvite later sends the same value (or an empty string when null) to
    // applyJoinFamily. resetJoinInvite sets it to an empty string rather than null.
    internal var joinNormalizedCode: String? = null

    // beginAlbumConfig sets this. confirmJoinAlbumConfig uses it when the config being confirmed
    // carries a blank token.
    private var joinAlbumAcceptToken: String? = null

    // This is a pass-through of the scan store's progress flow. aiPendingPhase, showsAIPendingHint
    // and isAIRecommendationProvisional read the same kind of value as an argument.
    val scanProgress: StateFlow<LibraryScanProgress> = scanProgressStore.progress

    // This is a pass-through of the place coverage snapshot. aiPendingPhase and showsAIPendingHint
    // read its current contentReady flag directly, not the collected value.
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
                prefs = analysisPreferences.snapshot.value,
            ),
        )

    // This map holds the last concrete cover per album id. coverPresentation falls back to it when
    // the derived store briefly returns a non-concrete presentation for an album that still has
    // photos. rememberPersistedCovers also seeds it from the cover URIs cached by the previous
    // session.
    private val stickyCoverByAlbumId: MutableMap<String, AlbumCoverPresentation> = LinkedHashMap()

    init {
        // Load persisted pins first, then publish the cached ids into the UI state.
        viewModelScope.launch {
            albumPinnedStore.ensureLoaded()
            _uiState.update { it.copy(pinnedAlbumIds = albumPinnedStore.cachedPinnedIds()) }
        }
        // meConfigured is published from its own coroutine, so it does not wait on the album load
        // started by refresh() below.
        viewModelScope.launch { refreshMeConfigured() }
        viewModelScope.launch {
            // Every emission of pinned ids rewrites pinnedIds, and so does the initial load above.
            // Whichever coroutine writes last decides the value until the next emission.
            // The derived home preview is computed from pinnedAlbumIds inside the state, so one
            // update carries both.
            albumPinnedStore.pinnedIdsFlow.collect(AlbumsUiStateCollector(this@AlbumsViewModel))
        }
        viewModelScope.launch {
            // Album lifecycle events are handed to AlbumLifecycleCollector for as long as
            // viewModelScope lives.
            albumLifecycleEventBus.events.collect(AlbumLifecycleCollector(this@AlbumsViewModel))
        }
        viewModelScope.launch {
            // Each batch of post-processed album ids refreshes the counts from the derived
            // snapshot. Batches are taken in emission order by this single collector.
            derivedSnapshotStore.postprocessRefresh.collect(AlbumsSnapshotCollector(this@AlbumsViewModel))
        }
        // The first load uses the defaults: Full scope, no target ids and no pull indicator.
        refresh()
    }

    // refresh() launches its work and returns at once, so callers that run code right after it do
    // not see the refreshed list yet. scope and targetAlbumIds go to the derived snapshot
    // recompute. AlbumsScopedRefreshPolicy uses the scope, together with whether albums are
    // already shown, to decide whether the server listing is skipped and the displayed albums
    // reused. showPullIndicator only drives isRefreshing.
    fun refresh(
        scope: AlbumsDerivedRefreshScope = AlbumsDerivedRefreshScope.Full,
        targetAlbumIds: Set<String>? = null,
        showPullIndicator: Boolean = false,
    ) {
        viewModelScope.launch {
            // hadAlbums is read once at the start and picks the cold or warm path. It decides
            // whether the cache is painted, whether a skeleton is shown, whether recompute is
            // forced on a full refresh, and the final content phase.
            val hadAlbums = _uiState.value.displayAlbums.isNotEmpty()
            val skipAlbumListNetwork = AlbumsScopedRefreshPolicy.shouldSkipAlbumListNetwork(hadAlbums, scope)
            // The cache is only painted when nothing is on screen. It returns true once it has
            // published a non-empty list (with isLoading false and phase Ready), and in that case
            // the skeleton update below is skipped so the painted list is not replaced by a
            // skeleton.
            val cachedPainted = if (!hadAlbums) paintAlbumListCache() else false
            if (!cachedPainted) {
                // Cold start only: hold full-screen skeleton until list network resolves so fast
                // paths do not flash an empty home before albums paint.
                _uiState.update {
                    // Example: with no albums shown and the network not skipped, isLoading becomes
                    // true and the phase becomes ColdSkeleton. With albums already shown,
                    // isLoading is false and the current phase is kept, so a warm refresh never
                    // blanks the list.
                    it.copy(
                        isLoading = !hadAlbums && !skipAlbumListNetwork,
                        isRefreshing = showPullIndicator,
                        error = null,
                        contentPhase = if (!hadAlbums) {
                            AlbumsHomeContentPhase.ColdSkeleton
                        } else {
                            it.contentPhase
                        },
                    )
                }
            }
            try {
                // Family and user ids are read once and reused for the cache bucket, the
                // pending-create merge and the derived recompute.
                val cachedFamily = authTokenStore.getFamily()
                val familyId = cachedFamily?.id
                val userId = authTokenStore.getUserId()
                // A local rolling album id is made sure of before any listing, because the rolling
                // collapse and the title resolution below read cachedRollingAlbumId.
                rollingAlbumIdStore.ensureLocalIdAssigned()
                // The server-side rolling album is only ensured when this refresh will hit the
                // network and the device is online.
                if (!skipAlbumListNetwork && networkMonitor.currentIsOnline()) {
                    rollingAlbumEnsureService.ensureOnSessionReady()
                }
                val albums = if (skipAlbumListNetwork) {
                    _uiState.value.displayAlbums
                } else {
                    // A failure in listMyAlbums propagates to the catch below and the fallback
                    // list. A failure in listSharedAlbums is tolerated: the albums already shown
                    // with isOwnedByMe == false are reused, and a null flag is not kept.
                    // distinctBy keeps the first occurrence, so an id present in both lists keeps
                    // its owned-list copy.
                    val remote = (repository.listMyAlbums() +
                        runCatching { repository.listSharedAlbums() }.getOrElse {
                            _uiState.value.displayAlbums.filter { dto -> dto.isOwnedByMe == false }
                        }).distinctBy { it.id }
                    // The cache stores the raw server list before pending creates are merged.
                    // Pending creates are merged again whenever the cache is painted, so they are
                    // never duplicated in it.
                    albumListCacheStore.save(albumListCacheBucket(userId, familyId), remote)
                    // After pending creates and deletes are applied, each album gets canContribute
                    // filled from its detail snapshot, and its title then goes through rolling
                    // album title resolution against the stored rolling id.
                    val merged = mergeOfflinePendingAlbums(remote, familyId, userId)
                    merged.map { album ->
                        val resolved = enrichAlbumFromSnapshot(album)
                        RollingAlbum.resolveListTitle(
                            album = resolved,
                            storedRollingId = rollingAlbumIdStore.cachedRollingAlbumId(),
                        )
                    }
                }

                // In the no-network path only local state is reconciled. The unseen store is
                // narrowed to the albums that track shared unseen items, and the recompute is
                // forced (third argument) because no server data arrived to trigger it.
                if (skipAlbumListNetwork) {
                    sharedUnseenStore.reconcileActiveAlbums(
                        albums.filter { it.tracksSharedUnseen() }.map { it.id }.toSet(),
                    )
                    val derivedSnapshot = derivedSnapshotStore.recompute(
                        albums,
                        userId,
                        true,
                        scope,
                        targetAlbumIds,
                    )
                    // Only this path rewrites photoCount from the derived group counts. The
                    // network path below keeps the server's photoCount and only uses the derived
                    // counts for the total.
                    val albumsWithCounts = albumsWithDerivedCounts(albums)
                    // Lifecycle and shared-unseen counts are replaced only when the policy says
                    // this scope merges them. Otherwise the counts already in the state are kept.
                    val mergeLifecycleOnSkip = AlbumsScopedRefreshPolicy.shouldMergeLifecycleCountsOnSkipNetwork(scope)
                    // The total photo count comes from AlbumsHomeCounts, fed with the derived
                    // group count of each album. Every branch of refresh, and the cache paint,
                    // computes it this same way.
                    val derivedTotalPhotoCount = AlbumsHomeCounts.totalPhotoCount(albumsWithCounts) {
                        derivedSnapshotStore.groupCount(it)
                    }
                    // This path never uses LoadingCoverPixels, because the albums are already on
                    // screen. The phase is Empty only when the reused list is empty.
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            isRefreshing = false,
                            displayAlbums = albumsWithCounts,
                            lifecycleCounts = if (mergeLifecycleOnSkip) {
                                derivedSnapshot.lifecycleCounts
                            } else {
                                it.lifecycleCounts
                            },
                            sharedUnseenCounts = if (mergeLifecycleOnSkip) {
                                derivedSnapshot.sharedUnseenCounts
                            } else {
                                it.sharedUnseenCounts
                            },
                            contentPhase = if (albums.isEmpty()) {
                                AlbumsHomeContentPhase.Empty
                            } else {
                                AlbumsHomeContentPhase.Ready
                            },
                            derivedSnapshotVersion = derivedSnapshot.version,
                            totalPhotoCount = derivedTotalPhotoCount,
                        )
                    }
                } else {
                    // A full refresh first invalidates the cover store, then reloads its
                    // membership, prunes stale lifecycle suggestions, and migrates smart-album
                    // rules for albums without local metadata. All of this happens before the
                    // derived recompute reads them.
                    coverStore.invalidate()
                    coverStore.ensureMembershipLoaded()
                    lifecycleBatchStore.pruneStaleSuggestions()
                    SmartAlbumMetaMigration.migrateMissingRules(
                        albums = albums,
                        currentUserId = authTokenStore.getUserId(),
                        localMetaStore = localMetaStore,
                        database = database,
                    )
                    val recommendations = recommendationStore.homeRecommendations()
                    // Media ids are de-duplicated across recommendations so each asset is looked
                    // up once. In the associate below, a repeated mediaId row keeps its last URI.
                    val mediaIds = recommendations.flatMap { it.matchingMediaIds }.distinct()
                    val mediaUris = database.localAssetDao().getGridProjectionByMediaIdsSafe(mediaIds)
                        .associate { it.mediaId to it.uri }
                    // The shared-unseen index and the smart-album AI batch reconciliation both run
                    // before recompute, whose snapshot supplies the lifecycle and unseen counts
                    // published below.
                    syncSharedUnseenIndex(albums)
                    AlbumLifecycleBatchReconciler.reconcileSmartAlbumAiBatches(
                        albums = albums,
                        currentUserId = userId,
                        repository = repository,
                        database = database,
                        batchStore = lifecycleBatchStore,
                        localMetaStore = localMetaStore,
                        recommendationStateStore = recommendationStateStore,
                        recommendationService = lifecycleRecommendationService,
                    )
                    // force is hadAlbums here, so the first cold load does not force the recompute
                    // and later refreshes do.
                    val derivedSnapshot = derivedSnapshotStore.recompute(
                        albums,
                        userId,
                        hadAlbums,
                        scope,
                        targetAlbumIds,
                    )
                    val lifecycleCounts = derivedSnapshot.lifecycleCounts
                    val sharedUnseenCounts = derivedSnapshot.sharedUnseenCounts
                    // The device-album banner is only recomputed on a full network refresh. The
                    // skip path keeps the banner already in the state.
                    val systemAlbumBanner = computeSystemAlbumBanner()
                    val derivedTotalPhotoCount = AlbumsHomeCounts.totalPhotoCount(albums) {
                        derivedSnapshotStore.groupCount(it)
                    }
                    // One cover URI per album is stored for the next cold start, where
                    // paintAlbumListCache feeds it to rememberPersistedCovers before the first
                    // frame.
                    albumListCacheStore.saveCovers(
                        cacheBucket = albumListCacheBucket(userId, familyId),
                        covers = persistedCoverUris(albums),
                    )
                    // coverVersion goes up by one on every full refresh, so observers can tell
                    // that covers were invalidated even when the album list is equal.
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            isRefreshing = false,
                            displayAlbums = albums,
                            coverVersion = it.coverVersion + 1,
                            recommendations = recommendations,
                            recommendationMediaUris = mediaUris,
                            sharedUnseenCounts = sharedUnseenCounts,
                            lifecycleCounts = lifecycleCounts,
                            contentPhase = if (albums.isEmpty()) {
                                AlbumsHomeContentPhase.Empty
                            } else if (hadAlbums || cachedPainted) {
                                AlbumsHomeContentPhase.Ready
                            } else {
                                // Listing network returned but cover bytes are still pending.
                                AlbumsHomeContentPhase.LoadingCoverPixels
                            },
                            systemAlbumBanner = systemAlbumBanner,
                            derivedSnapshotVersion = derivedSnapshot.version,
                            totalPhotoCount = derivedTotalPhotoCount,
                        )
                    }
                    // The membership rehydrate is scheduled only after the new list is published.
                    albumMembershipRehydrateService.scheduleOnceIfNeeded()
                }
                // Cold start without a cached paint: keep the cover-loading phase briefly, then mark ready.
                if (albums.isNotEmpty() && !skipAlbumListNetwork && !hadAlbums && !cachedPainted) {
                    // Example: a cold start with no cached paint publishes LoadingCoverPixels,
                    // waits 280 ms, and then switches to Ready.
                    delay(280L)
                    _uiState.update {
                        it.copy(contentPhase = AlbumsHomeContentPhase.Ready)
                    }
                }
                // These steps run after both the skip and the network path. The coordinator gets
                // the ids of all non-event albums, date rules are synced, and pins and member
                // defaults are pruned to the listed ids.
                eventAlbumAutoCollectCoordinator.noteNonEventAlbums(
                    albums.filter { it.type != "event" }.map { it.id }.toSet(),
                )
                eventAlbumAutoCollectCoordinator.syncDateRules()
                pruneMissingEventAlbumAutoCollect(albums)
                reconcilePinnedAlbums(albums)
            } catch (exception: Exception) {
                // On any failure the albums already displayed are kept. When none are displayed,
                // pending offline creates are shown instead. The error message is only set when
                // that fallback is empty, so a failed refresh over a visible list stays silent.
                val fallbackAlbums = albumsAfterListFailure()
                val derivedTotalPhotoCount = AlbumsHomeCounts.totalPhotoCount(fallbackAlbums) {
                    derivedSnapshotStore.groupCount(it)
                }
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        isRefreshing = false,
                        displayAlbums = fallbackAlbums,
                        error = if (fallbackAlbums.isEmpty()) AlbumsError.Res(R.string.albums_load_failed) else null,
                        contentPhase = if (fallbackAlbums.isEmpty()) {
                            AlbumsHomeContentPhase.Empty
                        } else {
                            AlbumsHomeContentPhase.Ready
                        },
                        totalPhotoCount = derivedTotalPhotoCount,
                    )
                }
                // Pins are reconciled against the fallback list. An empty fallback leaves the pins
                // alone because of the guard in reconcilePinnedAlbums.
                reconcilePinnedAlbums(fallbackAlbums)
            }
        }
    }

    // Keeps album cover choices, print counts, recommendation dismissal and the AI pending
    // state in step with the album list and the library scan.
    private fun pruneMissingEventAlbumAutoCollect(albums: List<AlbumDto>) {
        // An empty list returns early, so a listing that produced no albums never disables every
        // album's enabled member defaults.
        if (albums.isEmpty()) return
        val ids = albums.map { it.id }.toSet()
        eventAutoCollectMemberDefaults.disableMissingEnabledAlbums(ids)
    }

    private suspend fun reconcilePinnedAlbums(albums: List<AlbumDto>) {
        // The same empty-list guard applies here: an empty list must not unpin everything.
        if (albums.isEmpty()) return
        val ids = albums.map { it.id }.toSet()
        // Pins whose album ids are not in the current list are dropped.
        albumPinnedStore.retainExisting(ids)
    }

    // The cover is resolved in three steps. A concrete presentation from the derived store is
    // remembered and returned. An album with zero or fewer photos forgets its remembered cover and
    // returns the store's value. Any other album gets its remembered cover if one exists. Example:
    // an album with 12 photos, a store value that is not concrete, and a remembered Remote cover
    // returns that Remote cover.
    fun coverPresentation(album: AlbumDto): AlbumCoverPresentation {
        val presentation = derivedSnapshotStore.coverPresentation(album)
        if (presentation.isConcrete) {
            stickyCoverByAlbumId[album.id] = presentation
            return presentation
        }
        // An empty album must not keep showing a cover from before its photos were removed, so its
        // remembered entry is dropped.
        if (album.photoCount <= 0) {
            stickyCoverByAlbumId.remove(album.id)
            return presentation
        }
        return stickyCoverByAlbumId[album.id] ?: presentation
    }

    private fun rememberPersistedCovers(uris: Map<String, String>) {
        for ((albumId, uri) in uris) {
            // A blank URI is skipped and never stored.
            if (uri.isBlank()) continue
            val existing = stickyCoverByAlbumId[albumId]
            if (existing?.isConcrete == true) continue
            stickyCoverByAlbumId[albumId] =
                if (uri.startsWith("http://") || uri.startsWith("https://")) {
                    AlbumCoverPresentation.Remote(uri)
                } else {
                    AlbumCoverPresentation.SingleLocal(uri)
                }
        }
    }

    // This maps each album to a single URI to persist. A local cover gives its URI, a remote cover
    // its thumbnail URL, and a mosaic its first non-blank URI. Loading and Placeholder are
    // skipped, and so are blank results. On reload a mosaic therefore comes back as one
    // SingleLocal cover.
    private fun persistedCoverUris(albums: List<AlbumDto>): Map<String, String> =
        albums
            .mapNotNull { album ->
                val uri = when (val cover = derivedSnapshotStore.coverPresentation(album)) {
                    is AlbumCoverPresentation.SingleLocal -> cover.uri
                    is AlbumCoverPresentation.Remote -> cover.thumbUrl
                    is AlbumCoverPresentation.MosaicLocal -> cover.uris.firstOrNull { it.isNotBlank() }
                    AlbumCoverPresentation.Loading,
                    AlbumCoverPresentation.Placeholder -> null
                }
                uri?.takeIf { it.isNotBlank() }?.let { album.id to it }
            }
            .toMap()

    fun groupCount(album: AlbumDto): Int = derivedSnapshotStore.groupCount(album)

    // This is used only on the no-network refresh path, where no server photoCount is fresh.
    private fun albumsWithDerivedCounts(albums: List<AlbumDto>): List<AlbumDto> =
        albums.map { album ->
            val derived = derivedSnapshotStore.groupCount(album)
            // The album is returned unchanged when photoCount already matches. Otherwise the count
            // takes the derived value.
            if (album.photoCount == derived) {
                album
            } else {
                album.copy(photoCount = derived)
            }
        }

    fun printCounts(album: AlbumDto): AlbumPrintCounts =
        derivedSnapshotStore.printCounts(album)

    // The ids of the displayed albums are collected before launching. With no albums, nothing is
    // launched.
    fun refreshPrintCountsForVisibleAlbums() {
        val ids = _uiState.value.displayAlbums.map { it.id }.toSet()
        if (ids.isEmpty()) return
        viewModelScope.launch {
            // After the print counts are refreshed, derivedSnapshotVersion is set to the store's
            // current version so the UI knows to read printCounts again.
            derivedSnapshotStore.refreshPrintCounts(ids)
            _uiState.update { state ->
                state.copy(
                    derivedSnapshotVersion = derivedSnapshotStore.snapshot().version,
                )
            }
        }
    }

    // Pausing only goes through the scheduler, and the progress store is not touched here.
    fun pauseLibraryScan() {
        schedulerGateway.pauseContentOrganizing()
    }

    // The progress store is resumed before indexing is rescheduled.
    fun resumeLibraryScan() {
        scanProgressStore.resume()
        schedulerGateway.scheduleIndexIfNeeded()
    }

    // The checks run in order and the first match wins. A pause in either source gives Paused. A
    // capability primary row that is analyzing photos with a pending phase, outside finalizing,
    // gives Scanning. A running, non-finalizing scan while place content is not ready also gives
    // Scanning. Anything else gives Waiting. Example: running, not finalizing, contentReady false
    // and primary null gives Scanning.
    fun aiPendingPhase(
        progress: LibraryScanProgress,
        capability: LibraryCapabilityProgressSnapshot = capabilityProgress.value,
    ): AlbumsAIPendingPhase {
        if (progress.isPaused || capability.isPaused) {
            return AlbumsAIPendingPhase.Paused
        }
        val capabilityPrimary = capability.primary
        val capabilityAnalyzing =
            capabilityPrimary?.stage == LibraryCapabilityStage.AnalyzingPhotos &&
                capabilityPrimary.phase.isPending() &&
                !progress.isFinalizing
        if (capabilityAnalyzing) {
            return AlbumsAIPendingPhase.Scanning
        }
        if (
            progress.isRunning &&
            !progress.isFinalizing &&
            !placeCoverageStore.snapshot.value.contentReady
        ) {
            return AlbumsAIPendingPhase.Scanning
        }
        return AlbumsAIPendingPhase.Waiting
    }

    fun showsAIPendingHint(
        uiState: AlbumsUiState,
        progress: LibraryScanProgress,
        capability: LibraryCapabilityProgressSnapshot = capabilityProgress.value,
    ): Boolean {
        // The hint is never shown while the cold skeleton or the AI section is visible.
        if (uiState.showsColdAlbumSkeleton || uiState.showsAISection) {
            return false
        }
        // While place content is not ready, any analyzing row with a pending phase, or an
        // unfinished scan, shows the hint. Example: 40 of 100 processed gives true. A total of 0
        // skips the scan check.
        if (!placeCoverageStore.snapshot.value.contentReady) {
            if (capability.rows.any { row ->
                    row.stage == LibraryCapabilityStage.AnalyzingPhotos && row.phase.isPending()
                }
            ) {
                return true
            }
            if (progress.totalCount > 0 && progress.processedCount < progress.totalCount) {
                return true
            }
        }
        // Once content is ready or nothing is pending, the hint only shows when there are no
        // albums at all.
        if (uiState.displayAlbums.isEmpty()) {
            return true
        }
        return false
    }

    // A recommendation counts as provisional while either source is paused or less than 80% of the
    // library is analyzed. The analyzing row is used when it has a positive total, and scan
    // progress is the fallback.
    fun isAIRecommendationProvisional(
        progress: LibraryScanProgress,
        capability: LibraryCapabilityProgressSnapshot = capabilityProgress.value,
    ): Boolean {
        if (progress.isPaused || capability.isPaused) {
            return true
        }
        val aiRow = capability.rows.firstOrNull { row ->
            row.stage == LibraryCapabilityStage.AnalyzingPhotos
        }
        val processed = aiRow?.processed
        val total = aiRow?.total
        // Example: a row with 79 processed of 100 gives 0.79, which is below 0.80, so the result
        // is true. At 80 of 100 it is false.
        if (processed != null && total != null && total > 0) {
            return processed.toDouble() / total < 0.80
        }
        // With no row data and a scan total of zero or less, nothing is counted as provisional.
        if (progress.totalCount <= 0) {
            return false
        }
        return progress.processedCount.toDouble() / progress.totalCount < 0.80
    }

    // Only one undo is held. A new dismissal replaces the previous undo entry, so only the latest
    // dismissal can be undone.
    fun dismissRecommendation(
        reco: AIAlbumRecommendation,
        reason: RecommendationDismissReason,
    ) {
        viewModelScope.launch {
            // The dismissal is stored before the state changes, so the visible list never drops an
            // item that the store still returns.
            recommendationStore.dismiss(reco.stableKey, reason)
            _uiState.update { state ->
                state.copy(
                    recommendations = AlbumAIRecommendationHomeLogic.recommendationsAfterDismiss(
                        visible = state.recommendations,
                        dismissed = reco,
                    ),
                    dismissUndo = RecommendationDismissUndo(
                        reco = reco,
                        messageRes = AlbumAIRecommendationHomeCopy.dismissToastRes(reason),
                    ),
                )
            }
        }
    }

    fun undoDismissRecommendation() {
        val undo = _uiState.value.dismissUndo ?: return
        // The recommendation comes back in the state right away, before the store is updated, so
        // the UI reacts at once.
        _uiState.update {
            it.copy(
                dismissUndo = null,
                recommendations = AlbumAIRecommendationHomeLogic.recommendationsAfterUndo(it.recommendations, undo.reco)
            )
        }
        // After the store restores the key, the visible list is replaced by the store's own home
        // recommendations, which become the authoritative order and content.
        viewModelScope.launch {
            recommendationStore.restore(undo.reco.stableKey)
            val restored = recommendationStore.homeRecommendations()
            _uiState.update { it.copy(recommendations = restored) }
        }
    }

    fun clearDismissUndo() = _uiState.update { it.copy(dismissUndo = null) }

    fun clearToast() = _uiState.update { it.copy(toast = null) }

    fun showToast(toast: AlbumsToast) = _uiState.update { it.copy(toast = toast) }

    fun dismissAlbumAiSuggestions(albumId: String, dismissProfile: Boolean) {
        viewModelScope.launch {
            lifecycleRecommendationService.dismissActiveAiBatch(
                albumId = albumId,
                currentUserId = authTokenStore.getUserId(),
                dismissProfile = dismissProfile,
            )
            // The derived store is invalidated before a forced LifecycleOnly recompute, so the
            // dismissed batch is not read from stale data. Only lifecycleCounts is published, and
            // derivedSnapshotVersion is left as it was.
            derivedSnapshotStore.invalidate()
            val snap = derivedSnapshotStore.recompute(
                albums = _uiState.value.displayAlbums,
                currentUserId = authTokenStore.getUserId(),
                force = true,
                scope = AlbumsDerivedRefreshScope.LifecycleOnly,
            )
            _uiState.update { current -> current.copy(lifecycleCounts = snap.lifecycleCounts) }
        }
    }

    fun markAllSharedAlbumsSeen() {
        viewModelScope.launch {
            val current = _uiState.value
            // The ids come from the state and from the store's registered albums. The same id from
            // both sources is kept once, and with no ids nothing is marked.
            val ids = (current.sharedAlbumIds + sharedUnseenStore.registeredAlbumIds()).distinct()
            if (ids.isEmpty()) return@launch
            sharedUnseenStore.markAllSeen(ids)
            // Unseen counts are replaced by a map holding only the marked albums, each at zero.
            _uiState.update { state ->
                state.copy(sharedUnseenCounts = ids.associateWith { 0 })
            }
        }
    }

    fun onAlbumsTabBecameActive() {
        viewModelScope.launch {
            val currentUserId = authTokenStore.getUserId()
            val albums = _uiState.value.displayAlbums.ifEmpty {
                // Without displayed albums only the shared unseen counts are refreshed.
                val sharedAlbumIds = _uiState.value.sharedAlbumIds
                if (sharedAlbumIds.isNotEmpty()) {
                    val counts = sharedUnseenStore.computeCountsForAlbums(
                        albumIds = sharedAlbumIds,
                        currentUserId = currentUserId,
                    )
                    _uiState.update { it.copy(sharedUnseenCounts = counts) }
                }
                return@launch
            }
            // The unseen store is narrowed to the displayed albums that track shared unseen items.
            // A forced LifecycleOnly recompute follows.
            val activeSharedIds = albums.filter { it.tracksSharedUnseen() }.map { it.id }.toSet()
            sharedUnseenStore.reconcileActiveAlbums(
                activeAlbumIds = activeSharedIds,
            )
            val snapshot = derivedSnapshotStore.recompute(
                albums = albums,
                currentUserId = currentUserId,
                force = true,
                scope = AlbumsDerivedRefreshScope.LifecycleOnly,
            )
            // An empty unseen map from the snapshot keeps the previous unseen counts instead of
            // clearing them. Lifecycle counts and the version are always replaced.
            _uiState.update { state ->
                state.copy(
                    sharedUnseenCounts = snapshot.sharedUnseenCounts.ifEmpty { state.sharedUnseenCounts },
                    lifecycleCounts = snapshot.lifecycleCounts,
                    derivedSnapshotVersion = snapshot.version,
                )
            }
        }
    }

    fun dismissSystemAlbumBanner() {
        viewModelScope.launch {
            // The dismissal is recorded for the bucket ids of every current device album, and only
            // then is the banner reset to its default hidden state.
            val systemAlbums = systemMediaAlbumRepository.listUserAlbums()
            systemAlbumChangeDetector.dismissFirstPrompt(systemAlbums.map { it.bucketId })
            _uiState.update {
                it.copy(systemAlbumBanner = SystemAlbumBannerState())
            }
        }
    }

    // Import only hides the banner in the state, and nothing is recorded with the change detector
    // here.
    fun onSystemAlbumBannerImport() {
        _uiState.update {
            it.copy(systemAlbumBanner = SystemAlbumBannerState())
        }
    }

    // Newly detected device albums take priority, and the banner shows their count. Otherwise the
    // first-run prompt may show with the total count of device albums. Otherwise the banner stays
    // in its default hidden state. Example: 3 new albums out of 10 gives a visible banner with a
    // count of 3.
    private suspend fun computeSystemAlbumBanner(): SystemAlbumBannerState {
        val deviceAlbums = systemMediaAlbumRepository.listUserAlbums()
        val newAlbums = systemAlbumChangeDetector.detectNewAlbums(deviceAlbums)
        val newCount = newAlbums.size
        if (newCount > 0) {
            return SystemAlbumBannerState(visible = true, albumCount = newCount)
        }
        val hasAnyUserAlbum = deviceAlbums.isNotEmpty()
        return if (
            systemAlbumChangeDetector.shouldShowFirstPrompt(
                hasAnyUserAlbum = hasAnyUserAlbum,
            )
        ) {
            SystemAlbumBannerState(visible = true, albumCount = deviceAlbums.size)
        } else {
            SystemAlbumBannerState()
        }
    }

    private suspend fun syncSharedUnseenIndex(albums: List<AlbumDto>) {
      val userId = authTokenStore.getUserId()
      // Only albums that track shared unseen items are indexed, and all the others are ignored
      // here.
      val sharedAlbums = albums.filter { it.tracksSharedUnseen() }
      // An album with recent contributions is handled from those alone: lifecycle batches, unseen
      // registration and contribution messages are synced without any network call. An album
      // without them costs one detail request.
      for (album in sharedAlbums) {
        if (album.recentContributions.isNotEmpty()) {
          SharedContributionBatchReconciler.syncFromRecentContributions(album, userId, lifecycleBatchStore)
          sharedUnseenStore.registerContributions(album.id, album.recentContributions, userId)
          contributionMessageSync.syncFromContributions(album.id, album.title, album.recentContributions, userId)
          continue
        }
        // Without recent contributions, fall back to the full detail; failures are ignored per album.
        runCatching {
          val detail = sharedAlbumRepository.getSharedAlbumDetail(album.id)
          sharedUnseenStore.registerItems(album.id, detail.photos, userId)
        }
      }
      // After every album is processed, the active set is reconciled to exactly these shared ids.
      sharedUnseenStore.reconcileActiveAlbums(sharedAlbums.map { it.id }.toSet(), true)
    }

    // The entitlements are refreshed without forcing before the create sheet's shared-album hints
    // are published.
    fun prepareManualCreateSheet() {
      viewModelScope.launch {
        entitlementCache.refresh(force = false)
        publishSharedAlbumCreateHints()
      }
    }

    // Every hint is derived from the entitlement cache's current values. canCreateSharedAlbum is
    // the negation of shareAlbumRequiresUpgrade. The blocked hint is a fixed message that is set
    // only when an upgrade is required, and is null otherwise.
    internal fun publishSharedAlbumCreateHints() {
      _uiState.update {
        it.copy(
          canCreateSharedAlbum = !entitlementCache.shareAlbumRequiresUpgrade,
          sharedAlbumQuotaHint = entitlementCache.sharedAlbumQuotaHintOrNull(),
          sharedAlbumBlockedHint =
            if (entitlementCache.shareAlbumRequiresUpgrade) {
              "\u666e\u901a\u5171\u4eab\u76f8\u518c\u5df2\u8fbe\u5f53\u524d\u6863\u4f4d\u4e0a\u9650\uff1b\u6eda\u52a8\u76f8\u518c\u5171\u4eab\u4e0d\u8ba1\u5165\u6b64\u914d\u989d\u3002\u5347\u7ea7\u540e\u53ef\u521b\u5efa\u66f4\u591a\u3002"
            } else {
              null
            },
        )
      }
    }

    // Limits of zero or less become null, so quota messages leave them out. Example:
    // maxFamilyMembers 0 gives null, and 6 gives 6.
    private fun memberQuotaHints(): QuotaErrorHandler.MemberQuotaHints =
      QuotaErrorHandler.MemberQuotaHints(
        entitlementCache.tierDisplayName,
        entitlementCache.maxFriendsAlbumInvites.takeIf { it > 0 },
        entitlementCache.maxCustomGroupMembers.takeIf { it > 0 },
        entitlementCache.maxCustomGroupsOwned.takeIf { it > 0 },
        entitlementCache.maxFamilyMembers.takeIf { it > 0 },
      )

    /**
     * onCreated runs on viewModelScope only after the album is created, and never if the scope is
     * cancelled first.
     */
    fun createManualAlbum(title: String, visibility: String, onCreated: (AlbumDto) -> Unit) {
      viewModelScope.launch {
        // The server creates the album only when online and the sync scope allows a shell for this
        // visibility; otherwise it is created offline.
        try {
          // The title is trimmed on the server path here and again inside createManualAlbumOffline
          // on the offline path.
          val album = if (networkMonitor.currentIsOnline() && albumCloudSyncScope.shouldCreateAlbumShellOnServer(visibility)) {
            repository.createMyAlbum(title = title.trim(), visibility = visibility)
          } else {
            createManualAlbumOffline(title, visibility)
          }
          // refresh() only launches a coroutine, so onCreated receives the album before the
          // refreshed list is published.
          refresh()
          onCreated(enrichCreatedAlbum(album))
        } catch (e: Exception) {
          // Any failure, including a missing sign-in scope from the offline path, ends in the same
          // create-failed toast. Unlike the event flow, quota errors get no special handling here.
          _uiState.update { it.copy(toast = AlbumsToast.Res(R.string.albums_create_failed)) }
        }
      }
    }

    // The event album is created with visibility "friends" and type "event", on the server or in
    // the offline queue. Its auto-collect settings are saved with date-rule sync, and the callback
    // runs 280 ms after refresh is started.
    fun createEventAlbum(
        title: String,
        windowStart: java.util.Date,
        windowEnd: java.util.Date,
        autoCollectEnabled: Boolean,
        wifiOnly: Boolean,
        skipOnlyMe: Boolean,
        onCreated: (AlbumDto) -> Unit,
    ) {
        viewModelScope.launch {
            // The meConfigured flag is refreshed before creating.
            refreshMeConfigured()
            // isCreatingAlbum is cleared in finally, so the blank-title return below also resets
            // it, without a toast.
            _uiState.update { it.copy(isCreatingAlbum = true) }
            try {
                val n = title.trim()
                if (n.isEmpty()) return@launch
                // The server check uses "friends", which is the same value as EVENT_VISIBILITY
                // used by the offline path.
                val createdRaw = if (networkMonitor.currentIsOnline() && albumCloudSyncScope.shouldCreateAlbumShellOnServer("friends")) {
                    repository.createAlbum(title = n, visibility = "friends", type = "event")
                } else {
                    createEventAlbumOffline(n)
                }
                // Forces the type to "event" whichever path produced the album.
                val created = enrichCreatedAlbum(createdRaw).copy(type = "event")
                // The window passes through EventAlbumCreateForm.collectWindow, and its result,
                // not the raw dates, is what gets stored.
                val (fixedStart, fixedEnd) = EventAlbumCreateForm.collectWindow(windowStart, windowEnd)
                // Settings are keyed by the id that was created, which may be a local pending id
                // when the album was queued offline.
                eventAutoCollectSettingsStore.save(
                    EventAlbumAutoCollectSettings(
                        isEnabled = autoCollectEnabled,
                        windowStartEpochMs = fixedStart.time,
                        windowEndEpochMs = fixedEnd.time,
                        wifiOnly = wifiOnly,
                        skipOnlyMe = skipOnlyMe,
                    ),
                    created.id,
                    syncDateRule = true,
                )
                // Date rules are synced and the coordinator is told the settings changed only
                // after the save.
                eventAlbumAutoCollectCoordinator.syncDateRules()
                eventAlbumAutoCollectCoordinator.noteEventAutoCollectSettingsChanged()
                // The detail snapshot is saved before navigation, so opening the album can read
                // it.
                detailSnapshotStore.save(created)
                coverStore.invalidate()
                // A forced entitlement refresh makes the quota reflect the album just created.
                entitlementCache.refresh(force = true)
                refresh()
                // The invite prompt is armed for the new album id before the callback runs.
                PendingEventAlbumInvitePrompt.arm(created.id)
                delay(280)
                onCreated(created)
            } catch (e: ApiException) {
                // Unauthorized and other API errors show the load-failed toast. A shared-album
                // quota error shows the server's quota message, opens membership on the upgrade
                // focus, and republishes the create hints.
                when {
                    e.isUnauthorized -> _uiState.update { s ->
                        s.copy(toast = AlbumsToast.Res(R.string.albums_load_failed))
                    }
                    e.isSharedAlbumQuotaExceeded -> {
                        val msg = QuotaErrorHandler.ownerSharedAlbumQuotaMessage(e.payload)
                        _uiState.update { s -> s.copy(toast = AlbumsToast.External(msg)) }
                        membershipNav.openMembership(MembershipEntryFocus.Upgrade)
                        publishSharedAlbumCreateHints()
                    }
                    else -> _uiState.update { s -> s.copy(toast = AlbumsToast.Res(R.string.albums_load_failed)) }
                }
            } catch (e: Exception) {
                _uiState.update { s ->
                    s.copy(toast = AlbumsToast.Res(R.string.albums_create_failed))
                }
            } finally {
                _uiState.update { it.copy(isCreatingAlbum = false) }
            }
        }
    }

    fun prepareEventCreateSheet() {
        viewModelScope.launch {
            entitlementCache.refresh(force = false)
            publishSharedAlbumCreateHints()
            refreshMeConfigured()
        }
    }

    // The people list for the person-share sheet is built from visible person clusters. Each gets
    // its cover face's media id, and that id is resolved to a local asset URI.
    fun preparePersonShareCreateSheet() {
        viewModelScope.launch {
            entitlementCache.refresh(force = false)
            publishSharedAlbumCreateHints()
            val people = database.personClusterDao().getVisible()
            // Cover faces are keyed by cluster id, and a cluster with several rows keeps the last
            // one.
            val coverByCluster = database.photoFaceDao().coverFaceByCluster().associateBy { it.clusterId }
            // People without a cover face are skipped, and media ids shared by several people are
            // looked up once.
            val coverMediaIds = people.mapNotNull { coverByCluster[it.clusterId]?.mediaId }.distinct()
            // Cover media id -> URI of the local asset showing it
            val gridByMediaId = database.localAssetDao().getGridProjectionByMediaIdsSafe(coverMediaIds).associate { it.mediaId to it.uri }
            val namedPeople = PersonShareNamedPeopleAssembler.assemble(people, coverByCluster, gridByMediaId)
            _uiState.update { it.copy(personShareNamedPeople = namedPeople) }
        }
    }

    // The person-share album is created with visibility "friends" and type "user". It stores the
    // rule as local metadata and as auto-collect person settings, runs the first auto-enroll, and
    // marks the initial review as done.
    fun createPersonShareAlbum(
        title: String,
        selectedPersonNames: List<String>,
        minimumCooccurrence: Int,
        onCreated: (AlbumDto) -> Unit,
    ) {
        viewModelScope.launch {
            // isCreatingAlbum is reset in the finally block, so the early returns for a blank title or a
            // null rule also clear it, without setting any error message.
            _uiState.update { it.copy(isCreatingAlbum = true) }
            try {
                val resolvedTitle = title.trim()
                if (resolvedTitle.isEmpty()) {
                    return@launch
                }
                // A null rule from the form means the selection cannot form a rule. The flow
                // returns silently, and finally clears isCreatingAlbum.
                val rule = PersonShareAlbumCreateForm.makeRule(selectedPersonNames, minimumCooccurrence) ?: return@launch
                // The album shell is created on the server only when online and the cloud sync scope allows it.
                val createdOnServer = networkMonitor.currentIsOnline() &&
                    albumCloudSyncScope.shouldCreateAlbumShellOnServer("friends")
                // Both paths go through enrichCreatedAlbum, so the active family id is applied to
                // the server album and the offline album alike.
                val created = if (createdOnServer) {
                    repository.createAlbum(
                        title = resolvedTitle,
                        visibility = PERSON_SHARE_VISIBILITY,
                        type = PERSON_SHARE_KIND,
                    )
                } else {
                    createPersonShareAlbumOffline(resolvedTitle)
                }.let { enrichCreatedAlbum(it) }
                // A missing user id becomes an empty string, and all local metadata below is keyed
                // by it.
                val uid = authTokenStore.getUserId().orEmpty()
                // The rule's summary lines, joined with " · ", are stored as the album's
                // description.
                val summary = rule.summaryLines().joinToString(" · ")
                localMetaStore.save(
                    userId = uid,
                    albumId = created.id,
                    descriptionRaw = summary,
                    rule = rule,
                )
                // Names are trimmed, blanks are dropped, and the list is sorted. The minimum
                // co-occurrence is clamped by the form against this cleaned count, not against the
                // raw selection.
                val persistedPeople = selectedPersonNames.mapNotNull { it.trim().takeIf(String::isNotEmpty) }.sorted()
                val persistedMinimumCooccurrence = PersonShareAlbumCreateForm.clampedMinimumCooccurrence(
                    personCount = persistedPeople.size,
                    requested = minimumCooccurrence,
                )
                // syncDateRule is not passed here, unlike the event flow, which passes true.
                eventAutoCollectSettingsStore.save(
                    settings = eventAutoCollectMemberDefaults.personRuleSettings(
                        personNames = persistedPeople,
                        minimumCooccurrence = persistedMinimumCooccurrence,
                    ),
                    albumId = created.id,
                )
                eventAlbumAutoCollectCoordinator.noteEventAutoCollectSettingsChanged()
                // The initial review gate is bypassed, and the review is then marked completed so
                // it is not offered for this album.
                firstAutoEnrollService.runIfNeeded(
                    AlbumFirstAutoEnrollService.Request(
                        userId = uid,
                        album = created,
                        rule = rule,
                        bypassInitialReviewGate = true,
                    ),
                )
                localMetaStore.markInitialReviewCompleted(uid, created.id)
                detailSnapshotStore.save(created)
                coverStore.invalidate()
                entitlementCache.refresh(force = true)
                refresh()
                PendingEventAlbumInvitePrompt.arm(created.id)
                delay(280)
                onCreated(created)
            } catch (e: ApiException) {
                if (e.isUnauthorized) {
                    _uiState.update { it.copy(toast = AlbumsToast.Res(R.string.albums_load_failed)) }
                } else if (e.isSharedAlbumQuotaExceeded) {
                    val msg = QuotaErrorHandler.ownerSharedAlbumQuotaMessage(e.payload)
                    _uiState.update { it.copy(toast = AlbumsToast.External(msg)) }
                    membershipNav.openMembership(MembershipEntryFocus.Upgrade)
                    publishSharedAlbumCreateHints()
                } else {
                    _uiState.update { it.copy(toast = AlbumsToast.Res(R.string.albums_load_failed)) }
                }
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(
                        toast = AlbumsToast.Res(R.string.albums_create_failed),
                    )
                }
            } finally {
                _uiState.update { it.copy(isCreatingAlbum = false) }
            }
        }
    }

    // When no sign-in scope can be resolved, requirePendingCreateScope throws. The caller turns
    // that into the create-failed toast.
    private suspend fun createPersonShareAlbumOffline(title: String): AlbumDto {
        val scope = requirePendingCreateScope()
        val entry =
                albumSyncService.enqueueOfflineCreate(
                        familyId = scope,
                        title = title.trim(),
                        visibility = PERSON_SHARE_VISIBILITY,
                        albumType = PERSON_SHARE_KIND,
                )
        return pendingCreateStore.asAlbumDto(entry)
    }

    // "Me" counts as configured only when the current family has a non-blank me-person id.
    suspend fun refreshMeConfigured() {
        // Example: with no family or a blank family id the result is false without a lookup. With
        // family "f1" it is true only when a non-blank me-person id is stored for "f1".
        val configured =
                authTokenStore.getFamily()?.id?.takeUnless { it.isBlank() }?.let { familyId ->
                    !mePersonStore.mePersonId(familyId).isNullOrBlank()
                } ?: false
        _uiState.update { it.copy(meConfigured = configured) }
    }

    // This works like the person-share offline create, with the event visibility and type.
    private suspend fun createEventAlbumOffline(title: String): AlbumDto {
        val scope = requirePendingCreateScope()
        val entry =
                albumSyncService.enqueueOfflineCreate(
                        familyId = scope,
                        title = title.trim(),
                        visibility = EVENT_VISIBILITY,
                        albumType = EVENT_KIND,
                )
        return pendingCreateStore.asAlbumDto(entry)
    }

    suspend fun enrichCreatedAlbum(album: AlbumDto): AlbumDto {
        // The active family id overrides the album's own. The album's value is used only when no
        // family is stored.
        val familyId = authTokenStore.getFamily()?.id ?: album.familyId
        return album.copy(familyId = familyId)
    }

    private suspend fun requirePendingCreateScope(): String {
        // The pending-create scope comes from the family and user ids. When it is null, every
        // offline create fails with IllegalStateException.
        return AlbumPendingCreateScope.resolve(
                familyId = authTokenStore.getFamily()?.id,
                userId = authTokenStore.getUserId(),
        )
                ?: throw IllegalStateException("signed-in user required for album create")
    }

    /**
     * Visibility is passed through unchecked, and the type is the plain user album, unlike the
     * person-share and event creates.
     */
    suspend fun createManualAlbumOffline(
            title: String,
            visibility: String,
    ): AlbumDto {
        // This also backs the smart-album shell through createPrivateSmartAlbumShell.
        val scope = requirePendingCreateScope()
        val entry =
                albumSyncService.enqueueOfflineCreate(
                        familyId = scope,
                        title = title.trim(),
                        visibility = visibility,
                        albumType = "user",
                )
        return pendingCreateStore.asAlbumDto(entry)
    }

    // Both visibility constants are "friends", the same literal the event and person-share flows
    // pass to shouldCreateAlbumShellOnServer. The person-share kind is the plain "user" type.
    companion object {
        private const val PERSON_SHARE_VISIBILITY = "friends"
        private const val PERSON_SHARE_KIND = "user"
        private const val EVENT_VISIBILITY = "friends"
        private const val EVENT_KIND = "event"
    }

    /**
     * Puts pending local creates in front of the remote list and hides remote
     * albums that are pending deletion or already shown as a pending create.
     */
    private suspend fun mergeOfflinePendingAlbums(
        remote: List<AlbumDto>,
        familyId: String?,
        userId: String? = null,
    ): List<AlbumDto> {
        val pendingCreates = pendingCreateStore.pendingCreatesForDisplay(familyId, userId)
        // With no pending creates and no family id there is nothing to filter, because pending
        // deletes are only looked up by family. The list goes straight to the rolling projection.
        if (pendingCreates.isEmpty() && familyId.isNullOrBlank()) {
            return projectOwnedRolling(remote, familyId)
        }
        val pendingDeleteIds =
            if (familyId.isNullOrBlank()) emptySet() else pendingDeleteStore.pendingDeleteIds(familyId)
        // Remote albums whose id equals a pending create's local id are hidden, so the pending
        // copy is shown once.
        val pendingCreateIds = pendingCreates.map { it.localAlbumId }.toSet()
        val remoteWithoutPending = remote.filter { album ->
            album.id !in pendingDeleteIds && album.id !in pendingCreateIds
        }
        // Pending creates come first. Example: remote [A, B, C], pending delete {B} and a pending
        // create with local id X give [X, A, C].
        val merged = pendingCreates.map { pendingCreateStore.asAlbumDto(it) } + remoteWithoutPending
        return projectOwnedRolling(merged, familyId)
    }

    // The list cache is keyed by user when known, otherwise by family.
    private fun albumListCacheBucket(userId: String?, familyId: String?): String? =
        userId?.takeIf { it.isNotBlank() } ?: familyId?.takeIf { it.isNotBlank() }

    // Returns true only when the cached list plus pending creates is non-empty and was published.
    // A cache that is empty but has pending creates still paints.
    private suspend fun paintAlbumListCache(): Boolean {
        val familyId = authTokenStore.getFamily()?.id
        val userId = authTokenStore.getUserId()
        val bucket = albumListCacheBucket(userId, familyId)
        val cached = albumListCacheStore.load(bucket)
        // Pending creates and deletes are merged here too, so the cached server list is never
        // shown with deleted albums or without queued creates.
        val merged = mergeOfflinePendingAlbums(cached, familyId, userId)
        if (merged.isEmpty()) return false
        // Persisted cover URIs are remembered before the state update, so the first painted frame
        // can show covers.
        rememberPersistedCovers(albumListCacheStore.loadCovers(bucket))
        val totalPhotoCount = AlbumsHomeCounts.totalPhotoCount(merged) { derivedSnapshotStore.groupCount(it) }
        // The cache paint goes straight to Ready, and the coverVersion bump happens later, in the
        // network refresh.
        _uiState.update {
            it.copy(
                isLoading = false,
                isRefreshing = false,
                displayAlbums = merged,
                error = null,
                contentPhase = AlbumsHomeContentPhase.Ready,
                totalPhotoCount = totalPhotoCount,
            )
        }
        return true
    }

    private suspend fun albumsAfterListFailure(): List<AlbumDto> {
        val displayAlbums = _uiState.value.displayAlbums
        // The fallback uses displayed albums first. The pending-only list is built only when
        // nothing is displayed.
        return if (displayAlbums.isNotEmpty()) displayAlbums else loadOfflineOnlyAlbums()
    }

    /**
     * Local-only albums not yet committed to the server, passed through the
     * owned rolling album projection.
     */
    private suspend fun loadOfflineOnlyAlbums(): List<AlbumDto> {
        val familyId = authTokenStore.getFamily()?.id
        val userId = authTokenStore.getUserId()
        val pending = pendingCreateStore
            .pendingCreatesForDisplay(familyId, userId)
            .map { pendingCreateStore.asAlbumDto(it) }
        return projectOwnedRolling(pending, familyId)
    }

    /**
     * Collapses the owned rolling albums in [remote], adopts the server rolling
     * album id when the collapse picked one, and adds the local rolling album
     * shell if it is missing.
     */
    private suspend fun projectOwnedRolling(
        remote: List<AlbumDto>,
        familyId: String?,
    ): List<AlbumDto> {
        val canonicalId = rollingAlbumIdStore.cachedRollingAlbumId()
        // The collapse uses the locally cached rolling id as the canonical one. When the collapse
        // reports an adopted server id, that id is handed to the ensure service.
        val collapsed = RollingAlbum.collapseOwnedRolling(remote, canonicalId)
        collapsed.adoptedId?.let { rollingAlbumEnsureService.adoptServerRollingId(it) }
        // The id is read again rather than reusing canonicalId, so a change made by
        // adoptServerRollingId is seen by the shell merge.
        return RollingAlbum.mergeLocalShellIfAbsent(
            collapsed.albums,
            rollingAlbumIdStore.cachedRollingAlbumId(),
            familyId,
        )
    }

    /**
     * Asks the system launcher to pin a widget pointing at [album], if the album
     * may carry the feed widget, and shows a toast with the outcome.
     */
    fun addAlbumWidgetToHome(album: AlbumDto) {
        val canPin = RollingAlbum.canPinFeedWidget(album, rollingAlbumIdStore.cachedRollingAlbumId())
        // When the album may not carry the widget, the method returns with no toast.
        if (!canPin) return
        val result = widgetHomePin.request(album.id)
        val toast = when (result) {
            WidgetHomePinResult.Requested ->
                AlbumsToast.Res(RollingAlbumCopy.addToHomeRequestedRes())
            WidgetHomePinResult.Unsupported ->
                AlbumsToast.Res(RollingAlbumCopy.addToHomeUnsupportedRes())
        }
        _uiState.update { it.copy(toast = toast) }
    }

    fun deleteAlbum(album: AlbumDto) {
        // The whole delete runs in deleteAlbumCoroutine on viewModelScope.
        viewModelScope.launch { deleteAlbumCoroutine(album) }
    }

    fun leaveSharedAlbum(album: AlbumDto) {
        viewModelScope.launch {
            // Going offline is checked before any network call and ends in its own toast.
            if (!networkMonitor.currentIsOnline()) {
                _uiState.update {
                    it.copy(
                        toast = AlbumsToast.Res(AlbumLeaveSharedCopy.offlineErrorRes()),
                    )
                }
                return@launch
            }
            try {
                // The steps run in order: leave on the server, wipe local data, unpin, invalidate
                // covers, then refresh. A failure at any step skips the rest and shows the same
                // failure toast for both exception branches.
                repository.leaveSharedAlbum(album.id)
                localWipe.purgeParticipantRemoved(album.id, album.title)
                albumPinnedStore.unpin(album.id)
                coverStore.invalidate()
                refresh()
                _uiState.update {
                    it.copy(
                        toast = AlbumsToast.Res(
                            AlbumLeaveSharedCopy.successToastRes(),
                            listOf(album.title),
                        ),
                    )
                }
            } catch (e: ApiException) {
                _uiState.update {
                    it.copy(toast = AlbumsToast.Res(AlbumLeaveSharedCopy.failedRes()))
                }
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(toast = AlbumsToast.Res(AlbumLeaveSharedCopy.failedRes()))
                }
            }
        }
    }

    fun createAIAlbum(description: String, onCreated: (AlbumDto) -> Unit) {
        val trimmed = description.trim()
        if (trimmed.isEmpty()) {
            return
        }
        // The description is parsed with no person labels. When parsing fails or there is no rule,
        // nothing happens and no toast is shown. Otherwise the trimmed description serves as both
        // title and description.
        val parsed = SmartAlbumRuleParser.parse(trimmed, emptyList())
        parsed?.rule?.let { rule -> createConfirmedSmartAlbum(trimmed, trimmed, rule, onCreated) }
    }

    fun parseSmartAlbumDescription(
        description: String,
        onResult: (SmartAlbumParseResult) -> Unit,
    ) {
        viewModelScope.launch {
            // Person labels are the effective display names of visible clusters, and names without
            // an effective value are dropped.
            val labels = database.personClusterDao()
                .getVisible()
                .mapNotNull { PersonDisplayName.effective(it.displayName) }
            onResult(SmartAlbumRuleParseCoordinator.parse(description, labels, database))
        }
    }

    fun estimateSmartAlbumMatches(
        rule: SmartAlbumRule,
        excludeAlbumId: String? = null,
        onResult: (SmartAlbumRuleMatchEstimate) -> Unit,
    ) {
        viewModelScope.launch {
            // The callback is only called for a non-null estimate, so a null result is silent.
            estimateSmartAlbumMatchesCoroutine(rule, excludeAlbumId) { estimate -> estimate?.let(onResult) }
        }
    }

    // Confirmed smart-album creation: creates the album, stores its local metadata,
    // runs the first auto-enroll and reports the outcome through the UI state.
    fun createConfirmedSmartAlbum(
        title: String,
        description: String,
        rule: SmartAlbumRule,
        onCreated: (AlbumDto) -> Unit,
    ) {
        viewModelScope.launch {
            _uiState.update {
                it.copy(isCreatingAlbum = true)
            }
            try {
                val me = authTokenStore.getUserId().orEmpty()
                val name = title.trim()
                // A blank title shows the create-failed toast here, while the event and
                // person-share flows return silently.
                if (name.isEmpty()) {
                    _uiState.update {
                        it.copy(
                            isCreatingAlbum = false,
                            toast = AlbumsToast.Res(R.string.albums_create_failed),
                        )
                    }
                    return@launch
                }
                val descriptionForMeta = description.trim()
                // The shell may end up local even when online, because
                // createPrivateSmartAlbumShell falls back to an offline create on most API errors.
                val smartAlbum = createPrivateSmartAlbumShell(name)
                localMetaStore.save(
                    userId = me,
                    albumId = smartAlbum.id,
                    descriptionRaw = descriptionForMeta,
                    rule = rule,
                )
                // The first auto-enroll runs with the review gate bypassed, and its enrolled count
                // decides the toast below.
                val enrollResult =
                    firstAutoEnrollService.runIfNeeded(
                        AlbumFirstAutoEnrollService.Request(
                            userId = me,
                            album = smartAlbum,
                            rule = rule,
                            bypassInitialReviewGate = true,
                        ),
                    )
                localMetaStore.markInitialReviewCompleted(me, smartAlbum.id)
                coverStore.invalidate()
                refresh()
                // The callback runs before the toast. The toast appears only when at least one
                // photo was enrolled, with the count as its argument.
                onCreated(smartAlbum)
                if (enrollResult.enrolledCount > 0) {
                    _uiState.update {
                        it.copy(
                            toast = AlbumsToast.Res(
                                AlbumFirstAutoEnrollCopy.enrolledToastRes(),
                                listOf(enrollResult.enrolledCount),
                            ),
                        )
                    }
                }
            } catch (e: ApiException) {
                // Reaching this branch means an unauthorized error, rethrown from the shell
                // creation, or an API error from a later step.
                _uiState.update {
                    it.copy(toast = AlbumsToast.Res(R.string.albums_load_failed))
                }
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(toast = AlbumsToast.Res(R.string.albums_create_failed))
                }
            } finally {
                _uiState.update {
                    it.copy(isCreatingAlbum = false)
                }
            }
        }
    }

    // Falls back to a local album when server creation is not allowed or fails (except when unauthorized).
    private suspend fun createPrivateSmartAlbumShell(title: String): AlbumDto {
        // When the policy rules out the server, the album is created offline with "private"
        // visibility.
        if (!AlbumPrivateShellCreatePolicy.shouldCreateOnServer(
                isOnline = networkMonitor.currentIsOnline(),
                cloudAllowsPrivateShellOnServer = albumCloudSyncScope.shouldCreateAlbumShellOnServer("private"),
            )
        ) {
            return enrichCreatedAlbum(
                createManualAlbumOffline(title = title, visibility = "private"),
            )
        }

        return try {
            enrichCreatedAlbum(
                repository.createAlbum(
                    title = title,
                    visibility = "private",
                    type = "user",
                ),
            )
        } catch (error: ApiException) {
            // Only an unauthorized error is rethrown. Any other API error falls back to an offline
            // private album, so the create still succeeds locally.
            if (error.isUnauthorized) {
                throw error
            }
            enrichCreatedAlbum(
                createManualAlbumOffline(title = title, visibility = "private"),
            )
        }
    }

    fun openRecommendationPreview(reco: AIAlbumRecommendation) {
        viewModelScope.launch {
            // Grid projections are loaded for every matching media id, and the assembler turns
            // them into preview items.
            val loadedItems = database.localAssetDao().getGridProjectionByMediaIdsSafe(reco.matchingMediaIds,
            )
                .let { projections ->
                    com.sysatra.feature.albums.RecommendationPreviewAssembler.itemsFromProjections(
                        matchingMediaIds = reco.matchingMediaIds,
                        projections = projections,
                    )
                }
            // When no matching media resolves to a local item, a toast is shown and no preview
            // opens.
            if (loadedItems.isEmpty()) {
                _uiState.update {
                    it.copy(
                        toast = AlbumsToast.Res(com.sysatra.feature.albums.RecommendationPreviewCopy.emptyRes()),
                    )
                }
                return@launch
            }
            // Every loaded item starts selected. clusterTotal counts all matching ids, so it can
            // be larger than the number of items when some media could not be found locally.
            _uiState.update { current ->
                current.copy(
                    recommendationPreview = RecommendationPreviewUi(
                        recommendation = reco,
                        items = loadedItems,
                        selectedMediaIds = loadedItems.map { it.mediaId }.toSet(),
                        clusterTotal = reco.matchingMediaIds.size,
                    ),
                )
            }
        }
    }

    fun dismissRecommendationPreview() {
        val preview = _uiState.value.recommendationPreview
        // The preview cannot be dismissed while creation is in progress.
        if (preview != null && !preview.isCreating) {
            _uiState.update { current -> current.copy(recommendationPreview = null) }
        }
    }

    fun toggleRecommendationPreviewSelection(mediaId: Long) {
        _uiState.update { current ->
            val preview = current.recommendationPreview ?: return@update current
            // Selection changes are ignored while the album is being created.
            if (preview.isCreating) return@update current

            current.copy(
                recommendationPreview = preview.copy(
                    selectedMediaIds = com.sysatra.feature.albums.RecommendationPreviewAssembler.toggleSelection(
                        selected = preview.selectedMediaIds,
                        mediaId = mediaId,
                    ),
                ),
            )
        }
    }

    // Select-all works on the loaded items' ids. It is likewise ignored without a preview or while
    // creating.
    fun toggleRecommendationPreviewSelectAll() {
        _uiState.update { current ->
            val preview = current.recommendationPreview ?: return@update current
            if (preview.isCreating) return@update current

            current.copy(
                recommendationPreview = preview.copy(
                    selectedMediaIds = com.sysatra.feature.albums.RecommendationPreviewAssembler.toggleSelectAll(
                        selected = preview.selectedMediaIds,
                        allIds = preview.items.map { it.mediaId },
                    ),
                ),
            )
        }
    }

    fun openRecommendationPreviewPhoto(mediaId: Long) {
        _uiState.update { current ->
            val preview = current.recommendationPreview ?: return@update current
            if (preview.isCreating) return@update current
            current.copy(recommendationPreview = preview.copy(previewMediaId = mediaId))
        }
    }

    // Closing the single-photo view is allowed even during creation.
    fun dismissRecommendationPreviewPhoto() {
        _uiState.update { current ->
            val preview = current.recommendationPreview ?: return@update current
            current.copy(recommendationPreview = preview.copy(previewMediaId = null))
        }
    }

    fun createFromRecommendationPreview(
        resolvedTitle: String,
        onCreated: (AlbumDto) -> Unit,
    ) {
        val preview = _uiState.value.recommendationPreview ?: return
        // The selected ids keep the items' order rather than the set's order. Example: items [5,
        // 3, 9] with {9, 5} selected give [5, 9].
        val selectedIds = preview.items
            .map { it.mediaId }
            .filter { it in preview.selectedMediaIds }
        // With nothing selected, no album is created.
        if (selectedIds.isEmpty()) return

        createFromRecommendation(
            reco = preview.recommendation,
            resolvedTitle = resolvedTitle,
            selectedMediaIds = selectedIds,
            onCreated = onCreated,
        )
    }

    fun createFromRecommendation(
        reco: AIAlbumRecommendation,
        resolvedTitle: String,
        onCreated: (AlbumDto) -> Unit,
        selectedMediaIds: List<Long>,
    ) {
        viewModelScope.launch {
            // isLoading and the preview's isCreating lock the preview controls until finally
            // clears them.
            _uiState.update { it.copy(isLoading = true, recommendationPreview = it.recommendationPreview?.copy(isCreating = true)) }
            try {
                val serverUserId = authTokenStore.getUserId() ?: ""
                // An empty selection falls back to all of the recommendation's matching media.
                val mediaIds = selectedMediaIds.ifEmpty { reco.matchingMediaIds }
                val projectionMap = database.localAssetDao()
                    .getGridProjectionByMediaIdsSafe(mediaIds)
                    .associateBy { it.mediaId }
                // Only media with a local projection and a server fingerprint contribute
                // fingerprint ids. Others can still be added through the offline path by media id.
                val fingerprintIds = mediaIds.mapNotNull { projectionMap[it]?.serverFingerprintId }
                val title = resolvedTitle.trim()
                // A blank title shows a toast and unlocks the preview. finally then clears
                // isLoading as well.
                if (title.isEmpty()) {
                    _uiState.update { it.copy(toast = AlbumsToast.Res(R.string.albums_create_failed), recommendationPreview = it.recommendationPreview?.copy(isCreating = false)) }
                    return@launch
                }
                val album = if (networkMonitor.currentIsOnline() && albumCloudSyncScope.shouldCreateAlbumShellOnServer("private")) {
                    // The first media id with a non-blank fingerprint is the representative whose
                    // person tags are attached to the new album. Without one, no tags are sent.
                    val representative = mediaIds.firstNotNullOfOrNull { mediaId ->
                        projectionMap[mediaId]?.serverFingerprintId?.takeIf { it.isNotBlank() }?.let { fingerprintId ->
                            mediaId.toString() to fingerprintId
                        }
                    }
                    val peopleJson = representative?.let { (localId, fingerprintId) ->
                        albumSyncService.personTagsForNewAlbum(
                            listOf(localId),
                            listOf(fingerprintId),
                        )
                    }
                    // The first fingerprint id goes into the create call, and the remaining ones
                    // are added afterwards.
                    repository.createAlbum(title, "private", "user", fingerprintIds.firstOrNull(), null, peopleJson).also {
                        if (fingerprintIds.size > 1) {
                            // Adding the remaining photos is best-effort; a failure keeps the new album.
                            runCatching { repository.addPhotosToAlbum(it.id, fingerprintIds.drop(1)) }
                        }
                    }
                } else {
                    // No server shell: queue an offline create and add the media locally.
                    val createScope = requirePendingCreateScope()
                    // Offline, the album is queued as private and user-typed, and every selected
                    // media id is queued as a local add to its placeholder.
                    val entry = albumSyncService.enqueueOfflineCreate(createScope, title, "private", "user")
                    pendingCreateStore.asAlbumDto(entry).also { placeholder ->
                        albumSyncService.enqueueLocalAdd(
                            placeholder.id,
                            mediaIds.map(Long::toString),
                        )
                    }
                }
                // Local smart-album metadata is stored only when the recommendation's parse
                // description yields a rule.
                val parsed = SmartAlbumRuleParser.parse(reco.parseDescription, emptyList())
                if (parsed != null) {
                    localMetaStore.save(
                        userId = serverUserId,
                        albumId = album.id,
                        descriptionRaw = reco.parseDescription,
                        rule = parsed.rule,
                    )
                }
                // The recommendation is dismissed with the ThisTime reason, so it leaves the home
                // list after creation.
                recommendationStore.dismiss(reco.stableKey, RecommendationDismissReason.ThisTime)
                // The cover store is patched with the local URIs of the chosen media, and media
                // without a projection are skipped.
                coverStore.patchAfterCreate(
                    albumId = album.id,
                    uris = mediaIds.mapNotNull { projectionMap[it]?.uri },
                )
                _uiState.update { it.copy() }
                refresh()
                onCreated(album)
            } catch (e: ApiException) {
                _uiState.update { it.copy(toast = AlbumsToast.Res(R.string.albums_load_failed)) }
            } catch (e: Exception) {
                _uiState.update { it.copy(toast = AlbumsToast.Res(R.string.albums_create_failed)) }
            } finally {
                _uiState.update { it.copy(isLoading = false, recommendationPreview = it.recommendationPreview?.copy(isCreating = false)) }
            }
        }
    }

    // Both the top-level join error and the join sheet's own error are cleared.
    fun clearJoinInviteError() {
        _uiState.update { it.copy(joinError = null, joinInvite = it.joinInvite.copy(error = null)) }
    }

    // The code and token are reset to empty strings, the group type to null, and the sheet to a
    // fresh JoinInviteUi.
    fun resetJoinInvite() {
        joinNormalizedCode = ""
        joinResolvedGroupType = null
        joinAlbumAcceptToken = ""
        _uiState.update {
            it.copy(
                isJoiningAlbum = false,
                joinError = null,
                joinInvite = JoinInviteUi()
            )
        }
    }

    fun resolveJoinInvite(code: String, onAlbumJoined: (AlbumDto) -> Unit) {
        // The extension is imported under another name because the member function of the same
        // name would otherwise be called in its place, causing endless recursion.
        viewModelScope.launch { resolveJoinInviteCode(code, onAlbumJoined) }
    }

    fun updateJoinAlbumConfig(config: JoinAlbumConfigUi) {
        _uiState.update { state ->
            state.copy(joinInvite = state.joinInvite.copy(albumConfig = config))
        }
    }

    fun confirmJoinAlbumConfig(onAlbumJoined: (AlbumDto) -> Unit) {
        // Without a pending album config, nothing happens.
        val config = _uiState.value.joinInvite.albumConfig ?: return
        viewModelScope.launch {
            // isJoiningAlbum is cleared after acceptAlbumInvite returns. That function handles its
            // own non-cancellation failures, so the flag is reset on those paths too.
            _uiState.update { it.copy(isJoiningAlbum = true, joinInvite = it.joinInvite.copy(error = null)) }
            // A blank token in the config falls back to the token kept when the config step began
            acceptAlbumInvite(
                config.token.ifBlank { joinAlbumAcceptToken.orEmpty() },
                config.toSettings(),
                onAlbumJoined
            )
            _uiState.update { it.copy(isJoiningAlbum = false) }
        }
    }

    // Moves the join flow into the album config step, prefilled with the member default settings
    internal fun beginAlbumConfig(token: String, albumId: String, albumTitle: String) {
        joinAlbumAcceptToken = token
        // A missing window start or end in the defaults becomes Date(0).
        val settings = eventAutoCollectMemberDefaults.defaultSettings()
        _uiState.update { state ->
            state.copy(
                joinInvite = state.joinInvite.copy(
                    phase = JoinInvitePhase.AlbumConfig,
                    albumConfig = JoinAlbumConfigUi(
                        token,
                        albumId,
                        albumTitle,
                        settings.isEnabled,
                        Date(settings.windowStartEpochMs ?: 0L),
                        Date(settings.windowEndEpochMs ?: 0L),
                        settings.wifiOnly,
                        settings.skipOnlyMe,
                        settings.includeScreenshots,
                        settings.previewBeforeCollect
                    )
                )
            )
        }
    }

    fun applyJoinInvite(message: String, onFinished: () -> Unit) {
        viewModelScope.launch {
            _uiState.update { it.copy(isJoiningAlbum = true, joinInvite = it.joinInvite.copy(error = null)) }
            try {
                // A blank message is sent as null.
                val response = repository.applyJoinFamily(
                    joinNormalizedCode.orEmpty(),
                    message.trim().ifBlank { null },
                )
                // "custom" marks a group; anything else is a family
                val isGroup = joinResolvedGroupType == "custom"
                when (response.status) {
                    "joined" -> {
                        // The family is saved locally only for a non-group join whose response
                        // carries the group. A null requireApproval is stored as true.
                        val group = response.group
                        if (group != null && !isGroup) {
                            authTokenStore.saveFamily(
                                FamilySummary(
                                    group.id,
                                    group.name,
                                    group.inviteCode,
                                    group.memberCount,
                                    group.ownerId,
                                    group.requireApproval ?: true,
                                ),
                            )
                        }
                        val toast = AlbumsToast.Res(
                            if (isGroup) InviteJoinCopy.joinedGroupRes() else InviteJoinCopy.joinedFamilyRes(),
                        )
                        _uiState.update {
                            it.copy(
                                joinInvite = it.joinInvite.copy(successMessage = toast),
                                toast = toast,
                            )
                        }
                        // After refresh is started, the success message stays up for 1200 ms
                        // before the sheet is finished and reset.
                        refresh()
                        delay(1200L)
                        onFinished()
                        resetJoinInvite()
                    }
                    "pending" -> {
                        val joinRequest = response.joinRequest
                        val name = response.groupPreview?.name
                            ?: _uiState.value.joinInvite.preview?.name
                            ?: ""
                        // The name and group id come from the response preview first, then from
                        // the preview already shown, and finally default to an empty string.
                        val groupId = response.groupPreview?.resolvedGroupId
                            ?: _uiState.value.joinInvite.preview?.resolvedGroupId
                            ?: ""
                        // A pending group join shows a toast and closes the sheet. A pending
                        // family join with a request moves to the Pending phase and keeps the ids
                        // that cancelPendingJoinInvite needs. A family response without a request
                        // leaves the sheet unchanged.
                        if (isGroup) {
                            _uiState.update {
                                it.copy(toast = AlbumsToast.Res(R.string.albums_join_pending_approval))
                            }
                            onFinished()
                            resetJoinInvite()
                        } else if (joinRequest != null) {
                            _uiState.update {
                                it.copy(
                                    joinInvite = it.joinInvite.copy(
                                        phase = JoinInvitePhase.Pending,
                                        pending = JoinPendingUi(groupId, name, joinRequest.id),
                                        successMessage = null,
                                    ),
                                )
                            }
                        }
                    }
                    else -> {
                        // Any other status shows a fixed error message on the join sheet.
                        _uiState.update {
                            it.copy(joinInvite = it.joinInvite.copy(error = AlbumsError.External("加入失败，请稍后重试。")))
                        }
                    }
                }
            } catch (e: ApiException) {
                // The quota context follows the same "custom" check as isGroup. When
                // handleMemberQuota returns null, the message from FamilyJoinErrorHandler is used.
                val context = if (joinResolvedGroupType == "custom") {
                    QuotaErrorHandler.MemberQuotaContext.GroupMembers
                } else {
                    QuotaErrorHandler.MemberQuotaContext.FamilyMembers
                }
                val quotaMessage = QuotaErrorHandler.handleMemberQuota(e, context, memberQuotaHints())
                _uiState.update {
                    it.copy(
                        joinInvite = it.joinInvite.copy(
                            error = if (quotaMessage != null) {
                                AlbumsError.External(quotaMessage)
                            } else {
                                AlbumsError.External(FamilyJoinErrorHandler.message(e))
                            },
                        ),
                    )
                }
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(joinInvite = it.joinInvite.copy(error = AlbumsError.External(FamilyJoinErrorHandler.message(e))))
                }
            } finally {
                _uiState.update { it.copy(isJoiningAlbum = false) }
            }
        }
    }

    // ── Join invites ───────────────────────────────────────────────────────────

    fun cancelPendingJoinInvite() {
        // Without a pending request there is nothing to cancel. On success the sheet returns to
        // the Input phase.
        val request = _uiState.value.joinInvite.pending ?: return
        viewModelScope.launch {
            _uiState.update { it.copy(isJoiningAlbum = true) }
            try {
                repository.cancelJoinRequest(request.groupId, request.requestId)
                _uiState.update {
                    it.copy(
                        joinInvite = it.joinInvite.copy(
                            phase = JoinInvitePhase.Input,
                            pending = null,
                        ),
                    )
                }
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(joinInvite = it.joinInvite.copy(error = AlbumsError.External(FamilyJoinErrorHandler.message(e))))
                }
            } finally {
                _uiState.update { it.copy(isJoiningAlbum = false) }
            }
        }
    }

    internal suspend fun acceptAlbumInvite(
        token: String,
        userSettings: EventAlbumAutoCollectSettings?,
        onAlbumJoined: (AlbumDto) -> Unit,
    ) {
        try {
            val response = repository.acceptAlbumInvite(token)
            val albumType = response.type
            // Settings are saved only when the user went through the config step. Date-rule sync
            // is requested only for event albums.
            if (userSettings != null) {
                eventAutoCollectSettingsStore.save(
                    settings = userSettings,
                    albumId = response.albumId,
                    syncDateRule = albumType == "event",
                )
                eventAlbumAutoCollectCoordinator.syncDateRules()
                eventAlbumAutoCollectCoordinator.noteEventAutoCollectSettingsChanged()
            }
            // refresh() only launches a coroutine, so the lookup below reads displayAlbums as it
            // is at this point. When the album is not in that list, a placeholder is built from
            // the response's id, title, type (defaulting to "user") and owner.
            refresh()
            // Fall back to a placeholder album built from the invite response.
            val opened = _uiState.value.displayAlbums.find { it.id == response.albumId } ?: AlbumDto(
                response.albumId,
                null,
                response.title,
                albumType ?: "user",
                "friends",
                "none",
                0,
                0,
                0,
                response.ownerUserId,
                createdAt = "",
                updatedAt = "",
            )
            val toast = AlbumsToast.Res(
                InviteJoinCopy.joinedAlbumNoticeRes(),
                listOf(response.title),
            )
            _uiState.update {
                it.copy(
                    joinInvite = it.joinInvite.copy(successMessage = toast),
                    toast = toast,
                )
            }
            // The success toast stays up for 1200 ms before the callback runs and the sheet is
            // reset.
            delay(1200)
            onAlbumJoined(opened)
            resetJoinInvite()
        } catch (e: ApiException) {
            val sharedAlbumQuotaError = QuotaErrorHandler.handleInviteeOwnerSharedAlbumQuota(e)
            // The owner's shared-album quota is checked first, then the member quota in the
            // friends-invite context. When neither applies, the generic join error message is
            // used.
            val quotaError = sharedAlbumQuotaError ?: QuotaErrorHandler.handleMemberQuota(
                e,
                QuotaErrorHandler.MemberQuotaContext.FriendsInvite,
                memberQuotaHints(),
            )
            _uiState.update {
                it.copy(
                    joinInvite = it.joinInvite.copy(error = AlbumsError.External(quotaError ?: FamilyJoinErrorHandler.message(e))),
                )
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so it is not reported as an invalid code by the catch-all
            // below.
            throw e
        } catch (_: Exception) {
            // Every other failure is reported as an invalid invite code.
            _uiState.update {
                it.copy(
                    joinInvite = it.joinInvite.copy(error = AlbumsError.Res(InviteJoinCopy.invalidCodeRes())),
                )
            }
        }
    }

    // ── System albums ──────────────────────────────────────────────────────────

    fun loadSystemAlbums() {
        // The device album list is read on the calling thread, not in a coroutine.
        _uiState.update { it.copy(systemAlbums = systemMediaAlbumRepository.listUserAlbums()) }
    }

    fun importSystemAlbums(
        selected: List<SystemMediaAlbumSummary>,
        onImported: (AlbumDto) -> Unit,
    ) {
        viewModelScope.launch {
            _uiState.update { it.copy(isImportingSystemAlbums = true) }
            try {
                var lastCreated: AlbumDto? = null
                var totalNeedsIndexing = 0
                // Albums are imported one at a time. An exception stops the remaining imports, and
                // refresh and the callback are skipped.
                for (summary in selected) {
                    val result = systemAlbumImportService.importAlbum(summary)
                    // Example: three albums needing indexing for 0, 2 and 0 items give a total of
                    // 2, which triggers the partial-unscanned toast.
                    totalNeedsIndexing += result.needsIndexing
                    // The callback receives the last album that was actually created. When no
                    // import created one, it is not called.
                    result.album?.let { lastCreated = it }
                }
                refresh()
                lastCreated?.let(onImported)
                if (totalNeedsIndexing > 0) {
                    _uiState.update {
                        it.copy(
                            toast = AlbumsToast.Res(R.string.albums_partial_unscanned),
                        )
                    }
                }
            } catch (e: ApiException) {
                _uiState.update {
                    it.copy(toast = AlbumsToast.Res(R.string.albums_load_failed))
                }
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(toast = AlbumsToast.Res(R.string.albums_import_failed))
                }
            } finally {
                _uiState.update { it.copy(isImportingSystemAlbums = false) }
            }
        }
    }

    /** Fills in a missing [AlbumDto.canContribute] from the stored album detail snapshot, when there is one. */
    private suspend fun enrichAlbumFromSnapshot(album: AlbumDto): AlbumDto {
        if (album.canContribute != null) return album
        // An album that already has canContribute, or has no stored snapshot, is returned
        // unchanged.
        val snap = detailSnapshotStore.load(album.id) ?: return album
        // The snapshot's value wins, and the album's effectiveCanContribute is used when the
        // snapshot has none.
        return album.copy(
            canContribute = snap.canContribute ?: album.effectiveCanContribute(),
        )
    }

    fun canDeleteAlbum(album: AlbumDto): Boolean =
        RollingAlbum.canDeleteOnDevice(album, rollingAlbumIdStore.cachedRollingAlbumId())

    fun canHidePhotosAndDeleteAlbum(album: AlbumDto): Boolean =
        AlbumDetailMenuPolicy.canHidePhotosAndDeleteAlbum(album, rollingAlbumIdStore.cachedRollingAlbumId())

    fun isAlbumPinned(albumId: String): Boolean = albumPinnedStore.isPinned(albumId)

    fun canPinMoreAlbums(): Boolean = albumPinnedStore.canPinMore()

    /** Toggles the album's pin and shows a toast for the outcome. */
    fun toggleAlbumPin(album: AlbumDto) {
        viewModelScope.launch {
            when (albumPinnedStore.togglePin(album.id)) {
                AlbumPinnedStore.PinResult.Pinned ->
                    _uiState.update {
                        it.copy(toast = AlbumsToast.Res(AlbumPinnedCopy.toastPinnedRes()))
                    }
                AlbumPinnedStore.PinResult.Unpinned ->
                    _uiState.update {
                        it.copy(toast = AlbumsToast.Res(AlbumPinnedCopy.toastUnpinnedRes()))
                    }
                AlbumPinnedStore.PinResult.LimitReached ->
                    _uiState.update {
                        it.copy(toast = AlbumsToast.Res(AlbumPinnedCopy.toastLimitRes()))
                    }
                // Pinning an album that is already pinned shows no toast.
                AlbumPinnedStore.PinResult.AlreadyPinned -> Unit
            }
        }
    }

    fun hidePhotosAndDeleteAlbum(album: AlbumDto) {
        viewModelScope.launch {
            // The policy is checked again inside the coroutine, so a stale menu cannot run the
            // action.
            if (!canHidePhotosAndDeleteAlbum(album)) {
                _uiState.update { it.copy(toast = AlbumsToast.Res(AlbumHidePhotosAndDeleteCopy.failedRes())) }
                return@launch
            }
            // The album's own family id is used when it is non-blank. Otherwise the scope is
            // resolved from the active family and the user, like an offline create. With no scope,
            // the action fails with a toast.
            var familyScope = album.familyId?.takeIf { it.isNotBlank() }
            if (familyScope == null) {
                // Album has no family of its own: resolve the scope from the active family and user.
                val activeFamilyId = authTokenStore.getFamily()?.id
                val userId = authTokenStore.getUserId()
                familyScope = AlbumPendingCreateScope.resolve(activeFamilyId, userId)
            }
            if (familyScope == null) {
                _uiState.update { it.copy(toast = AlbumsToast.Res(AlbumHidePhotosAndDeleteCopy.failedRes())) }
                return@launch
            }
            try {
                // The album is unpinned, covers are invalidated and refresh is started only after
                // perform succeeds. Its own exception type and generic failures share the failed
                // toast, and API errors show the load-failed toast.
                hidePhotosAndDeleteService.perform(album, familyScope)
                albumPinnedStore.unpin(album.id)
                coverStore.invalidate()
                refresh()
                _uiState.update { it.copy(toast = AlbumsToast.Res(AlbumHidePhotosAndDeleteCopy.doneRes())) }
            } catch (_: AlbumHidePhotosAndDeleteException) {
                _uiState.update { it.copy(toast = AlbumsToast.Res(AlbumHidePhotosAndDeleteCopy.failedRes())) }
            } catch (e: ApiException) {
                _uiState.update { it.copy(toast = AlbumsToast.Res(R.string.albums_load_failed)) }
            } catch (_: Exception) {
                _uiState.update { it.copy(toast = AlbumsToast.Res(AlbumHidePhotosAndDeleteCopy.failedRes())) }
            }
        }
    }

    fun storedRollingAlbumId(): String? = rollingAlbumIdStore.cachedRollingAlbumId()

    /** Saves a detail snapshot of [album], then navigates to it. */
    fun openAlbumDetail(album: AlbumDto, navigate: (AlbumDto) -> Unit) {
        viewModelScope.launch {
            // Navigation happens only after the snapshot save has completed.
            detailSnapshotStore.save(album)
            navigate(album)
        }
    }
}
