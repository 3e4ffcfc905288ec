/*
 * Drives the album detail screen from one state flow that every method changes by copying it. A
 * load first paints a saved snapshot, then reads the server detail when online. buildItems merges
 * the server photos with this device's membership rows, commit sorts and filters them into
 * allPhotos and photos, and refreshSideState then fills in chips, banners and counts. The last
 * server photo list, the person index and the selection live in private fields outside the flow,
 * and later actions read them. Many actions end with load(cacheMode = true), which reloads without
 * hiding the grid.
 */
package com.sysatra.feature.albums

import android.content.Context
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.database.LocalAssetGridProjection
import com.sysatra.core.database.PrintQueueAdd
import com.sysatra.core.database.PrintQueueAddOutcome
import com.sysatra.core.database.PersonDisplayName
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.datastore.AlbumContributeTargetStore
import com.sysatra.core.datastore.AlbumDetailSnapshotStore
import com.sysatra.core.datastore.AlbumLifecycleEventBus
import com.sysatra.core.datastore.AlbumMembershipLocalStore
import com.sysatra.core.datastore.AlbumPendingCreateScope
import com.sysatra.core.datastore.AlbumPendingCreateStore
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.datastore.ContributorPermissionNoticeStore
import com.sysatra.core.datastore.InAppMessageStore
import com.sysatra.core.datastore.MePersonStore
import com.sysatra.core.datastore.RollingAlbumIdStore
import com.sysatra.core.model.AlbumDescriptionGenerationSnapshotDto
import com.sysatra.core.model.AlbumDto
import com.sysatra.core.model.AlbumPhotoDto
import com.sysatra.core.model.AlbumPoliciesDto
import com.sysatra.core.model.AlbumRoleResolver
import com.sysatra.core.model.CreateOriginalRequestBody
import com.sysatra.core.model.SmartAlbumRule
import com.sysatra.core.model.effectiveCanContribute
import com.sysatra.core.model.isPresentationHiddenInGrid
import com.sysatra.core.model.isRemoteVideo
import com.sysatra.core.model.remotePersonDisplayNames
import com.sysatra.core.model.showsLiveMotion
import com.sysatra.core.model.tracksSharedUnseen
import com.sysatra.core.network.NetworkMonitor
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.core.widgetfeed.WidgetHomePin
import com.sysatra.core.widgetfeed.WidgetHomePinResult
import com.sysatra.feature.common.BillingEntitlementCache
import com.sysatra.feature.common.MediaStoreAlbumBrowser
import com.sysatra.feature.common.PhotoLibraryPermissionManager
import com.sysatra.feature.common.ShareRemoteImageLoader
import com.sysatra.feature.common.ShareUploadFailureLedger
import com.sysatra.feature.common.ShareUploadInflightStore
import com.sysatra.feature.common.ShareVideoGateStore
import com.sysatra.feature.mosaic.domain.AlbumMosaicPoolScope
import com.sysatra.feature.mosaic.domain.MosaicAlbumComposePolicy
import com.sysatra.feature.mosaic.domain.MosaicComposePoolPolicy
import com.sysatra.feature.mosaic.domain.MosaicComposePresentation
import com.sysatra.feature.mosaic.domain.MosaicExpandPrompt
import com.sysatra.feature.mosaic.domain.MosaicPoolPlan
import com.sysatra.feature.mosaic.services.MosaicPhotoLoader
import com.sysatra.feature.shared.AlbumContributorPresentationSync
import com.sysatra.feature.shared.AlbumOriginalRequestPlanner
import com.sysatra.feature.shared.AlbumShareImageDrain
import com.sysatra.feature.shared.AlbumSyncService
import com.sysatra.feature.shared.AlbumVisibilityCoordinator
import com.sysatra.feature.shared.EventAlbumAutoCollectCoordinator
import com.sysatra.feature.shared.EventAlbumAutoCollectMemberDefaults
import com.sysatra.feature.shared.EventAlbumAutoCollectSettings
import com.sysatra.feature.shared.EventAlbumAutoCollectSettingsStore
import com.sysatra.feature.shared.FamilySharedPersonCatalog
import com.sysatra.feature.shared.InboxPendingCountStore
import com.sysatra.feature.shared.OriginalDownloadService
import com.sysatra.feature.shared.OriginalImageCache
import com.sysatra.feature.shared.OriginalRequestStore
import com.sysatra.feature.shared.OriginalSaveConsentCoordinator
import com.sysatra.feature.shared.PersonTagOutbox
import com.sysatra.feature.shared.PhotoViewerOriginalAccess
import com.sysatra.feature.shared.SharedAlbumLocalWipe
import com.sysatra.feature.shared.SharedAlbumRepository
import com.sysatra.feature.shared.SharedAlbumUnseenStore
import com.sysatra.feature.shared.SharedContributionMessageSync
import com.sysatra.feature.socialpublish.service.ActivePersonaStore
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Picks the user whose original a request should target.
 */
fun AlbumDetailPhotoItem.originalRequestTargetUserId(): String {
    // A blank hiResUserId falls back to the contributor. For example, "  " with contributor "u1"
    // gives "u1". When both are blank the result is "", and canRequestOriginalForFingerprint
    // treats that as not requestable.
    return hiResUserId.trim().ifBlank { contributorId.trim() }
}

/**
 * Album detail: loads the album and its photos (server photos merged with this device's
 * membership rows), applies the sort, person / source / printable / new-photo filters, and runs
 * the selection actions and the menu's sheets. The album id comes from the navigation argument
 * `albumId`.
 */
