package com.sysatra.feature.albums

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.getGridProjectionByMediaIdsSafe
import com.sysatra.core.datastore.AlbumListCacheStore
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.datastore.RollingAlbumIdStore
import com.sysatra.core.model.tracksSharedUnseen
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.core.network.NetworkMonitor
import com.sysatra.feature.common.LibraryCapabilityProgressSnapshot
import com.sysatra.feature.common.LibraryScanProgress
import com.sysatra.feature.common.PlaceCoverageSnapshot
import com.sysatra.feature.shared.AlbumMembershipRehydrateService
import com.sysatra.feature.shared.EventAlbumAutoCollectCoordinator
import com.sysatra.feature.shared.SharedAlbumUnseenStore
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AlbumsViewModel(
    private val repository: SysaTraRepository,
    private val coverStore: AlbumCoverStore,
    private val recommendationStore: AlbumRecommendationStore,
    private val sharedUnseenStore: SharedAlbumUnseenStore,
    private val derivedSnapshotStore: AlbumsDerivedSnapshotStore,
    private val lifecycleBatchStore: AlbumLifecycleBatchStore,
    private val localMetaStore: AlbumLocalMetaStore,
    private val recommendationStateStore: PhotoRecommendationStateStore,
    private val lifecycleRecommendationService: AlbumLifecycleRecommendationService,
    private val authTokenStore: AuthTokenStore,
    private val albumListCacheStore: AlbumListCacheStore,
    private val albumMembershipRehydrateService: AlbumMembershipRehydrateService,
    private val networkMonitor: NetworkMonitor,
    private val database: SysaTraDatabase,
    private val rollingAlbumIdStore: RollingAlbumIdStore,
    private val rollingAlbumEnsureService: RollingAlbumEnsureService,
    private val eventAlbumAutoCollectCoordinator: EventAlbumAutoCollectCoordinator,
    val scanProgress: StateFlow<LibraryScanProgress>,
    val placeCoverage: StateFlow<PlaceCoverageSnapshot>,
    val capabilityProgress: StateFlow<LibraryCapabilityProgressSnapshot>,
) : ViewModel() {
    private val _uiState = MutableStateFlow(AlbumsUiState())
    val uiState: StateFlow<AlbumsUiState> = _uiState

    fun refresh(
        scope: AlbumsDerivedRefreshScope = AlbumsDerivedRefreshScope.Full,
        targetAlbumIds: Set<String>? = null,
        showPullIndicator: Boolean = false,
    ) {
        // Each call launches its own coroutine, so overlapping refreshes can run at once.
        // hadAlbums is read once at the start and decides the cold-start behaviour for the whole
        // pass.
        viewModelScope.launch {
            val hadAlbums = _uiState.value.displayAlbums.isNotEmpty()
            val skipAlbumListNetwork = AlbumsScopedRefreshPolicy.shouldSkipAlbumListNetwork(hadAlbums, scope)
            // The on-disk list cache is only painted when nothing is on screen. If it painted, the
            // skeleton update below is skipped so cached albums are not replaced by a loading
            // state.
            val cachedPainted = if (!hadAlbums) paintAlbumListCache() else false
            if (!cachedPainted) {
                // Cold start only: hold full-screen skeleton until list network resolves so fast
                // paths do not flash an empty home before albums paint.
                _uiState.update {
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
                val cachedFamily = authTokenStore.getFamily()
                val familyId = cachedFamily?.id
                val userId = authTokenStore.getUserId()
                // This runs before cachedRollingAlbumId() is read while resolving list titles.
                rollingAlbumIdStore.ensureLocalIdAssigned()
                // Ensuring the rolling album needs the network, so it is skipped offline and when
                // the list fetch is skipped.
                if (!skipAlbumListNetwork && networkMonitor.currentIsOnline()) {
                    rollingAlbumEnsureService.ensureOnSessionReady()
                }
                val albums = if (skipAlbumListNetwork) {
                    _uiState.value.displayAlbums
                } else {
                    // A failure in listMyAlbums propagates to the catch block. A failure in
                    // listSharedAlbums only falls back to the shared albums already on screen, and
                    // an isOwnedByMe of null is excluded. distinctBy keeps the first copy, so my
                    // album wins over a shared duplicate with the same id.
                    val remote = (repository.listMyAlbums() +
                        runCatching { repository.listSharedAlbums() }.getOrElse {
                            _uiState.value.displayAlbums.filter { dto -> dto.isOwnedByMe == false }
                        }).distinctBy { it.id }
                    // The cache is written before offline pending albums are merged, so it holds
                    // only what the server returned.
                    albumListCacheStore.save(albumListCacheBucket(userId, familyId), remote)
                    val merged = mergeOfflinePendingAlbums(remote, familyId, userId)
                    merged.map { album ->
                        val resolved = enrichAlbumFromSnapshot(album)
                        RollingAlbum.resolveListTitle(
                            dto = resolved,
                            rollingAlbumId = rollingAlbumIdStore.cachedRollingAlbumId(),
                        )
                    }
                }

                // The skip-network path reuses the albums on screen and passes true as hadAlbums
                // to recompute. It leaves covers, recommendations and the banner untouched.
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
                    val albumsWithCounts = albumsWithDerivedCounts(albums)
                    // Lifecycle and shared-unseen counts are replaced only when the policy allows
                    // it for this scope. Otherwise the previous counts stay.
                    val mergeLifecycleOnSkip = AlbumsScopedRefreshPolicy.shouldMergeLifecycleCountsOnSkipNetwork(scope)
                    // groupCount reads the snapshot that recompute just produced, so this must
                    // follow recompute.
                    val derivedTotalPhotoCount = AlbumsHomeCounts.totalPhotoCount(albumsWithCounts) {
                        derivedSnapshotStore.groupCount(it)
                    }
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            isRefreshing = false,
                            albums = albumsWithCounts,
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
                            derivedVersion = derivedSnapshot.version,
                            derivedTotalPhotoCount = derivedTotalPhotoCount,
                        )
                    }
                } else {
                    // Covers are invalidated before membership is reloaded, so later cover lookups
                    // see fresh membership.
                    coverStore.invalidate()
                    coverStore.ensureMembershipLoaded()
                    lifecycleBatchStore.pruneStaleSuggestions()
                    SmartAlbumMetaMigration.migrateMissingRules(
                        albums = albums,
                        userId = authTokenStore.getUserId(),
                        localMetaStore = localMetaStore,
                        database = database,
                    )
                    val recommendations = recommendationStore.homeRecommendations()
                    // Media ids are deduplicated before the database lookup. If the projection
                    // holds two rows for one id, the later row's uri wins in the map.
                    val mediaIds = recommendations.flatMap { it.matchingMediaIds }.distinct()
                    val mediaUris = database.localAssetDao().getGridProjectionByMediaIdsSafe(mediaIds)
                        .associate { it.mediaId to it.uri }
                    // The unseen index is synced and smart-album batches are reconciled before
                    // recompute, so derived counts reflect both.
                    syncSharedUnseenIndex(albums)
                    AlbumLifecycleBatchReconciler.reconcileSmartAlbumAiBatches(
                        albums = albums,
                        userId = userId,
                        repository = repository,
                        database = database,
                        lifecycleBatchStore = lifecycleBatchStore,
                        localMetaStore = localMetaStore,
                        recommendationStateStore = recommendationStateStore,
                        lifecycleRecommendationService = lifecycleRecommendationService,
                    )
                    val derivedSnapshot = derivedSnapshotStore.recompute(
                        albums,
                        userId,
                        hadAlbums,
                        scope,
                        targetAlbumIds,
                    )
                    val lifecycleCounts = derivedSnapshot.lifecycleCounts
                    val sharedUnseenCounts = derivedSnapshot.sharedUnseenCounts
                    val systemAlbumBanner = computeSystemAlbumBanner()
                    val derivedTotalPhotoCount = AlbumsHomeCounts.totalPhotoCount(albums) {
                        derivedSnapshotStore.groupCount(it)
                    }
                    albumListCacheStore.saveCovers(
                        bucket = albumListCacheBucket(userId, familyId),
                        coverUrisByAlbumId = persistedCoverUris(albums),
                    )
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            isRefreshing = false,
                            albums = albums,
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
                            derivedVersion = derivedSnapshot.version,
                            derivedTotalPhotoCount = derivedTotalPhotoCount,
                        )
                    }
                    albumMembershipRehydrateService.scheduleOnceIfNeeded()
                }
                // Cold start without a cached paint: keep the cover-loading phase briefly, then mark ready.
                if (albums.isNotEmpty() && !skipAlbumListNetwork && !hadAlbums && !cachedPainted) {
                    delay(280L)
                    _uiState.update {
                        it.copy(contentPhase = AlbumsHomeContentPhase.Ready)
                    }
                }
                eventAlbumAutoCollectCoordinator.noteNonEventAlbums(
                    albums.filter { it.type != "event" }.map { it.id }.toSet(),
                )
                eventAlbumAutoCollectCoordinator.syncDateRules()
                pruneMissingEventAlbumAutoCollect(albums)
                reconcilePinnedAlbums(albums)
            } catch (exception: Exception) {
                // The error message is set only when no fallback albums exist. With fallback
                // albums the failure stays silent and the home shows Ready.
                val fallbackAlbums = albumsAfterListFailure()
                val derivedTotalPhotoCount = AlbumsHomeCounts.totalPhotoCount(fallbackAlbums) {
                    derivedSnapshotStore.groupCount(it)
                }
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        isRefreshing = false,
                        albums = fallbackAlbums,
                        error = if (fallbackAlbums.isEmpty()) AlbumsError.Res(R.string.albums_load_failed) else null,
                        contentPhase = if (fallbackAlbums.isEmpty()) {
                            AlbumsHomeContentPhase.Empty
                        } else {
                            AlbumsHomeContentPhase.Ready
                        },
                        derivedTotalPhotoCount = derivedTotalPhotoCount,
                    )
                }
                // Pinned albums are reconciled against the fallback list too, so pins follow
                // whatever is displayed.
                reconcilePinnedAlbums(fallbackAlbums)
            }
        }
    }

}