@HiltViewModel
class AlbumDetailViewModel @Inject internal constructor(
    private val originalSaveConsentCoordinator: OriginalSaveConsentCoordinator,
    savedStateHandle: SavedStateHandle,
    internal val repository: SysaTraRepository,
    private val sharedAlbumRepository: SharedAlbumRepository,
    private val sharedUnseenStore: SharedAlbumUnseenStore,
    private val authTokenStore: AuthTokenStore,
    internal val database: SysaTraDatabase,
    private val lifecycleBatchStore: AlbumLifecycleBatchStore,
    private val albumDescriptionBatchStore: AlbumDescriptionBatchStore,
    private val lifecycleRecommendationService: AlbumLifecycleRecommendationService,
    private val contributionMessageSync: SharedContributionMessageSync,
    internal val detailSnapshotStore: AlbumDetailSnapshotStore,
    private val detailGridDiskCache: AlbumDetailGridDiskCache,
    private val pendingCreateStore: AlbumPendingCreateStore,
    private val contributeTargetStore: AlbumContributeTargetStore,
    private val contributorNoticeStore: ContributorPermissionNoticeStore,
    private val messageStore: InAppMessageStore,
    private val eventBus: AlbumLifecycleEventBus,
    internal val membershipStore: AlbumMembershipLocalStore,
    private val localWipe: SharedAlbumLocalWipe,
    internal val albumSyncService: AlbumSyncService,
    private val shareImageDrain: AlbumShareImageDrain,
    private val visibilityCoordinator: AlbumVisibilityCoordinator,
    private val networkMonitor: NetworkMonitor,
    internal val personFilterIndexStore: AlbumDetailPersonFilterIndexStore,
    private val familySharedPersonCatalog: FamilySharedPersonCatalog,
    internal val derivedSnapshotStore: AlbumsDerivedSnapshotStore,
    private val sortPreferences: AlbumDetailSortPreferences,
    internal val albumExportService: AlbumExportService,
    private val mediaStoreAlbumBrowser: MediaStoreAlbumBrowser,
    private val photoLibraryPermissionManager: PhotoLibraryPermissionManager,
    internal val localMetaStore: AlbumLocalMetaStore,
    private val firstAutoEnrollService: AlbumFirstAutoEnrollService,
    private val aiRecommendationRebuildScheduler: AIRecommendationRebuildScheduler,
    private val originalDownloadService: OriginalDownloadService,
    private val originalImageCache: OriginalImageCache,
    private val originalRequestStore: OriginalRequestStore,
    private val personTagOutbox: PersonTagOutbox,
    private val rollingAlbumIdStore: RollingAlbumIdStore,
    private val rollingAlbumEnsureService: RollingAlbumEnsureService,
    private val shareUploadInflightStore: ShareUploadInflightStore,
    private val shareUploadFailureLedger: ShareUploadFailureLedger,
    private val contributorPresentationSync: AlbumContributorPresentationSync,
    private val presentationGroupMembersCache: PresentationGroupMembersCache,
    private val entitlementCache: BillingEntitlementCache,
    private val sessionBundleStore: AlbumDetailSessionBundleStore,
    internal val albumInviteShareService: AlbumInviteShareService,
    private val recommendationStateStore: PhotoRecommendationStateStore,
    private val widgetHomePin: WidgetHomePin,
    private val eventAutoCollectSettingsStore: EventAlbumAutoCollectSettingsStore,
    private val eventAutoCollectMemberDefaults: EventAlbumAutoCollectMemberDefaults,
    internal val eventAlbumAutoCollectCoordinator: EventAlbumAutoCollectCoordinator,
    private val mePersonStore: MePersonStore,
    private val inboxPendingCountStore: InboxPendingCountStore,
    private val weChatMiniProgramShareGateway: WeChatMiniProgramShareGateway,
    private val activePersonaStore: ActivePersonaStore,
    private val mosaicPhotoLoader: MosaicPhotoLoader,
    private val shareVideoGateStore: ShareVideoGateStore,
) : ViewModel() {
    /** Missing navigation argument: a blank id, which loads nothing. */
    internal val albumId: String = savedStateHandle.get<String>("albumId").orEmpty()

    // Every change goes through update with copy, so concurrent coroutines each apply their change
    // to the latest state and none overwrites another.
    internal val _uiState = MutableStateFlow(AlbumDetailUiState())
    val uiState: StateFlow<AlbumDetailUiState> = _uiState.asStateFlow()

    /** Set while this screen changes the album itself, so its own PhotosChanged event is ignored. */
    internal var suppressPhotosChangedReload: Boolean = false

    /** Local ids added in this session that stay in the grid until the server lists them. */
    internal val sessionGridOverlayLocalIds: MutableSet<String> = linkedSetOf()

    /** Whether the album was last read through album access (a shared album of another family). */
    internal var cachedViaAlbumAccess: Boolean = false

    // Reassigned with whatever each controller call returns; the ui state only sees it through
    // selection.state().
    private var selection = AlbumDetailSelectionController()
    // The photos from the last successful server read. An offline load keeps the previous list,
    // and removePhotos trims it.
    private var serverPhotos: List<AlbumPhotoDto> = emptyList()
    // Stays null until refreshSideState builds it; until then, person chips match no photos.
    private var personIndex: AlbumDetailPersonFilterComputer.ClusterIndex? = null
    // The load that is running; a new load cancels it, so only the newest result is committed.
    private var loadJob: Job? = null

    init {
        // Both collectors run in viewModelScope, so they stop when the ViewModel is cleared.
        viewModelScope.launch { eventBus.events.collect(LifecycleEventCollector(this@AlbumDetailViewModel)) }
        viewModelScope.launch { derivedSnapshotStore.postprocessRefresh.collect(ShareProgressCollector(this@AlbumDetailViewModel)) }
        viewModelScope.launch {
            // Mirrors the connectivity flow into the state for the screen.
            networkMonitor.isOnline.collect { online -> _uiState.update { it.copy(isNetworkOnline = online) } }
        }
        // The first load starts as soon as the ViewModel is built; the album id comes from the
        // saved state.
        load()
    }

    /**
     * Reads the album: the saved snapshot paints first, then the server detail (when online) and
     * this device's membership rows are merged, sorted and filtered. [cacheMode] keeps the grid
     * on screen instead of showing the loading state.
     */
    fun load(cacheMode: Boolean = false) {
        // Without an id, the error is shown at once and no coroutine starts.
        if (albumId.isBlank()) {
            _uiState.update { it.copy(isLoading = false, error = AlbumsError.Res(R.string.albums_album_invalid)) }
            return
        }
        // Cancelling first means that a slow earlier read can never commit over a newer one.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // In cache mode the grid and any previous error stay as they are while the reload
            // runs.
            if (!cacheMode) _uiState.update { it.copy(isLoading = true, error = null) }
            val userId = authTokenStore.getUserId().orEmpty()
            // A failing preference read falls back to TakenAtNewest.
            val sortOrder = runCatching { sortPreferences.get() }.getOrDefault(AlbumSortOrder.TakenAtNewest)
            // The snapshot becomes a partial album: print counts are zero, printStatus is "none"
            // and the dates are empty, until the server detail replaces it.
            val snapshotAlbum = runCatching { detailSnapshotStore.load(albumId) }.getOrNull()?.let { snapshot ->
                AlbumDto(
                    id = snapshot.albumId,
                    title = snapshot.title,
                    type = snapshot.type,
                    visibility = snapshot.visibility,
                    printStatus = "none",
                    photoCount = snapshot.photoCount,
                    printedCount = 0,
                    unprintedCount = 0,
                    isOwnedByMe = snapshot.createdByCurrentUser,
                    canContribute = snapshot.canContribute,
                    myRole = snapshot.myRole,
                    ownerDisplayName = snapshot.ownerDisplayName,
                    audienceSummary = snapshot.audienceSummary,
                    createdAt = "",
                    updatedAt = "",
                )
            }
            // The snapshot only paints an empty screen, so a reload never replaces a fuller album
            // with the partial one.
            if (_uiState.value.album == null && snapshotAlbum != null) {
                _uiState.update { it.copy(album = snapshotAlbum) }
            }
            val currentFamilyId = authTokenStore.getFamily()?.id
            // The album already on screen takes precedence over the snapshot for the family and
            // access checks.
            val knownAlbum = _uiState.value.album ?: snapshotAlbum
            // With neither an album nor a snapshot, the family id is null, and the read goes
            // through the normal path.
            cachedViaAlbumAccess = AlbumDetailLoadPolicy.isForeignFamilyAlbum(knownAlbum?.familyId, currentFamilyId)
            var loadError: AlbumsError? = null
            // Offline, no server read is made and no error is recorded, so the fallbacks below
            // carry the screen.
            val detail = if (networkMonitor.currentIsOnline()) {
                try {
                    repository.getAlbumDetail(
                        albumId = albumId,
                        familyId = knownAlbum?.familyId,
                        viaAlbumAccess = cachedViaAlbumAccess,
                    )
                } catch (e: CancellationException) {
                    // Rethrown so that a newer load's cancellation is not shown as a load failure.
                    throw e
                } catch (e: Exception) {
                    loadError = AlbumsError.Res(R.string.albums_load_failed)
                    null
                }
            } else {
                null
            }
            // Fallback order: the server detail, then the album already known, then a
            // pending-create draft with this local id.
            val album = detail?.toAlbumDto() ?: knownAlbum ?: pendingCreateAlbum(userId)
            if (album == null) {
                // Nothing to show: the server's error is kept if there was one, otherwise a
                // generic load failure is shown.
                _uiState.update { it.copy(isLoading = false, error = loadError ?: AlbumsError.Res(R.string.albums_load_failed)) }
                return@launch
            }
            // serverPhotos and the saved snapshot change only on a successful server read.
            if (detail != null) {
                serverPhotos = detail.photos
                runCatching { detailSnapshotStore.save(album) }
            }
            val items = buildItems(serverPhotos, userId)
            commit(album, items, userId, sortOrder, serverReloaded = detail != null)
            // The server read failed but a fallback album is shown, so the grid stays up with the
            // error beside it.
            if (detail == null && loadError != null) _uiState.update { it.copy(error = loadError) }
            // Runs after commit, because the contribution banner reads the allPhotos list that
            // commit has just published.
            refreshSideState(album, userId)
        }
    }

    // Finds the draft of an album created on this device whose local id equals albumId.
    private suspend fun pendingCreateAlbum(userId: String): AlbumDto? {
        val familyId = authTokenStore.getFamily()?.id
        return pendingCreateStore.pendingCreatesForDisplay(familyId, userId)
            .firstOrNull { it.localAlbumId == albumId }
            ?.let { pendingCreateStore.asAlbumDto(it) }
    }

    /** Server photos first; membership rows of this device add the photos the server does not list yet. */
    private suspend fun buildItems(photos: List<AlbumPhotoDto>, userId: String): List<AlbumDetailPhotoItem> {
        // The rows this device sees as visible members of the album.
        val rows = membershipStore.visibleMembershipRows(albumId)
        // Local ids from both the rows and the server photos, without duplicates, so each
        // projection is read once.
        val localIds = (rows.map { it.localAssetId } + photos.mapNotNull { it.localAssetId }).distinct()
        // Projections are looked up by local id and by fingerprint, so a server photo can match a
        // device asset through either.
        val projections = database.localAssetDao().loadAlbumDetailProjections(localIds, photos.map { it.fingerprintId })
        val byFingerprint = photos.associateBy { it.fingerprintId }
        // Photos that are hidden in the grid by presentation grouping never become cells.
        val serverItems = photos
            .filterNot { it.isPresentationHiddenInGrid() }
            .map { dto -> dto.toDetailItem(projections.resolve(dto.localAssetId, dto.fingerprintId)) }
        val localItems = AlbumDetailLocalMembershipHydrator.buildPhotoItems(
            membershipRows = rows.filter { row -> row.fingerprintId.isBlank() || row.fingerprintId !in byFingerprint },
            projectionsByLocalId = projections.byMediaId,
            currentUserId = userId,
        )
        val serverLocalIds = serverItems.mapNotNull { it.localAssetId }.toSet()
        // A second dedup pass, by local id. For example, a row with local id "42" and a blank
        // fingerprint is dropped when a server photo already carries local id "42".
        return serverItems + localItems.filter { it.localAssetId == null || it.localAssetId !in serverLocalIds }
    }

    // Maps one server photo to a grid cell. Device data from the projection wins where it exists,
    // and the server's fields fill the rest.
    private fun AlbumPhotoDto.toDetailItem(projection: LocalAssetGridProjection?): AlbumDetailPhotoItem =
        AlbumDetailPhotoItem(
            mediaId = projection?.mediaId,
            localAssetId = localAssetId ?: projection?.mediaId?.toString(),
            uri = projection?.uri,
            remoteThumbUrl = thumbUrl ?: shareImageUrl,
            coverThumbUrl = coverThumbUrl,
            fingerprintId = fingerprintId,
            dateTakenMillis = projection?.dateTakenMillis ?: AlbumPhotoTakenAtParser.toEpochMillis(takenAt) ?: 0L,
            addedAtMillis = AlbumPhotoTakenAtParser.addedAtEpochMillis(addedAt),
            contributorId = uploadedBy.orEmpty(),
            hiResUserId = hiResUserId.orEmpty(),
            printedAtMillis = projection?.printedAtMillis,
            presentationGroupId = presentationGroupId,
            presentationMemberCount = presentationMemberCount,
            isPresentationRepresentative = isPresentationRepresentative || presentationGroupId == null,
            isVideo = isRemoteVideo() || AlbumLocalVideoPolicy.isVideoContentKind(projection?.contentKindRaw),
            durationMs = projection?.durationMs ?: (shareVideoDurationMs ?: 0L),
            isLivePhoto = projection?.isLivePhoto == true || showsLiveMotion(),
            shareVideoDownloadToken = shareVideoDownloadToken,
            shareVideoCrypto = shareVideoCrypto,
            liveMotionUrl = liveMotionUrl,
            liveMotionDownloadToken = liveMotionDownloadToken,
            liveMotionCrypto = liveMotionCrypto,
            latitude = projection?.latitude,
            longitude = projection?.longitude,
            shareCrypto = shareCrypto,
            personDisplayNames = remotePersonDisplayNames(),
            faceTagStatus = faceTagStatus,
            contributorDisplayName = uploadedByDisplayName,
            contentFingerprintId = contentFingerprintId,
            userHiddenAtMillis = projection?.userHiddenAtMillis,
            origin = origin,
            ownerBurstGroupKey = ownerBurstGroupKey,
            presentationSort = presentationSort,
        )

    /** Sorts [items], applies the filters and publishes the album and both photo lists. */
    private suspend fun commit(
        album: AlbumDto,
        items: List<AlbumDetailPhotoItem>,
        userId: String,
        sortOrder: AlbumSortOrder,
        serverReloaded: Boolean,
    ) {
        // The order in which this device added the photos, for the added-order sorts; the server
        // order below comes from sortOrder.
        val addedOrder = membershipStore.visibleLocalIdsInAddedSequence(albumId)
        val sorted = sortOrder.sorted(items, addedOrder, serverPhotos.sortedBy { it.sortOrder }.map { it.fingerprintId })
        // Contributing is allowed by role or ownership, or by the album's own effective flag.
        val canContribute = AlbumRoleResolver.resolveCanContribute(album.myRole, album.createdBy == userId || album.isOwnedByMe == true) ||
            album.effectiveCanContribute()
        val rolling = RollingAlbum.isRollingAlbum(album.id, rollingAlbumIdStore.cachedRollingAlbumId(), album.type)
        val needsSync = AlbumDetailLoadPolicy.needsServerSync(album.visibility, cachedViaAlbumAccess)
        // A single update, so the album, both lists and the selection never reach the screen out
        // of step.
        _uiState.update { state ->
            state.copy(
                album = album,
                currentUserId = userId,
                canContribute = canContribute,
                showsAddPhotosEntry = canContribute,
                allPhotos = sorted,
                photos = displayed(sorted, state),
                sortOrder = sortOrder,
                isLoading = false,
                isPullRefreshing = false,
                needsServerSync = needsSync,
                serverReloadCompleted = state.serverReloadCompleted || serverReloaded,
                isGridFullyHydrated = true,
                isRollingAlbum = rolling,
                printCounts = derivedSnapshotStore.printCounts(album),
                albumDescriptionText = album.descriptionText.orEmpty(),
                albumDescriptionMeta = album.descriptionMeta,
                albumDescriptionUpdatedAt = album.descriptionUpdatedAt,
                hasAlbumDescription = !album.descriptionText.isNullOrBlank(),
                contributorDisplayNamesByUserId = sorted
                    .filter { it.contributorId.isNotBlank() && !it.contributorDisplayName.isNullOrBlank() }
                    .associate { it.contributorId to it.contributorDisplayName.orEmpty() },
                hasServerEntity = !pendingCreateStore.isPendingCreate(album.id, album.familyId.orEmpty()),
                isLocalOnlyPendingShell = pendingCreateStore.isLocalOnly(album.id, album.familyId.orEmpty()),
                selectionState = selection.state(),
            )
        }
    }

    /** Person, source, printable and new-photo filters over the sorted photos, in that order. */
    private fun displayed(sorted: List<AlbumDetailPhotoItem>, state: AlbumDetailUiState): List<AlbumDetailPhotoItem> {
        var result = sorted
        // With no chip selected, the person filter is skipped, so an empty hit set does not hide
        // everything.
        if (state.selectedPersonIds.isNotEmpty()) {
            result = result.filter { it.fingerprintId in state.personFilterHits }
        }
        result = AlbumPhotoSourceFilterLogic.applyClientFilters(
            photos = result,
            sourceFilter = state.sourceFilter,
            onlyPrintable = state.onlyPrintable,
            currentUserId = state.currentUserId,
            applySourceFilter = state.showsSourceFilterChips,
            isAlbumOwnerOrContributor = state.canContribute,
        )
        // The new-photos filter runs last, on what the other filters left.
        return AlbumNewPhotosFilterLogic.apply(result, state.showNewPhotosOnly, state.newPhotosOnlyFingerprintIds)
    }

    // Re-filters allPhotos without sorting again; it is called after any filter or sort change has
    // already been written to the state.
    private fun refilter() {
        _uiState.update { it.copy(photos = displayed(it.allPhotos, it), selectionState = selection.state()) }
    }

    /**
     * Person filter chips, smart rule, unseen shared photos, the AI suggestion and shared
     * contribution banners, pending original requests and upload progress.
     */
    private suspend fun refreshSideState(album: AlbumDto, userId: String) {
        // If the projections cannot be read, empty maps let the other parts of the side state
        // still load.
        val projections = runCatching {
            database.localAssetDao().loadAlbumDetailProjections(
                serverPhotos.mapNotNull { it.localAssetId },
                serverPhotos.map { it.fingerprintId },
            )
        }.getOrElse { AlbumDetailProjectionMaps(byMediaId = emptyMap(), byFingerprint = emptyMap()) }
        // If the person index fails, the previous chips and personIndex stay in place.
        runCatching {
            val index = AlbumDetailPersonFilterComputer.buildClusterIndex(database, serverPhotos, projections, album.familyId)
            personIndex = index
            val options = AlbumDetailPersonFilterComputer.chipOptionsFromIndex(index, photos = serverPhotos)
            _uiState.update { it.copy(personFilterOptions = options) }
        }
        // There is no rule without a user id, because rules are stored per user.
        val rule = if (userId.isNotBlank()) runCatching { localMetaStore.ruleFor(userId, album.id) }.getOrNull() else null
        // Only albums that track unseen shared photos count them; a failure counts as 0.
        val unseen = if (album.tracksSharedUnseen()) {
            runCatching { sharedUnseenStore.computeCountsForAlbums(listOf(album.id), userId)[album.id] ?: 0 }.getOrDefault(0)
        } else {
            0
        }
        // Besides returning the banner, this call also writes the review records and the pending
        // count; a failure leaves the banner null.
        val aiBatch = runCatching { loadAiBatchPresentation(album, projections.assetsByLocalIdForAiBatch()) }.getOrNull()
        _uiState.update {
            it.copy(
                aiBatch = aiBatch,
                smartImportRule = rule,
                showsSmartImportEntry = rule != null && it.canContribute,
                isSmartRuleEnabled = rule != null,
                smartRuleSummaryLines = rule?.summaryLineSpecs().orEmpty(),
                smartRuleDescription = runCatching { localMetaStore.descriptionFor(userId, album.id) }.getOrNull().orEmpty(),
                sharedUnseenCount = unseen,
                hasPersonShareRule = rule?.isPersonShareRule == true,
                hasLocalAutoCollectSettings = eventAutoCollectSettingsStore.load(album.id) != null,
                eventAutoCollectEnabled = eventAutoCollectSettingsStore.load(album.id)?.isEnabled == true,
            )
        }
        runCatching { refreshSharedContributionPresentation(album, _uiState.value.allPhotos) }
        refreshAlbumPendingOriginalRequestCount()
        // The page counts its own album's share uploads: the Albums list may not yet have counted
        // a photo just added, and tells no open page when it does.
        derivedSnapshotStore.refreshShareUploadProgress(albumId)
        refreshUploadBannerState()
    }

    // Sets the pull indicator, which commit clears when the reload is published.
    fun pullToRefresh() {
        _uiState.update { it.copy(isPullRefreshing = true) }
        load(cacheMode = true)
    }

    /** The contributor right was revoked: the album becomes read-only and says why. */
    internal fun clearContributorState() {
        _uiState.update { it.copy(canContribute = false, showsAddPhotosEntry = false, showContributorNotice = true) }
    }

    /** Rebuilds the grid from the membership rows without a network read. */
    internal suspend fun applyOptimisticMembershipGrid() {
        // Does nothing until an album is shown.
        val album = _uiState.value.album ?: return
        val userId = authTokenStore.getUserId().orEmpty()
        // Uses the cached serverPhotos and today's membership rows, and keeps the chosen sort.
        commit(album, buildItems(serverPhotos, userId), userId, _uiState.value.sortOrder, serverReloaded = false)
    }

    // Reads the store's progress for this album; the two methods below are the same call under
    // other names.
    internal fun refreshUploadBannerState() {
        _uiState.update { it.copy(shareUploadProgress = derivedSnapshotStore.shareUploadProgress(albumId)) }
    }

    internal fun applyShareUploadProgressFromStore() = refreshUploadBannerState()

    internal fun republishGridSyncBadges() = refreshUploadBannerState()

    // Counts the pending original requests aimed at this user as photographer in this album.
    internal suspend fun refreshAlbumPendingOriginalRequestCount() {
        val count = runCatching {
            originalRequestStore.pendingForPhotographer(albumId, authTokenStore.getUserId()).size
        }.getOrDefault(0)
        _uiState.update { it.copy(pendingOriginalRequestCount = count) }
    }

    // ── Filters and sort ──────────────────────────────────────────────────────

    /** Toggles one person chip; null (the "all" chip) clears the person filter. */
    fun togglePersonFilter(personId: String?) {
        val current = _uiState.value.selectedPersonIds
        // Examples: with current {a}, toggling a gives {} and toggling b gives {a,b}; null always
        // gives {}.
        val next = when {
            personId == null -> emptySet()
            personId in current -> current - personId
            else -> current + personId
        }
        val index = personIndex
        // With no index, or no chip selected, there are no hits, and displayed then skips the
        // person filter.
        val hits = if (index == null || next.isEmpty()) {
            emptySet()
        } else {
            // The selected chips are expanded through the current chip options before matching
            // against the index.
            AlbumDetailPersonFilterComputer.filterHits(
                index,
                AlbumDetailPersonFilterComputer.expandChipSelection(next, _uiState.value.personFilterOptions),
            )
        }
        _uiState.update { it.copy(selectedPersonIds = next, personFilterHits = hits) }
        // Runs after the state holds the new hits, because displayed reads them from the state.
        refilter()
    }

    // Changes the source filter and refreshes the shown list.
    fun setSourceFilter(filter: AlbumPhotoSourceFilter) {
        _uiState.update { it.copy(sourceFilter = filter) }
        refilter()
    }

    // Flips the printable-only filter and refreshes the shown list.
    fun toggleOnlyPrintable() {
        _uiState.update { it.copy(onlyPrintable = !it.onlyPrintable) }
        refilter()
    }

    // Turns off the new-photos filter and forgets its fingerprint list.
    fun clearNewPhotosFilter() {
        _uiState.update { it.copy(showNewPhotosOnly = false, newPhotosOnlyFingerprintIds = emptySet()) }
        refilter()
    }

    fun setSortOrder(sortOrder: AlbumSortOrder) {
        viewModelScope.launch {
            // A failed save of the preference is ignored; the new sort still applies for this
            // session.
            runCatching { sortPreferences.set(sortOrder) }
            val state = _uiState.value
            // Sorted with the same inputs that commit uses, so a later reload keeps the same
            // order.
            val sorted = sortOrder.sorted(
                state.allPhotos,
                membershipStore.visibleLocalIdsInAddedSequence(albumId),
                serverPhotos.sortedBy { it.sortOrder }.map { it.fingerprintId },
            )
            _uiState.update { it.copy(sortOrder = sortOrder, allPhotos = sorted) }
            refilter()
        }
    }

    // ── Selection ─────────────────────────────────────────────────────────────

    fun enterSelectionMode() {
        // Each selection call returns a new controller, which is stored before it is published.
        selection = selection.enter()
        _uiState.update { it.copy(selectionState = selection.state()) }
    }

    fun exitSelectionMode() {
        selection = selection.exit()
        _uiState.update { it.copy(selectionState = selection.state()) }
    }

    fun toggleSelection(fingerprintId: String) {
        selection = selection.toggle(fingerprintId)
        _uiState.update { it.copy(selectionState = selection.state()) }
    }

    /** Selects every shown photo, or clears the selection when all are already selected. */
    fun toggleSelectAll() {
        val shown = _uiState.value.photos.map { it.fingerprintId }
        // All selected means that the selected count equals the shown count. For example, with 3
        // shown and 3 selected the selection clears, and otherwise every shown photo is selected.
        selection = if (selection.selectedCount() == shown.size && shown.isNotEmpty()) {
            selection.clearSelection()
        } else {
            selection.selectAll(shown)
        }
        _uiState.update { it.copy(selectionState = selection.state()) }
    }

    // Resolves the selection against allPhotos, so selected photos that are now hidden by a filter
    // are still included.
    private fun selectedPhotos(): List<AlbumDetailPhotoItem> {
        val ids = selection.state().selectedFingerprintIds
        return _uiState.value.allPhotos.filter { it.fingerprintId in ids }
    }

    /** Removes the selected photos from the album, then leaves selection. */
    fun removeSelected() {
        val photos = selectedPhotos()
        // An empty selection does nothing and stays in selection mode.
        if (photos.isEmpty()) return
        viewModelScope.launch {
            val ok = removePhotos(photos)
            // Selection ends whether or not the removal worked; only a success reloads.
            exitSelectionMode()
            if (ok) load(cacheMode = true)
        }
    }

    fun addSelectedToPrintQueue() {
        // Only photos this device has (those with a mediaId) can be printed; an empty list shows
        // no toast.
        val mediaIds = selectedPhotos().mapNotNull { it.mediaId }
        viewModelScope.launch {
            addMediaToPrintQueue(mediaIds)
            exitSelectionMode()
        }
    }

    fun setAlbumCoverFromSelection() {
        // Takes the first id of the selected set; without a selection nothing happens.
        val fingerprintId = selection.state().selectedFingerprintIds.firstOrNull() ?: return
        // setAlbumCover runs in its own coroutine, so selection ends before the cover result
        // arrives.
        setAlbumCover(fingerprintId)
        exitSelectionMode()
    }

    // Opens the request sheet for the selected photos with the scope "batch".
    fun requestOriginalForSelection() {
        openRequestOriginalSheet(selectedPhotos(), scope = "batch")
        exitSelectionMode()
    }

    // Opens the request sheet for every loaded photo with the scope "album".
    fun requestOriginalForAlbum() {
        openRequestOriginalSheet(_uiState.value.allPhotos, scope = "album")
    }

    fun showMosaicFromSelection() {
        // The selection is passed as mediaId strings; photos that are not on the device drop out.
        presentMosaic(selectedPhotos().mapNotNull { it.mediaId?.toString() })
        exitSelectionMode()
    }

    /**
     * Plans the mosaic pool from the album's local photos, or from the selection among them: a
     * pool below the minimum asks first ([AlbumDetailUiState.mosaicExpandPrompt]); without a plan
     * the sheet only says why.
     */
    private fun presentMosaic(selectedLocalIds: List<String>) {
        // The album's device ids, filtered for plausibility, go into an ordered set that keeps the
        // grid order.
        val albumLocalIds = _uiState.value.allPhotos.mapNotNull { it.mediaId?.toString() }
            .filterTo(linkedSetOf(), AlbumMosaicPoolScope::isPlausibleLocalAssetId)
        // A null payload means no pool could be planned.
        val payload = MosaicAlbumComposePolicy.make(albumLocalIds, selectedLocalIds)
        val expandKind = payload?.pendingExpandConfirm
        _uiState.update {
            when {
                // The sheet opens without a presentation, so it can only explain why.
                payload == null -> it.copy(showMosaicSheet = true, mosaicPresentation = null)
                // A small pool asks first and does not open the sheet; the prompt remembers
                // whether the request came from the album menu (no selection).
                expandKind != null -> it.copy(
                    mosaicExpandPrompt = MosaicExpandPrompt(
                        kind = expandKind,
                        seedRepresentativeIds = payload.representativeAssetIds,
                        albumLocalIds = albumLocalIds,
                        isAlbumMenu = selectedLocalIds.isEmpty(),
                    ),
                )
                else -> it.copy(
                    showMosaicSheet = true,
                    mosaicPresentation = MosaicComposePresentation(
                        payload.representativeAssetIds,
                        payload.libraryScopeAssetIds,
                        payload.allowsElevatedReuse,
                    ),
                )
            }
        }
    }

    // ── Photo viewer ──────────────────────────────────────────────────────────

    fun openViewer(photo: AlbumDetailPhotoItem) {
        // The viewer gets the currently shown list, so filters decide which photos can be swiped.
        _uiState.update {
            it.copy(
                showPhotoViewer = true,
                viewerInitialPhotoId = AlbumDetailGridCellMapper.cellId(photo),
                viewerPhotos = it.photos,
            )
        }
    }

    fun dismissViewer() {
        _uiState.update { it.copy(showPhotoViewer = false, viewerPhotos = null) }
    }

    // Decides whether the viewer may offer removal for one photo.
    fun canRemovePhotoFromAlbum(fingerprintId: String): Boolean {
        val state = _uiState.value
        // An unknown fingerprint cannot be removed.
        val photo = state.allPhotos.firstOrNull { it.fingerprintId == fingerprintId } ?: return false
        return AlbumDetailSelectionActionLogic.canRemovePhoto(state.album, state.canContribute, photo, state.currentUserId)
    }

    /** A photo can go to another album once this device has it. */
    fun canAddPhotoToOtherAlbum(fingerprintId: String): Boolean =
        _uiState.value.allPhotos.any { it.fingerprintId == fingerprintId && it.mediaId != null }

    fun removePhotoByFingerprint(fingerprintId: String, onDone: () -> Unit = {}) {
        // An unknown fingerprint does nothing, and onDone never runs.
        val photo = _uiState.value.allPhotos.firstOrNull { it.fingerprintId == fingerprintId } ?: return
        viewModelScope.launch {
            if (removePhotos(listOf(photo))) {
                // onDone runs only after a successful removal, and before the reload starts.
                onDone()
                load(cacheMode = true)
            }
        }
    }

    /** Local rows go through the sync queue; photos with a server copy are removed on the server too. */
    private suspend fun removePhotos(photos: List<AlbumDetailPhotoItem>): Boolean {
        // Without an album shown, nothing is removed and the result is false.
        val album = _uiState.value.album ?: return false
        // Set before any change, so this screen's own PhotosChanged event does not reload it;
        // finally clears it on every path.
        suppressPhotosChangedReload = true
        return try {
            val localIds = photos.mapNotNull { it.localAssetId }
            // The local removal is queued first; a later server failure does not take it back.
            if (localIds.isNotEmpty()) albumSyncService.enqueueLocalRemove(albumId, localIds)
            // Only photos that the last server read listed are removed on the server.
            val serverIds = photos.map { it.fingerprintId }.filter { fp -> serverPhotos.any { it.fingerprintId == fp } }
            if (serverIds.isNotEmpty()) {
                // Contributors use the contribute route, and the policy decides which route
                // applies.
                if (AlbumDetailSelectionActionLogic.usesContributeRemoveRoute(album, _uiState.value.canContribute)) {
                    repository.contributeRemovePhotosFromAlbum(albumId, serverIds)
                } else {
                    repository.removePhotosFromAlbum(albumId, serverIds)
                }
                // Trimmed here, so an optimistic rebuild before the next server read no longer
                // shows them.
                serverPhotos = serverPhotos.filterNot { it.fingerprintId in serverIds }
            }
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            _uiState.update { it.copy(toast = AlbumsToast.Res(R.string.albums_remove_failed)) }
            false
        } finally {
            suppressPhotosChangedReload = false
        }
    }

    fun setAlbumCover(fingerprintId: String) {
        viewModelScope.launch {
            try {
                // The server returns the updated album, which replaces the shown one and patches
                // the shared snapshot; no reload follows.
                val updated = repository.setAlbumCover(albumId, fingerprintId)
                _uiState.update { it.copy(album = updated) }
                derivedSnapshotStore.patchCoverFromDetail(updated)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failure leaves the current cover and shows a toast.
                _uiState.update { it.copy(toast = AlbumsToast.Res(AlbumDetailSelectionCopy.coverSetFailedRes())) }
            }
        }
    }

    /** Back to the automatic cover: the local manual cover is dropped and the album reloads. */
    fun restoreAutomaticAlbumCover() {
        viewModelScope.launch {
            val userId = authTokenStore.getUserId().orEmpty()
            // A failed clear is ignored, and the album reloads either way.
            runCatching { localMetaStore.setCoverLocalAssetId(userId, albumId, null) }
            load(cacheMode = true)
        }
    }

    fun addToPrintQueueByFingerprint(fingerprintId: String) {
        // Only photos on this device can be queued; any other fingerprint does nothing.
        val mediaId = _uiState.value.allPhotos.firstOrNull { it.fingerprintId == fingerprintId }?.mediaId ?: return
        viewModelScope.launch { addMediaToPrintQueue(listOf(mediaId)) }
    }

    private suspend fun addMediaToPrintQueue(mediaIds: List<Long>) {
        // An empty list shows no toast at all.
        if (mediaIds.isEmpty()) return
        // Any exception becomes null, which shows the generic failure toast.
        val outcome = runCatching { PrintQueueAdd.addMediaIds(database.printQueueDao(), mediaIds) }.getOrNull()
        // All duplicates shows the already-queued toast, and any other outcome shows the added
        // toast.
        val toast = when (outcome) {
            null -> AlbumsToast.Res(R.string.albums_operation_failed)
            is PrintQueueAddOutcome.AllDuplicates -> AlbumsToast.Res(AlbumDetailSelectionCopy.printAlreadyInQueueRes())
            else -> AlbumsToast.Res(AlbumDetailSelectionCopy.printAddedRes())
        }
        _uiState.update { it.copy(toast = toast) }
    }

    fun clearToast() {
        _uiState.update { it.copy(toast = null) }
    }

    /** Leaves a shared album; offline it only shows a toast. onLeft runs after the local wipe. */
    fun leaveSharedAlbum(onLeft: () -> Unit) {
        val album = _uiState.value.album ?: return
        viewModelScope.launch {
            // Checked first, so an offline tap never reaches the server.
            if (!networkMonitor.currentIsOnline()) {
                _uiState.update { it.copy(toast = AlbumsToast.Res(AlbumLeaveSharedCopy.offlineErrorRes())) }
                return@launch
            }
            try {
                // The local wipe runs only after the server accepted the leave, and onLeft only
                // after both.
                repository.leaveSharedAlbum(album.id)
                localWipe.purgeParticipantRemoved(album.id, album.title)
                onLeft()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _uiState.update { it.copy(toast = AlbumsToast.Res(AlbumLeaveSharedCopy.failedRes())) }
            }
        }
    }

    // ── Originals ─────────────────────────────────────────────────────────────

    fun canRequestOriginalForFingerprint(fingerprintId: String): Boolean {
        val state = _uiState.value
        // No request entry on screen means no request from the viewer either.
        if (!state.showsRequestOriginalEntry) return false
        val photo = state.allPhotos.firstOrNull { it.fingerprintId == fingerprintId } ?: return false
        val target = photo.originalRequestTargetUserId()
        // For example, a target of "u2" for user "u1" is requestable; a blank target or the user's
        // own id is not.
        return target.isNotBlank() && target != state.currentUserId
    }

    // Maps the request check to the viewer's access kind.
    fun originalAccessForFingerprint(fingerprintId: String): PhotoViewerOriginalAccess =
        if (canRequestOriginalForFingerprint(fingerprintId)) {
            PhotoViewerOriginalAccess.Requestable
        } else {
            PhotoViewerOriginalAccess.NotApplicable
        }

    // Opens the request sheet for one photo with the scope "single".
    fun requestOriginalForFingerprint(fingerprintId: String) {
        openRequestOriginalSheet(_uiState.value.allPhotos.filter { it.fingerprintId == fingerprintId }, scope = "single")
    }

    /** The original of one photo is saved once the photographer provided it. */
    fun saveOriginalForFingerprint(fingerprintId: String) {
        // Only shows the downloading toast and bumps the epoch counter, which changes on every
        // call.
        _uiState.update { it.copy(toast = AlbumsToast.OriginalDownloading, originalAccessEpoch = it.originalAccessEpoch + 1) }
    }

    private fun openRequestOriginalSheet(photos: List<AlbumDetailPhotoItem>, scope: String) {
        val state = _uiState.value
        // Every photo is treated as requestable here; the planner groups the photos into targets
        // and can report why it skipped them.
        val plan = AlbumOriginalRequestPlanner.plan(
            photos = photos.map {
                AlbumOriginalRequestPlanner.PhotoEntry(it.fingerprintId, it.contributorId, it.hiResUserId)
            },
            currentUserId = state.currentUserId.orEmpty(),
            displayNameForUserId = { uid -> state.contributorDisplayNamesByUserId[uid].orEmpty() },
            needForPhoto = { AlbumOriginalRequestPlanner.PhotoNeed.Requestable },
        )
        // Without targets, the planner's skip reason becomes the toast, or the generic failure
        // when it gives no reason.
        if (plan.targets.isEmpty()) {
            val message = plan.skipReason?.let { AlbumOriginalRequestPlanner.skipToast(it) }
            _uiState.update { it.copy(toast = message?.let { m -> AlbumsToast.External(m) } ?: AlbumsToast.Res(R.string.albums_operation_failed)) }
            return
        }
        _uiState.update {
            it.copy(
                showRequestOriginalSheet = true,
                requestOriginalPhotoIds = photos.map { p -> p.fingerprintId },
                requestOriginalScope = scope,
                requestOriginalTargets = plan.targets,
            )
        }
    }

    fun dismissRequestOriginalSheet() {
        _uiState.update { it.copy(showRequestOriginalSheet = false, requestOriginalTargets = emptyList()) }
    }

    /** Sends one request per photographer of the planned targets. */
    fun submitOriginalRequest() {
        val state = _uiState.value
        // Ignores taps while a submit is already flagged.
        if (state.isSubmittingOriginalRequest) return
        viewModelScope.launch {
            _uiState.update { it.copy(isSubmittingOriginalRequest = true) }
            try {
                // Requests go out one after another. If one fails, the earlier ones stay sent and
                // stored, and the sheet stays open with an error toast.
                state.requestOriginalTargets.forEach { target ->
                    val request = repository.createOriginalRequest(
                        CreateOriginalRequestBody(
                            albumId = albumId,
                            scope = target.scope,
                            photoIds = target.photoFingerprintIds,
                            photographerId = target.photographerId,
                        ),
                    )
                    // Each created request is stored locally as soon as the server returns it.
                    originalRequestStore.upsert(request)
                }
                _uiState.update {
                    it.copy(
                        showRequestOriginalSheet = false,
                        requestOriginalTargets = emptyList(),
                        originalAccessEpoch = it.originalAccessEpoch + 1,
                        toast = AlbumsToast.Res(AlbumDetailSelectionCopy.originalRequestSentToastRes()),
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _uiState.update { it.copy(toast = AlbumsToast.Res(AlbumDetailSelectionCopy.originalRequestFailedRes())) }
            } finally {
                // The flag clears on success, on failure and on cancellation.
                _uiState.update { it.copy(isSubmittingOriginalRequest = false) }
            }
        }
    }

    // ── Sheets ────────────────────────────────────────────────────────────────

    fun showAddPhotosSheet() = _uiState.update { it.copy(showAddPhotosSheet = true) }

    fun dismissAddPhotosSheet() {
        _uiState.update { it.copy(showAddPhotosSheet = false) }
        // Closing the sheet reloads, so photos added in it come in from the server.
        load(cacheMode = true)
    }

    /**
     * Adds photos picked in the add-photos sheet: this device's membership takes them at once
     * (and syncs them where the album needs it); photos already in the album are skipped.
     */
    fun addPhotosFromSheet(localIds: List<String>) {
        // An empty pick, or a pick while another add is running, does nothing.
        if (localIds.isEmpty() || _uiState.value.isAddingPhotos) return
        viewModelScope.launch {
            _uiState.update { it.copy(isAddingPhotos = true) }
            suppressPhotosChangedReload = true
            try {
                // Fingerprints the server already lists are passed, so those photos are skipped as
                // already in the album.
                val result = albumSyncService.enqueueLocalAddWithResult(
                    albumId,
                    localIds,
                    existingFingerprintIds = serverPhotos.map { it.fingerprintId }.toSet(),
                    rememberUnindexedForContinuation = true,
                )
                // Picked ids are kept in the session overlay for the rest of this screen.
                sessionGridOverlayLocalIds.addAll(localIds)
                _uiState.update {
                    it.copy(
                        addPhotosSavedTick = AlbumAddPhotosSavedTick((it.addPhotosSavedTick?.generation ?: 0L) + 1, localIds.toSet()),
                        toast = if (result.added == 0 && result.unconfirmed > 0) AlbumsToast.Res(AlbumAddPhotosCopy.unconfirmedRes()) else it.toast,
                    )
                }
                // The grid is rebuilt from the membership rows at once, without waiting for the
                // server.
                applyOptimisticMembershipGrid()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _uiState.update { it.copy(toast = AlbumsToast.Res(SinglePhotoAddToAlbumCopy.addFailedRes())) }
            } finally {
                suppressPhotosChangedReload = false
                // The add flag clears on every path, so the sheet can add again.
                _uiState.update { it.copy(isAddingPhotos = false) }
            }
        }
    }

    // Opening the sheet clears the count from the previous import.
    fun showImportSheet() = _uiState.update { it.copy(showImportSheet = true, lastImportCount = null) }

    fun dismissImportSheet() = _uiState.update { it.copy(showImportSheet = false) }

    /** Adds the photos picked from the smart rule's matches, then reloads. */
    fun importFingerprints(fingerprintIds: List<String>) {
        // Nothing is imported for an empty list.
        if (fingerprintIds.isEmpty()) return
        viewModelScope.launch {
            _uiState.update { it.copy(isAddingPhotos = true) }
            try {
                // The returned count is kept so the sheet can report how many photos were added.
                val added = joinAllAiSuggestionsInto(_uiState.value.album, fingerprintIds)
                _uiState.update { it.copy(lastImportCount = added) }
                load(cacheMode = true)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _uiState.update { it.copy(toast = AlbumsToast.Res(R.string.albums_operation_failed)) }
            } finally {
                _uiState.update { it.copy(isAddingPhotos = false) }
            }
        }
    }

    /** Opens the smart picks: the rule's "find more" when there is a rule, else the rule editor. */
    fun openSmartPicksEntry() {
        // With a rule, "find more" opens; without one, the rule editor opens.
        _uiState.update {
            if (it.smartImportRule != null) it.copy(showFindMoreSheet = true) else it.copy(showAiRuleEditSheet = true)
        }
    }

    fun dismissFindMoreSheet() = _uiState.update { it.copy(showFindMoreSheet = false, findMoreSubmitError = null) }

    /** Joins the photos picked in "find more": synced ones by fingerprint, the rest by local id. */
    fun joinFindMoreSelection(fingerprintIds: List<String>, localIds: List<String>) {
        viewModelScope.launch {
            _uiState.update { it.copy(isAddingPhotos = true, findMoreSubmitError = null) }
            try {
                // Synced photos join by fingerprint first, then device-only photos are queued by
                // local id; either list may be empty.
                if (fingerprintIds.isNotEmpty()) joinAllAiSuggestionsInto(_uiState.value.album, fingerprintIds)
                if (localIds.isNotEmpty()) {
                    // Unlike the add sheet, no existing fingerprints are passed here.
                    albumSyncService.enqueueLocalAddWithResult(albumId, localIds, existingFingerprintIds = emptySet(), rememberUnindexedForContinuation = true)
                }
                // The sheet closes only on success; on failure it stays open with the join error.
                _uiState.update { it.copy(showFindMoreSheet = false) }
                load(cacheMode = true)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _uiState.update { it.copy(findMoreSubmitError = AlbumsError.Res(AlbumFindMoreCopy.joinFailedRes())) }
            } finally {
                _uiState.update { it.copy(isAddingPhotos = false) }
            }
        }
    }

    fun showAiRuleSheet() = _uiState.update { it.copy(showAiRuleSheet = true) }

    fun dismissAiRuleSheet() = _uiState.update { it.copy(showAiRuleSheet = false) }

    fun showAiRuleEditSheet() = _uiState.update { it.copy(showAiRuleSheet = false, showAiRuleEditSheet = true) }

    fun dismissAiRuleEditSheet() = _uiState.update { it.copy(showAiRuleEditSheet = false) }

    fun parseSmartRule(description: String, onResult: (SmartAlbumParseResult) -> Unit) {
        viewModelScope.launch {
            // The display names of visible person clusters help the parser; clusters without an
            // effective name are left out.
            val labels = database.personClusterDao().getVisible().mapNotNull { PersonDisplayName.effective(it.displayName) }
            // onResult is called from the viewModelScope coroutine once parsing is done.
            onResult(SmartAlbumRuleParseCoordinator.parse(description, labels, database))
        }
    }

    fun estimateRuleMatches(rule: SmartAlbumRule, onResult: (SmartAlbumRuleMatchEstimate) -> Unit) {
        // The estimate is worked out in viewModelScope and handed to onResult.
        viewModelScope.launch { estimateSmartAlbumRuleMatches(rule, onResult) }
    }

    /** Stores the album's smart rule and its wording, then refreshes the rule entries. */
    fun saveSmartRule(description: String, rule: SmartAlbumRule) {
        viewModelScope.launch {
            _uiState.update { it.copy(isSavingSmartRule = true) }
            val userId = authTokenStore.getUserId().orEmpty()
            // A failed save is ignored; the editor closes and the entries refresh anyway.
            runCatching { localMetaStore.save(userId = userId, albumId = albumId, descriptionRaw = description, rule = rule) }
            _uiState.update { it.copy(isSavingSmartRule = false, showAiRuleEditSheet = false) }
            // The side state is refreshed so the rule's summary and entries show the saved rule.
            _uiState.value.album?.let { refreshSideState(it, userId) }
        }
    }

    fun turnOffSmartRule() {
        viewModelScope.launch {
            val userId = authTokenStore.getUserId().orEmpty()
            // A failed clear is ignored; the side state is refreshed either way.
            runCatching { localMetaStore.clearRule(userId, albumId) }
            _uiState.update { it.copy(showAiRuleSheet = false) }
            _uiState.value.album?.let { refreshSideState(it, userId) }
        }
    }

    // ── AI suggestions and shared contributions ───────────────────────────────

    /**
     * This user's active AI batch for [album]: its photos become the review records (uri and
     * fingerprint from [assetsByLocalId], else from the local library) and the pending count. Null
     * when there is no batch with photos.
     */
    internal suspend fun loadAiBatchPresentation(
        album: AlbumDto,
        assetsByLocalId: Map<String, LocalAssetGridProjection>,
    ): AlbumDetailAiBatchPresentation? {
        // The active batch is looked up per album and per user.
        val batch = lifecycleBatchStore.getActiveAiBatch(album.id, authTokenStore.getUserId().orEmpty())
        val localIds = batch?.let { lifecycleBatchStore.decodeLocalIds(it) }.orEmpty()
        // Only the batch ids missing from the given projections are read again, by local id.
        val missing = localIds.filterNot { it in assetsByLocalId }
        val assets = if (missing.isEmpty()) {
            assetsByLocalId
        } else {
            assetsByLocalId + database.localAssetDao().loadAlbumDetailProjections(missing, emptyList()).byMediaId
        }
        // Records keep the batch order; the fingerprint and uri are null for assets this device
        // cannot find.
        val records = localIds.map { localId ->
            AlbumAiReviewRecord(localId = localId, fingerprintId = assets[localId]?.serverFingerprintId, uri = assets[localId]?.uri)
        }
        // Written even when there is no batch (then with no records and a count of 0), so stale
        // suggestions are cleared.
        _uiState.update { it.copy(aiReviewRecords = records, pendingSuggestionCount = records.size) }
        if (batch == null || records.isEmpty()) return null
        // An unknown or missing profile is shown as SameEvent.
        val profile = AlbumInferenceProfile.fromRaw(batch.inferenceProfileRaw) ?: AlbumInferenceProfile.SameEvent
        return AlbumDetailAiBatchPresentation(
            batchId = batch.batchId,
            photoCount = records.size,
            previewUris = records.mapNotNull { it.uri },
            titleRes = aiSuggestionBannerTitleRes(localIds.mapNotNull { assets[it]?.dateTakenMillis }.maxOrNull()),
            subtitleRes = aiSuggestionSubtitleRes(profile),
        )
    }

    /** From the banner or the rule sheet: the review opens with every suggestion picked, once records are ready. */
    fun openAiReview() {
        _uiState.update {
            // The handoff decides which sheet shows; either way every record starts selected and
            // the old error is cleared.
            val result = AlbumAiReviewHandoff.openReview(it.showAiRuleSheet, it.aiReviewRecords.isNotEmpty())
            it.copy(
                showAiRuleSheet = result.showAiRuleSheet,
                showAiReviewSheet = result.showAiReviewSheet,
                aiReviewSelectedIds = it.aiReviewRecords.map { record -> record.localId }.toSet(),
                aiReviewError = null,
            )
        }
    }

    fun dismissAiReview() = _uiState.update { it.copy(showAiReviewSheet = false) }

    // Adds the id when absent and removes it when present.
    fun toggleAiReviewSelection(localId: String) {
        _uiState.update {
            val selected = it.aiReviewSelectedIds
            it.copy(aiReviewSelectedIds = if (localId in selected) selected - localId else selected + localId)
        }
    }

    /** Joins the picked suggestions to the album and acknowledges the batch, then reloads. */
    fun joinAiReviewSelection() {
        val state = _uiState.value
        val picked = state.aiReviewRecords.filter { it.localId in state.aiReviewSelectedIds }
        // Nothing is joined when no photos are picked or a join is already saving.
        if (picked.isEmpty() || state.isAiReviewSaving) return
        viewModelScope.launch {
            _uiState.update { it.copy(isAiReviewSaving = true, isJoiningAi = true, aiReviewError = null) }
            try {
                // The batch is read again at join time; if it has gone, the join counts as failed.
                val batch = lifecycleBatchStore.getActiveAiBatch(albumId, authTokenStore.getUserId().orEmpty())
                val joined = batch != null && lifecycleRecommendationService.joinSelectedAiBatch(
                    albumId = albumId,
                    batch = batch,
                    selectedLocalIds = picked.map { it.localId },
                    selectedFingerprintIds = picked.mapNotNull { it.fingerprintId },
                    addPhotos = { joinSelectedAiSuggestionsInto(_uiState.value.album, it) },
                )
                if (joined) {
                    // The banner and the records are cleared before the reload builds them again.
                    _uiState.update { it.copy(showAiReviewSheet = false, aiBatch = null, aiReviewRecords = emptyList(), pendingSuggestionCount = 0) }
                    load(cacheMode = true)
                } else {
                    _uiState.update { it.copy(aiReviewError = AlbumsError.Res(AlbumAiReviewCopy.joinFailedRes())) }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _uiState.update { it.copy(aiReviewError = AlbumsError.Res(AlbumAiReviewCopy.joinFailedRes())) }
            } finally {
                _uiState.update { it.copy(isAiReviewSaving = false, isJoiningAi = false) }
            }
        }
    }

    /**
     * Brings the store's shared contribution batches in line with the album's photos, then shows
     * the newest active batch (previews from [items] and the server's photos) in the banner.
     */
    internal suspend fun refreshSharedContributionPresentation(album: AlbumDto, items: List<AlbumDetailPhotoItem>) {
        // The store is reconciled against the server photos before the active batch is read, so
        // the banner matches the album.
        SharedContributionBatchReconciler.syncFromAlbumDetail(album, serverPhotos, authTokenStore.getUserId(), lifecycleBatchStore)
        val batch = lifecycleBatchStore.getActiveSharedContributionBatch(album.id)
        val fingerprintIds = batch?.let { lifecycleBatchStore.decodeFingerprintIds(it) }.orEmpty()
        // No batch, or a batch without fingerprints, hides the banner.
        val banner = if (batch == null || fingerprintIds.isEmpty()) {
            null
        } else {
            AlbumDetailSharedContributionPresentation(
                batchId = batch.batchId,
                contributorUserId = batch.contributorUserId,
                photoCount = fingerprintIds.size,
                previews = SharedContributionPreviewResolver.resolve(fingerprintIds, items, serverPhotos),
                fingerprintIds = fingerprintIds.toSet(),
            )
        }
        _uiState.update { it.copy(sharedContributionBanner = banner) }
    }

    /** Keeps every photo of the banner's batch: the batch is acknowledged and the next one shown. */
    fun confirmAllContributions() {
        val banner = _uiState.value.sharedContributionBanner ?: return
        // Acknowledges the banner's batch without any review.
        finishContributionBatch(banner.batchId)
    }

    /** Steps through the banner's photos one by one. */
    fun openContributionReview() {
        val banner = _uiState.value.sharedContributionBanner ?: return
        val photosByFingerprint = _uiState.value.allPhotos.associateBy { it.fingerprintId }
        // Fingerprints that are not among the loaded photos are skipped, so the review can hold
        // fewer entries than the banner counts.
        val entries = banner.fingerprintIds.mapNotNull { fingerprintId ->
            val photo = photosByFingerprint[fingerprintId] ?: return@mapNotNull null
            SharedContributionReviewEntry(
                fingerprintId = fingerprintId,
                uri = photo.uri,
                remoteThumbUrl = photo.remoteThumbUrl,
                contributorId = photo.contributorId,
                shareCrypto = photo.shareCrypto,
                cacheKey = ShareRemoteImageLoader.thumbCacheKey(photo.localAssetId, fingerprintId),
            )
        }
        _uiState.update {
            it.copy(
                showContributionReviewSheet = true,
                contributionReviewBatchId = banner.batchId,
                contributionReviewEntries = entries,
                contributionReviewIndex = 0,
                contributionRemovedFingerprintIds = emptySet(),
                contributionReviewError = null,
            )
        }
    }

    fun dismissContributionReview() = _uiState.update { it.copy(showContributionReviewSheet = false) }

    /** Removes the shown photo from the album; the next pending one takes its place. */
    fun removeCurrentContribution() {
        val state = _uiState.value
        // Pending means the entries not yet removed in this review.
        val pending = SharedContributionReviewLogic.pendingEntries(state.contributionReviewEntries, state.contributionRemovedFingerprintIds)
        if (pending.isEmpty() || state.isContributionReviewSaving) return
        // The index is clamped to the pending list. For example, index 3 with 2 pending shows the
        // entry at 1.
        val entry = pending[state.contributionReviewIndex.coerceIn(0, pending.lastIndex)]
        val photo = state.allPhotos.firstOrNull { it.fingerprintId == entry.fingerprintId } ?: return
        viewModelScope.launch {
            _uiState.update { it.copy(isContributionReviewSaving = true, contributionReviewError = null) }
            if (removePhotos(listOf(photo))) {
                // The removed id shrinks the pending list, so the same index now shows the next
                // photo.
                _uiState.update { it.copy(contributionRemovedFingerprintIds = it.contributionRemovedFingerprintIds + entry.fingerprintId) }
            } else {
                _uiState.update { it.copy(contributionReviewError = AlbumsError.Res(SharedContributionCopy.reviewFailedRes())) }
            }
            // The saving flag clears after either outcome.
            _uiState.update { it.copy(isContributionReviewSaving = false) }
        }
    }

    /** Next photo; past the last one the review ends and the batch is acknowledged. */
    fun advanceContributionReview() {
        val state = _uiState.value
        val pending = SharedContributionReviewLogic.pendingEntries(state.contributionReviewEntries, state.contributionRemovedFingerprintIds)
        // For example, with 3 pending, index 1 moves to 2, and index 2 finishes. An empty pending
        // list finishes at once.
        if (state.contributionReviewIndex < pending.lastIndex) {
            _uiState.update { it.copy(contributionReviewIndex = it.contributionReviewIndex + 1) }
            return
        }
        state.contributionReviewBatchId?.let(::finishContributionBatch)
    }

    private fun finishContributionBatch(batchId: String) {
        // Skipped while a removal or an earlier finish is still saving.
        if (_uiState.value.isContributionReviewSaving) return
        viewModelScope.launch {
            _uiState.update { it.copy(isContributionReviewSaving = true) }
            try {
                // The sheet and the banner close only after the acknowledgement succeeds; on
                // failure the error shows in the review.
                lifecycleBatchStore.ackBatch(batchId)
                _uiState.update { it.copy(showContributionReviewSheet = false, sharedContributionBanner = null) }
                load(cacheMode = true)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _uiState.update { it.copy(contributionReviewError = AlbumsError.Res(SharedContributionCopy.reviewFailedRes())) }
            } finally {
                _uiState.update { it.copy(isContributionReviewSaving = false) }
            }
        }
    }

    fun showSharingSheet() {
        // An album only on this device has no sharing on the server to load.
        val localOnly = _uiState.value.isLocalOnlyPendingShell
        // For a local-only album the sheet opens without loading and without a spinner.
        _uiState.update { it.copy(showSharingSheet = true, isSharingLoading = !localOnly, sharingError = null) }
        if (!localOnly) viewModelScope.launch { loadSharing() }
    }

    fun dismissSharingSheet() = _uiState.update { it.copy(showSharingSheet = false) }

    private suspend fun loadSharing() {
        try {
            val status = repository.getAlbumSharingStatus(albumId)
            // A failing group read still shows the sharing status, with no grants.
            val grants = runCatching { repository.getAlbumGroupAccess(albumId).grants }.getOrDefault(emptyList())
            _uiState.update { it.copy(sharingStatus = status, groupAccessGrants = grants, isSharingLoading = false) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Only a failing status read reaches this error.
            _uiState.update {
                it.copy(isSharingLoading = false, sharingError = AlbumsError.Res(AlbumSharingCopy.loadFailedRes()))
            }
        }
    }

    /**
     * Creates an invite and shares it: the friend and group modes as a WeChat card where WeChat can
     * take one, else (and for the poster mode) as a poster.
     */
    fun shareInvite(context: Context, mode: AlbumInviteShareMode) {
        // Nothing happens until an album is shown.
        val album = _uiState.value.album ?: return
        // An album only on this device is created on the server first, a private one is shared first; each asks.
        if (_uiState.value.isLocalOnlyPendingShell) {
            // The whole share is kept as a retry; after the prompt it runs again and repeats both
            // checks against the updated state.
            afterSharePromotion = { shareInvite(context, mode) }
            _uiState.update { it.copy(showLocalOnlyPromoteConfirm = true) }
            return
        }
        if (AlbumSharePromotion.needsPromotion(AlbumSharePromotion.authoritativeVisibility(album, null))) {
            afterSharePromotion = { shareInvite(context, mode) }
            _uiState.update { it.copy(showSharePromotionConfirm = true, sharePromotionIntent = AlbumSharePromotion.intentForGroupType(album.type)) }
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(isInviteActionInProgress = true, sharingError = null) }
            try {
                // The delivery comes from the mode's channel and from whether the WeChat gateway
                // is available.
                val delivery = AlbumInviteShareModePolicy.delivery(
                    AlbumInviteShareModePolicy.channel(mode),
                    weChatMiniProgramShareGateway.isAvailable,
                )
                // The server's invite binding is derived from both the delivery and the mode.
                val invite = repository.createAlbumInvite(
                    albumId,
                    AlbumInviteShareModePolicy.inviteBindingMode(delivery, AlbumInviteShareModePolicy.bindingMode(mode)),
                )
                _uiState.update {
                    // The invite's link, token and mini-program data are kept for the sharing
                    // sheet.
                    it.copy(inviteUrl = invite.inviteUrl, inviteToken = invite.token, mpWxacodeBase64 = invite.mpWxacodeBase64, mpUrlLink = invite.mpUrlLink)
                }
                // The cover is the first photo currently shown; it is null for an empty or fully
                // filtered grid.
                val coverUri = _uiState.value.photos.firstOrNull()?.uri
                // A cover thumbnail is loaded only for the WeChat card delivery.
                val cover = if (delivery == AlbumInviteShareDelivery.WechatMiniProgramCard) {
                    albumInviteShareService.loadCoverThumbnail(context, coverUri)
                } else {
                    null
                }
                // A card counts only when a cover loaded and the gateway did not report itself
                // unavailable; any other exception goes to the error below.
                val carded = cover != null && try {
                    weChatMiniProgramShareGateway.shareAlbumInvite(invite.token, invite.inviteUrl, album.title, cover)
                    true
                } catch (e: WeChatMiniProgramShareUnavailable) {
                    false
                }
                // Without a card, a poster is rendered instead. The preview opens only when
                // rendering returned a bitmap.
                if (!carded) {
                    val inviter = authTokenStore.getDisplayName().orEmpty()
                    val poster = albumInviteShareService.renderAlbumInvitePoster(
                        context, album.title, inviter, invite.token, album.photoCount, album.type,
                        coverUri, invite.mpWxacodeBase64, invite.mpUrlLink.orEmpty(),
                    )
                    _uiState.update { it.copy(invitePosterPreview = poster, showInvitePosterPreview = poster != null) }
                }
                // Sharing is reloaded so the sheet shows the new invite.
                loadSharing()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _uiState.update { it.copy(sharingError = AlbumsError.Res(AlbumSharingCopy.createInviteFailedRes())) }
            } finally {
                _uiState.update { it.copy(isInviteActionInProgress = false) }
            }
        }
    }

    fun dismissInvitePosterPreview() = _uiState.update { it.copy(showInvitePosterPreview = false, invitePosterPreview = null) }

    fun shareInvitePoster(context: Context) {
        // No preview means nothing to share.
        val bitmap = _uiState.value.invitePosterPreview ?: return
        viewModelScope.launch {
            // A failed share is ignored; the preview closes either way.
            runCatching { albumInviteShareService.sharePosterBitmap(context, bitmap) }
            dismissInvitePosterPreview()
        }
    }

    fun revokeInvite() = sharingAction(AlbumSharingCopy.revokeInviteFailedRes()) { repository.revokeAlbumInvite(albumId) }

    fun setParticipantRole(userId: String, role: String) =
        sharingAction(AlbumSharingCopy.setRoleFailedRes()) { repository.setAlbumParticipantRole(albumId, userId, role) }

    fun removeParticipant(userId: String) =
        sharingAction(AlbumSharingCopy.removeParticipantFailedRes()) { repository.removeAlbumParticipant(albumId, userId) }

    fun setGroupAccessRole(groupId: String, role: String) =
        sharingAction(AlbumGroupAccessCopy.setRoleFailedRes()) { repository.setAlbumGroupAccess(albumId, groupId, role) }

    fun revokeGroupAccess(groupId: String) =
        sharingAction(AlbumGroupAccessCopy.revokeFailedRes()) { repository.removeAlbumGroupAccess(albumId, groupId) }

    // Shared shape of the five sharing actions: set the progress flag, run the action, then reload
    // the sharing.
    private fun sharingAction(failedRes: Int, action: suspend () -> Any?) {
        viewModelScope.launch {
            _uiState.update { it.copy(isInviteActionInProgress = true, sharingError = null) }
            try {
                action()
                // A failing reload reports its own error inside loadSharing; only a failing action
                // shows failedRes.
                loadSharing()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _uiState.update { it.copy(sharingError = AlbumsError.Res(failedRes)) }
            } finally {
                _uiState.update { it.copy(isInviteActionInProgress = false) }
            }
        }
    }

    fun showSettingsSheet() = _uiState.update { it.copy(showSettingsSheet = true, settingsError = null) }

    fun dismissSettingsSheet() = _uiState.update { it.copy(showSettingsSheet = false) }

    fun saveAlbumSettings(title: String, policies: AlbumPoliciesDto) {
        viewModelScope.launch {
            _uiState.update { it.copy(isSavingAlbumSettings = true, settingsError = null) }
            try {
                // The title is trimmed before it is saved.
                val updated = repository.updateAlbum(albumId, title = title.trim(), policies = policies)
                // The sheet closes only on success, and the saved snapshot is updated to match.
                _uiState.update { it.copy(album = updated, showSettingsSheet = false) }
                runCatching { detailSnapshotStore.save(updated) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _uiState.update { it.copy(settingsError = AlbumsError.Res(R.string.albums_operation_failed)) }
            } finally {
                _uiState.update { it.copy(isSavingAlbumSettings = false) }
            }
        }
    }

    fun showInfoSheet() = _uiState.update { it.copy(showInfoSheet = true) }

    fun dismissInfoSheet() = _uiState.update { it.copy(showInfoSheet = false) }

    fun showMosaicSheet() = presentMosaic(selectedLocalIds = emptyList())

    fun dismissMosaicSheet() = _uiState.update { it.copy(showMosaicSheet = false) }

    fun showDescriptionSheet() = _uiState.update { it.copy(showDescriptionSheet = true, descriptionError = null) }

    fun dismissDescriptionSheet() = _uiState.update { it.copy(showDescriptionSheet = false) }

    fun showDescriptionReadSheet() = _uiState.update { it.copy(showDescriptionReadSheet = true) }

    fun dismissDescriptionReadSheet() = _uiState.update { it.copy(showDescriptionReadSheet = false) }

    /** Saves the album description on the server; failures reach the caller, which keeps the sheet open. */
    suspend fun saveAlbumDescription(text: String, snapshot: AlbumDescriptionGenerationSnapshotDto?) {
        // Any exception reaches the caller before the state changes, so the sheet stays open with
        // the old text.
        repository.putAlbumDescription(albumId, text, snapshot)
        _uiState.update {
            it.copy(
                albumDescriptionText = text,
                hasAlbumDescription = text.isNotEmpty(),
                showDescriptionSheet = false,
                toast = AlbumsToast.Res(AlbumDescriptionCopy.savedToastRes()),
            )
        }
    }

    fun deleteAlbumDescription() {
        viewModelScope.launch {
            try {
                // The state is cleared only after the server delete succeeds.
                repository.deleteAlbumDescription(albumId)
                _uiState.update {
                    it.copy(
                        albumDescriptionText = "",
                        hasAlbumDescription = false,
                        showDescriptionSheet = false,
                        toast = AlbumsToast.Res(AlbumDescriptionCopy.deletedToastRes()),
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _uiState.update { it.copy(descriptionError = AlbumsError.Res(AlbumDescriptionCopy.deleteFailedRes())) }
            }
        }
    }

    fun showExportSheet() {
        // The sheet opens at once; the target lists arrive afterwards.
        _uiState.update { it.copy(showExportSheet = true, exportPhase = AlbumExportPhase.ChooseTarget) }
        viewModelScope.launch {
            // If the albums cannot be listed the list is empty, and an unknown earlier export
            // leaves no bucket highlighted.
            val albums = runCatching { mediaStoreAlbumBrowser.listWritableAlbums() }.getOrDefault(emptyList())
            val bucket = runCatching { localMetaStore.exportedSystemAlbumLocalId(albumId) }.getOrNull()
            _uiState.update {
                it.copy(
                    exportSystemAlbums = albums,
                    exportHighlightedExistingBucketId = bucket,
                    hasExportReadPermission = photoLibraryPermissionManager.hasReadAccess(),
                )
            }
        }
    }

    fun dismissExportSheet() = _uiState.update { it.copy(showExportSheet = false, exportPhase = AlbumExportPhase.Idle) }

    fun exportTo(target: AlbumExportTarget) {
        // Every loaded photo is exported, not only the shown ones, captured at the moment of the
        // tap.
        val photos = _uiState.value.allPhotos
        viewModelScope.launch { runAlbumExport(photos, target) }
    }

    fun showEventAutoCollectSettingsSheet() {
        // Without stored settings, the draft starts from the member defaults and counts as the
        // first setup.
        val settings = eventAutoCollectSettingsStore.load(albumId)
        _uiState.update {
            it.copy(
                showEventAutoCollectSettingsSheet = true,
                eventAutoCollectSettingsDraft = settings ?: eventAutoCollectMemberDefaults.defaultSettings(),
                eventAutoCollectFirstSetup = settings == null,
            )
        }
    }

    fun dismissEventAutoCollectSettingsSheet() = _uiState.update { it.copy(showEventAutoCollectSettingsSheet = false) }

    fun saveEventAutoCollectSettings(settings: EventAlbumAutoCollectSettings) {
        // The settings are saved and the coordinator told synchronously, before the sheet closes.
        eventAutoCollectSettingsStore.save(settings, albumId, syncDateRule = true)
        eventAlbumAutoCollectCoordinator.noteEventAutoCollectSettingsChanged()
        _uiState.update {
            it.copy(
                showEventAutoCollectSettingsSheet = false,
                hasLocalAutoCollectSettings = true,
                eventAutoCollectEnabled = settings.isEnabled,
            )
        }
        // The sync runs afterwards; a failure is ignored.
        viewModelScope.launch { runCatching { syncEventAutoCollectSettings() } }
    }

    fun retryShareImageUpload() {
        viewModelScope.launch {
            // A contributor's album drains through contribute, the owner's through the family path; each skips the other.
            val familyId = _uiState.value.album?.familyId
            // Both drains run, and a failure in one does not stop the other or the banner refresh.
            runCatching { shareImageDrain.drainShareImagesForAlbum(albumId, familyId) }
            runCatching { shareImageDrain.drainFamilyShareImagesForAlbum(albumId, familyId.orEmpty()) }
            refreshUploadBannerState()
        }
    }

    fun addRollingAlbumWidgetToHome() {
        // The pin request's outcome only decides which toast shows.
        val toast = when (widgetHomePin.request(albumId)) {
            WidgetHomePinResult.Requested -> AlbumsToast.Res(RollingAlbumCopy.addToHomeRequestedRes())
            WidgetHomePinResult.Unsupported -> AlbumsToast.Res(RollingAlbumCopy.addToHomeUnsupportedRes())
        }
        _uiState.update { it.copy(toast = toast) }
    }

    /** The invite share that waits for the promotion prompt's (or the local-only prompt's) answer. */
    private var afterSharePromotion: (() -> Unit)? = null

    fun dismissSharePromotionConfirm() {
        // Clearing the retry means that cancelling the prompt drops the pending invite.
        afterSharePromotion = null
        _uiState.update { it.copy(showSharePromotionConfirm = false, sharePromotionIntent = null) }
    }

    /** Shares a private album as asked by the promotion prompt, then goes on with the invite. */
    fun confirmSharePromotion() {
        // No intent means no prompt was answered.
        val intent = _uiState.value.sharePromotionIntent ?: return
        // Taken before dismissing clears it.
        val next = afterSharePromotion
        dismissSharePromotionConfirm()
        viewModelScope.launch {
            try {
                // The album is made visible as the prompt's intent asks.
                val updated = repository.updateAlbum(albumId, visibility = AlbumSharePromotion.targetVisibility(intent))
                _uiState.update { it.copy(album = updated) }
                runCatching { detailSnapshotStore.save(updated) }
                // The retried share runs after the updated album is in the state, so its checks
                // see the new visibility.
                next?.invoke()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // On failure a toast shows and the invite is dropped.
                _uiState.update { it.copy(toast = AlbumsToast.Res(AlbumSharingCopy.loadFailedRes())) }
            }
        }
    }

    fun dismissLocalOnlyPromoteConfirm() = _uiState.update { it.copy(showLocalOnlyPromoteConfirm = false) }

    /** Creates the local-only album on the server so it can be shared, then goes on with the invite. */
    fun confirmLocalOnlyPromote() {
        // Taken before dismissing, in the same way as for the share promotion.
        val next = afterSharePromotion
        dismissLocalOnlyPromoteConfirm()
        viewModelScope.launch {
            // The draft's bucket: the family's, else (no family yet) the user's, as the draft was stored.
            val familyId = _uiState.value.album?.familyId
                ?: AlbumPendingCreateScope.resolve(authTokenStore.getFamily()?.id, authTokenStore.getUserId()) ?: return@launch
            // A failed conversion is ignored; the reload shows whichever state resulted.
            runCatching { albumSyncService.convertLocalOnlyCreatesAndFlush(familyId) }
            load()
            // Waits for that load, so the retried share sees the state after conversion.
            loadJob?.join()
            next?.invoke()
        }
    }

    fun dismissMosaicExpandPrompt() = _uiState.update { it.copy(mosaicExpandPrompt = null) }

    /** Composes with the pool opened to the library: the album's photos or the selection lead. */
    fun confirmMosaicExpandPrompt() = _uiState.update {
        // If the prompt has already gone, the sheet opens without a presentation.
        val prompt = it.mosaicExpandPrompt
        it.copy(
            mosaicExpandPrompt = null,
            showMosaicSheet = true,
            mosaicPresentation = prompt?.let { p ->
                MosaicComposePresentation(
                    if (p.isAlbumMenu) {
                        // From the album menu, the album's own device ids lead the library pool;
                        // otherwise the seed plan is expanded.
                        MosaicComposePoolPolicy.confirmedExpandingAlbumMenuToLibrary(p.albumLocalIds)
                    } else {
                        MosaicComposePoolPolicy.confirmedExpandingToLibrary(MosaicPoolPlan(p.seedRepresentativeIds, null, p.kind, true))
                    },
                )
            },
        )
    }

    fun dismissDissolvePresentationConfirm() =
        _uiState.update { it.copy(showDissolvePresentationConfirm = false, dissolveTargetGroupId = null) }

    /** Splits a presentation group back into its photos. */
    fun confirmDissolvePresentationGroup() {
        // Nothing happens without a target group.
        val groupId = _uiState.value.dissolveTargetGroupId ?: return
        viewModelScope.launch {
            _uiState.update { it.copy(isDissolvingPresentation = true) }
            // A failure only shows a toast.
            runCatching {
                repository.patchPresentationGroup(albumId, groupId, dissolved = true, viaAlbumAccess = cachedViaAlbumAccess)
            }.onFailure {
                _uiState.update { it.copy(toast = AlbumsToast.Res(R.string.albums_operation_failed)) }
            }
            // The confirm and its target clear on both outcomes.
            _uiState.update { it.copy(isDissolvingPresentation = false, showDissolvePresentationConfirm = false, dissolveTargetGroupId = null) }
            // The grid reloads even after a failure.
            load(cacheMode = true)
        }
    }
}
