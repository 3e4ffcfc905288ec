/*
 * Drives the timeline search screen: it turns the typed query, nearby anchor, chip, filter tokens
 * and pinned media IDs into one UI state, and it also runs CLIP augmentation, place binding with
 * undo, recent-search history and the photo viewer. The inputs are private MutableStateFlows.
 * structuredState combines them with the photo pool, localities and person index into a debounced
 * search result. uiState then lays the CLIP overlay and the nearby "chrome" counters over that
 * result. The init block starts long-running collectors that keep the pool, recent queries, POI
 * overview, draft flag and CLIP overlay in sync. Navigation methods reset or open the results page
 * through openResults and resetToEntry, so those two set the root flag and clear the query.
 */
package com.sysatra.feature.timeline

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.datastore.TimelineRecentSearchPreferencesStore
import com.sysatra.feature.common.BillingEntitlementCache
import com.sysatra.feature.common.LibraryAnalysisPreferences
import com.sysatra.feature.common.LibraryScanProgressStore
import com.sysatra.feature.common.MembershipEntryFocus
import com.sysatra.feature.common.MembershipNavController
import com.sysatra.feature.common.PlaceCoverageStore
import com.sysatra.feature.common.PlaceSetEntitlement
import com.sysatra.feature.socialpublish.domain.SearchSelectionPlacePolicy
import com.sysatra.feature.socialpublish.service.CurrentSocialDraftStore
import com.sysatra.feature.socialpublish.service.SocialDraftJoinCoordinator
import com.sysatra.feature.socialpublish.service.place.NearbyPOICandidate
import com.sysatra.feature.socialpublish.service.place.NearbyPOISearchService
import com.sysatra.feature.socialpublish.service.place.SearchSelectionPlaceBinder
import com.sysatra.ml.mobileclip.CNCLIPTextEncoder
import com.sysatra.feature.common.LibraryCapabilitySnapshots
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.*

@HiltViewModel
class TimelineSearchViewModel @Inject constructor(
    internal val repository: TimelineRepository,
    internal val photoLocalityIndex: PhotoLocalityIndex,
    private val recentSearchStore: TimelineRecentSearchPreferencesStore,
    private val clipTextEncoder: CNCLIPTextEncoder,
    private val nearbyLocationClient: NearbyDeviceLocationClient,
    internal val database: SysaTraDatabase,
    internal val socialDraftJoinCoordinator: SocialDraftJoinCoordinator,
    private val currentSocialDraftStore: CurrentSocialDraftStore,
    private val nearbyPOISearchService: NearbyPOISearchService,
    private val searchSelectionPlaceBinder: SearchSelectionPlaceBinder,
    private val entitlementCache: BillingEntitlementCache,
    private val membershipNav: MembershipNavController,
    placeCoverageStore: PlaceCoverageStore,
    scanProgressStore: LibraryScanProgressStore,
    analysisPreferences: LibraryAnalysisPreferences,
) : ViewModel() {

    // Loaded embeddings are cached here. It is volatile because loadEmbeddings reads and writes it
    // both from viewModelScope and from inside a Dispatchers.Default context.
    @Volatile
    private var embeddingsCache: Map<Long, FloatArray>? = null
    // Holds the undo snapshot of the latest place binding. It is replaced on every bind, cleared
    // by undo, discard and resetToEntry, and read only by undoLastSetPlace.
    private var pendingSetPlaceUndo: SearchSelectionPlaceBinder.UndoSnapshot? = null
    // Reports whether the library's incomplete-analysis notice should show, taken from the
    // coverage, scan progress and analysis preference snapshots. It reads false until the first
    // combined value arrives and stops its upstream 5 s after the last subscriber leaves.
    val incompleteAnalysisDisclosure: StateFlow<Boolean> =
        combine(
            placeCoverageStore.snapshot,
            scanProgressStore.progress,
            analysisPreferences.snapshot,
        ) { coverage, scanProgress, analysisSnapshot ->
            LibraryCapabilitySnapshots.resolve(
                coverage,
                scanProgress,
                analysisSnapshot,
            ).incompleteAnalysisDisclosure
        }.stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5_000),
            false,
        )

    // This is the raw, undebounced search text. structuredState reads it both immediately and
    // after SEARCH_DEBOUNCE_MS, the CLIP trigger reads it after the debounce, and recent-history
    // recording reads it after a 1200 ms debounce.
    private val query = MutableStateFlow("")
    val queryText: StateFlow<String> = query.asStateFlow()

    private val isResultsPage = MutableStateFlow(false)
    // This is true when the results page was the first level shown (opened from a handoff or the
    // start page), so the navigation policy can decide whether back leaves search entirely.
    private val resultsOpenedAsRoot = MutableStateFlow(false)
    val showsResults: StateFlow<Boolean> = isResultsPage.asStateFlow()
    private val nearbyAnchor = MutableStateFlow<TimelineSearchNearbyHandoff.Anchor?>(null)
    private val nearbyLocationFailed = MutableStateFlow(false)
    // The nearby title is compared with the typed text in updateQuery. While the text still equals
    // this title, nearby mode stays active.
    private val nearbyQueryTitle = MutableStateFlow("附近照片")
    private val nearbyPhotoCount = MutableStateFlow(0)
    private val isNearbyLocating = MutableStateFlow(false)
    private val isLocationEntry = MutableStateFlow(false)
    internal val _hasEditableCurrentDraft = MutableStateFlow(false)
    val hasEditableCurrentDraft: StateFlow<Boolean> = _hasEditableCurrentDraft.asStateFlow()
    private val _toast = MutableStateFlow<TimelineSearchToast?>(null)
    val toast: StateFlow<TimelineSearchToast?> = _toast.asStateFlow()
    private val _setPlaceDidBind = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val setPlaceDidBind: SharedFlow<Unit> = _setPlaceDidBind.asSharedFlow()
    private val _poiOverview = MutableStateFlow(PoiOverviewUiState())
    val poiOverview: StateFlow<PoiOverviewUiState> = _poiOverview.asStateFlow()
    private val _canSetPlace = MutableStateFlow(
        PlaceSetEntitlement.allows(entitlementCache.tier)
    )
    val canSetPlace: StateFlow<Boolean> = _canSetPlace.asStateFlow()

    private val activeChipId = MutableStateFlow<String?>(null)
    private val filterTokens = MutableStateFlow<Set<TimelineSearchFilterToken>>(emptySet())
    // A non-null value limits results to exactly these media IDs (used for POI overview picks).
    // Null means no pinning.
    private val pinnedMediaIds = MutableStateFlow<Set<Long>?>(null)

    internal val personIndex = MutableStateFlow(TimelinePersonSearchIndex())
    internal val searchPool = MutableStateFlow<List<TimelinePhoto>>(emptyList())
    internal val recentQueries = MutableStateFlow<List<String>>(emptyList())
    private val clipOverlay = MutableStateFlow(ClipAugmentOverlay())
    private val isClipAugmenting = MutableStateFlow(false)
    private val clipEmbeddings = MutableStateFlow<Map<Long, FloatArray>>(emptyMap())
    private val _viewerPhotoId = MutableStateFlow<Long?>(null)
    val viewerPhotoId: StateFlow<Long?> = _viewerPhotoId.asStateFlow()

    // Precomputes the discovery page from the pool, localities and person index on
    // Dispatchers.Default. It is started eagerly so a prepared catalog already exists when
    // structuredState first combines it.
    private val discoveryCatalog: StateFlow<TimelineSearchUiState> =
        combine(
            searchPool,
            photoLocalityIndex.localities,
            personIndex,
        ) { pool, localities, index ->
            discoveryState(pool, localities, index, emptyList())
        }
            .flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.Eagerly, TimelineSearchUiState())

    // Bundles the four library sources into one flow, so structuredState can take them as a single
    // combine argument.
    private val libraryInputs: StateFlow<LibraryInputs> =
        combine(
            searchPool,
            photoLocalityIndex.localities,
            photoLocalityIndex.placeTexts,
            personIndex,
        ) { pool, localities, placeTexts, index ->
            LibraryInputs(pool, localities, placeTexts, index)
        }.stateIn(
            viewModelScope,
            SharingStarted.Eagerly,
            LibraryInputs(emptyList(), emptyMap(), emptyMap(), TimelinePersonSearchIndex()),
        )

    // Typed combine accepts at most five flows, so the six query inputs are nested into two
    // Triples and then a QueryBundle. Both the immediate query and its 250 ms debounced copy go to
    // computeTimelineSearchUiState, which lets the field update at once while the search itself
    // waits for typing to pause. The work runs on Dispatchers.Default.
    private val structuredState: StateFlow<TimelineSearchUiState> =
        combine(
            combine(
                combine(query, nearbyAnchor, nearbyLocationFailed) { immediate, nearby, nearbyFailed ->
                    Triple(immediate, nearby, nearbyFailed)
                },
                combine(activeChipId, filterTokens, pinnedMediaIds) { chipId, tokens, exactMediaIds ->
                    Triple(chipId, tokens, exactMediaIds)
                },
            ) { (immediate, nearby, nearbyFailed), (chipId, tokens, exactMediaIds) ->
                QueryBundle(immediate, nearby, nearbyFailed, chipId, tokens, exactMediaIds)
            },
            query.debounce(timeoutMillis = SEARCH_DEBOUNCE_MS),
            libraryInputs,
            discoveryCatalog,
            combine(recentQueries, isResultsPage) { recent, resultsOpen -> recent to resultsOpen },
        ) { bundle, debouncedQuery, library, catalog, (recent, resultsOpen) ->
            computeTimelineSearchUiState(
                immediateQuery = bundle.immediate,
                debouncedQuery = debouncedQuery,
                pool = library.pool,
                localities = library.localities,
                personIndex = library.personIndex,
                placeTexts = library.placeTexts,
                nearbyAnchor = bundle.nearby,
                nearbyLocationFailed = bundle.nearbyFailed,
                filterTokens = bundle.tokens,
                activeChipId = bundle.chipId,
                recentQueries = recent,
                exactMediaIds = bundle.exactMediaIds,
                preparedDiscovery = catalog,
            )
        }
            .flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), TimelineSearchUiState())

    // Applies the CLIP overlay to the structured result, then copies in the nearby counters,
    // locating flag, pending unconfirmed place count and augmenting flag. The result counts as a
    // location entry when it was entered that way or when structured nearby search is active.
    val uiState: StateFlow<TimelineSearchUiState> =
        combine(
            structuredState,
            clipOverlay,
            isClipAugmenting,
            photoLocalityIndex.localities,
            combine(
                nearbyPhotoCount,
                isNearbyLocating,
                _poiOverview,
                isLocationEntry,
            ) { photoCount, locating, overview, locationEntry ->
                NearbyChrome(photoCount, locating, overview.pendingUnconfirmedCount, locationEntry)
            },
        ) { structured, overlay, augmenting, localities, chrome ->
            applyClipAugmentOverlay(structured, overlay, localities).copy(
                nearbyPhotoCount = chrome.photoCount,
                isNearbyLocating = chrome.locating,
                pendingUnconfirmedPlaceCount = chrome.pendingUnconfirmed,
                isClipAugmenting = augmenting,
                isLocationEntry = chrome.isLocationEntry || structured.nearbyActive,
            )
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), TimelineSearchUiState())

    // These are the photos the viewer can page through: the current result's records, or an empty
    // list when there is no result.
    val viewerPhotos: StateFlow<List<TimelinePhoto>> =
        uiState
            .map { state -> state.result?.records.orEmpty() }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    internal data class LibraryInputs(
        val pool: List<TimelinePhoto>,
        val localities: Map<Long, String>,
        val placeTexts: Map<Long, String>,
        val personIndex: TimelinePersonSearchIndex,
    )

    // This is the key for CLIP augmentation. Because distinctUntilChanged compares it by
    // data-class equality, augmentation reruns only when the trimmed query, nearby activity or
    // pool emptiness changes.
    internal data class ClipAugmentTrigger(
        val query: String,
        val nearbyActive: Boolean,
        val hasPhotos: Boolean,
    )

    internal data class NearbyChrome(
        val photoCount: Int,
        val locating: Boolean,
        val pendingUnconfirmed: Int,
        val isLocationEntry: Boolean,
    )

    internal data class QueryBundle(
        val immediate: String,
        val nearby: TimelineSearchNearbyHandoff.Anchor?,
        val nearbyFailed: Boolean,
        val chipId: String?,
        val tokens: Set<TimelineSearchFilterToken>,
        val exactMediaIds: Set<Long>?,
    )

    // Each coroutine below lives as long as viewModelScope. They run in parallel, so their order
    // here does not order their effects.
    init {
        refreshPlaceSetEntitlement()
        viewModelScope.launch {
            // This one-shot load fills recent queries right away. The flow collector below keeps
            // them updated afterwards, and both write the same field.
            recentQueries.value = recentSearchStore.load()
        }
        viewModelScope.launch {
            recentSearchStore.queriesFlow.collect { queries ->
                recentQueries.value = queries
            }
        }
        viewModelScope.launch {
            // Each timeline emission replaces the pool with its visible photos and rebuilds the
            // person index.
            repository.timelinePhotos.collect(SearchPoolCollector(this@TimelineSearchViewModel))
        }
        viewModelScope.launch {
            refreshClipEmbeddings()
        }
        // isResultsPage and pinnedMediaIds are combined only as extra emission sources. Their
        // values are dropped, and distinctUntilChanged then filters out any trigger equal to the
        // previous one. collectLatest cancels an unfinished augmentation when a new trigger
        // arrives.
        viewModelScope.launch {
            combine(
                query.debounce(timeoutMillis = SEARCH_DEBOUNCE_MS).map { it.trim() },
                nearbyAnchor.map { it != null },
                searchPool.map { it.isNotEmpty() }.distinctUntilChanged(),
                isResultsPage,
                pinnedMediaIds,
            ) { searchQuery: String, nearbyActive: Boolean, hasPhotos: Boolean, _: Boolean, _: Set<Long>? ->
                ClipAugmentTrigger(
                    query = searchQuery,
                    nearbyActive = nearbyActive,
                    hasPhotos = hasPhotos,
                )
            }
                .distinctUntilChanged()
                .collectLatest { trigger: ClipAugmentTrigger -> runClipAugment(trigger) }
        }
        // Records a query into history only after 1200 ms without typing, and only once per
        // distinct trimmed value. The checks in recordSettledQuery then decide whether it is
        // actually stored.
        viewModelScope.launch {
            query
                .debounce(timeoutMillis = 1200)
                .map { it.trim() }
                .distinctUntilChanged()
                .collect { trimmed: String -> recordSettledQuery(trimmed) }
        }
        // Any change to the pool or to the localities schedules a POI overview refresh, once
        // things have been quiet for 400 ms. This coalesces bursts of index updates.
        viewModelScope.launch {
            combine(
                searchPool,
                photoLocalityIndex.localities,
            ) { pool: List<TimelinePhoto>, _: Map<Long, String> -> pool }
                .debounce(timeoutMillis = 400)
                .collect { _: List<TimelinePhoto> ->
                    refreshPoiOverview()
                }
        }
        // A current draft counts as editable only while its preview is presented and its ID is
        // non-blank. For example, a presented preview with id "" gives false.
        viewModelScope.launch {
            combine(
                currentSocialDraftStore.isDraftPreviewPresented,
                currentSocialDraftStore.currentDraftId,
            ) { isPreviewPresented: Boolean, currentDraftId: String? ->
                isPreviewPresented && !currentDraftId.isNullOrBlank()
            }
                .collect { hasEditableCurrentDraft: Boolean ->
                    _hasEditableCurrentDraft.value = hasEditableCurrentDraft
                }
        }
    }

    // A pending nearby handoff takes precedence, and when one exists any query handoff is left
    // untouched this time. restoredFromPool is read before applyNearbyAnchor because that call
    // opens results with asRoot=false. If results were not already open, the root flag is then
    // forced back to true.
    fun consumeNearbyHandoffIfNeeded() {
        TimelineSearchNearbyHandoff.takePending()?.let { anchor ->
            val restoredFromPool = isResultsPage.value
            applyNearbyAnchor(anchor)
            if (!restoredFromPool) {
                resultsOpenedAsRoot.value = true
            }
            return
        }
        val handoff = TimelineSearchQueryHandoff.takePending()?.trim().orEmpty()
        if (handoff.isEmpty()) {
            return
        }
        // wasStart must be captured before openResults flips isResultsPage. Otherwise a handoff
        // arriving on the start page would not be marked as root.
        val wasStart = !isResultsPage.value
        clearNearbyEntry()
        isLocationEntry.value = false
        activeChipId.value = null
        openResults(asRoot = wasStart)
        query.value = handoff
        recordRecent(handoff)
    }

    fun navigateBack(): TimelineSearchLevelAction {
        val action =
            TimelineSearchDiscoveryNavigationPolicy.backAction(
                isResultsPage = isResultsPage.value,
                resultsOpenedAsRoot = resultsOpenedAsRoot.value,
            )
        // Any action other than Stay (popping to entry or leaving search) also wipes the query,
        // pins, chip and viewer through resetToEntry.
        if (action != TimelineSearchLevelAction.Stay) {
            resetToEntry()
        }
        return action
    }

    fun clearSearchField(): TimelineSearchLevelAction {
        val action =
            TimelineSearchDiscoveryNavigationPolicy.clearAction(
                isResultsPage = isResultsPage.value,
                resultsOpenedAsRoot = resultsOpenedAsRoot.value,
            )
        // Stay only empties the field and keeps the results page. The other two actions reset the
        // whole session.
        when (action) {
            TimelineSearchLevelAction.Stay -> clearQuery()
            TimelineSearchLevelAction.PopToEntry,
            TimelineSearchLevelAction.LeaveSearch,
            -> resetToEntry()
        }
        return action
    }

    fun abandonSearchSession() {
        resetToEntry()
    }

    fun startDeviceNearbySearch() {
        // This check only skips starting a new locate when isNearbyLocating is already set. The
        // flag is raised inside the launched coroutine, and the finally block clears it after
        // success, failure or cancellation.
        if (isNearbyLocating.value) return
        viewModelScope.launch {
            isNearbyLocating.value = true
            try {
                nearbyLocationClient.requestCoordinate().fold(
                    onSuccess = { anchor -> applyNearbyAnchor(anchor) },
                    onFailure = { error -> failNearbySearch(error) },
                )
            } finally {
                isNearbyLocating.value = false
            }
        }
    }

    fun onNearbyLocationDenied() {
        failNearbySearch(NearbyLocationException.Denied)
    }

    /** Refreshes nearby count when location is already allowed (does not prompt). */
    fun refreshNearbyPhotoCountIfAuthorized() {
        if (isNearbyLocating.value) return
        // Without permission the badge is zeroed and no location request is made. A failed request
        // returns early and keeps the previous count.
        if (!nearbyLocationClient.isLocationAuthorized()) {
            nearbyPhotoCount.value = 0
            return
        }
        viewModelScope.launch {
            val anchor = nearbyLocationClient.requestCoordinate().getOrNull() ?: return@launch
            nearbyPhotoCount.value = countNearbyPhotos(anchor)
        }
    }

    fun clearToast() {
        _toast.value = null
    }

    fun updateQuery(value: String) {
        val pinned = pinnedMediaIds.value
        // Pinned IDs survive only while the trimmed text is unchanged. Any real edit drops the
        // pin, so results fall back to plain text search.
        if (pinned != null && value.trim() != query.value.trim()) {
            pinnedMediaIds.value = null
        }
        // Editing the text away from the nearby title leaves nearby mode. Retyping the exact title
        // keeps it.
        if (isNearbyEntryActive() && value.trim() != nearbyQueryTitle.value) {
            clearNearbyEntry()
        }
        if (value.isBlank()) {
            isLocationEntry.value = false
        }
        // Any edit deselects the active content chip, because the text no longer matches the
        // chip's display name.
        if (activeChipId.value != null) {
            activeChipId.value = null
        }
        query.value = value
    }

    /** 未选中 chip 的纯文本 / 地点输入按回车（结果态）。 */
    fun submitQuery() {
        // A blank query is ignored. Otherwise the text is recorded in history whether or not the
        // policy pushes the results page.
        val q = query.value.trim()
        if (q.isEmpty()) return
        if (TimelineSearchDiscoveryNavigationPolicy.shouldPushOnTypedSubmit(isResultsPage.value)) {
            openResults(asRoot = false)
        }
        recordRecent(q)
    }

    fun selectSuggestion(text: String) {
        clearNearbyEntry()
        isLocationEntry.value = false
        activeChipId.value = null
        openResults(asRoot = false)
        query.value = text
        recordRecent(text)
    }

    fun selectDiscoveryItem(item: TimelineSearchDiscoveryItem) {
        clearNearbyEntry()
        activeChipId.value = null
        openResults(asRoot = false)
        // Discovery items whose ID starts with "place:" are shown as location entries. Every other
        // item is shown as plain text.
        isLocationEntry.value = item.id.startsWith("place:")
        query.value = item.searchQuery
        recordRecent(item.searchQuery)
    }

    fun selectContentChip(chip: PhotoContentSceneChip) {
        clearNearbyEntry()
        isLocationEntry.value = false
        activeChipId.value = chip.id
        openResults(asRoot = false)
        // The query is written directly rather than through updateQuery, so the chip set just
        // above is not cleared. Chip selections are also not added to history here.
        query.value = chip.displayName
    }

    fun selectPoiOverviewItem(item: PoiOverviewItem) {
        val displayName = PoiOverviewSearchHandoff.query(
            displayName = item.displayName,
            isConfirmed = item.isConfirmed,
        )
        // Bound and nearby IDs are merged without duplicates. For example, bound [1, 2] and nearby
        // [2, 3] give pins {1, 2, 3}.
        val pinnedIds = (item.boundMediaIds + item.nearbyMediaIds).distinct()
        val center = item.centerLatitude
        val coordinateLng = item.centerLongitude
        isLocationEntry.value = true
        // clearNearbyEntry also nulls pinnedMediaIds, so the branches below must set pins after
        // this call.
        clearNearbyEntry()
        activeChipId.value = null
        openResults(asRoot = false)
        // There are three cases. Items with media are pinned to those IDs. Unconfirmed items with
        // both coordinates become a nearby search titled by the item. All others fall back to a
        // plain text query.
        when {
            pinnedIds.isNotEmpty() -> {
                pinnedMediaIds.value = pinnedIds.toSet()
                query.value = displayName
                recordRecent(displayName)
            }
            !item.isConfirmed && center != null && coordinateLng != null -> {
                pinnedMediaIds.value = null
                applyNearbyAnchor(
                    anchor = TimelineSearchNearbyHandoff.Anchor(center, coordinateLng),
                    title = displayName,
                )
            }
            else -> {
                pinnedMediaIds.value = null
                query.value = displayName
                recordRecent(displayName)
            }
        }
    }

    fun refreshPoiOverview() {
        viewModelScope.launch {
            // The loading flag is raised only when both lists are empty, so existing lists stay
            // visible during a refresh.
            _poiOverview.update { it.copy(isLoading = it.confirmed.isEmpty() && it.unconfirmed.isEmpty()) }
            val snapshot =
                withContext(Dispatchers.IO) {
                    // The snapshot is built on Dispatchers.IO. Its pair of lists, together with
                    // the pending unconfirmed count from PoiOverviewListLoader, replaces the whole
                    // state with loading off.
                    RefreshPoiOverviewSnapshot(this@TimelineSearchViewModel)()
                }
            _poiOverview.value =
                PoiOverviewUiState(
                    snapshot.first,
                    snapshot.second,
                    false,
                    PoiOverviewListLoader.pendingUnconfirmedCount(snapshot.first, snapshot.second),
                )
        }
    }

    fun toggleFilterToken(token: TimelineSearchFilterToken) {
        filterTokens.value =
            TimelineSearchFilterTokenSelection.toggled(token = token, active = filterTokens.value)
    }

    fun removeRecentQuery(text: String) {
        viewModelScope.launch {
            // The in-memory list is updated before it is saved, so the UI changes without waiting
            // for storage.
            val updated = TimelineRecentSearchStore.remove(recentQueries.value, text)
            recentQueries.value = updated
            recentSearchStore.save(updated)
        }
    }

    fun clearRecentQueries() {
        viewModelScope.launch {
            recentQueries.value = emptyList()
            recentSearchStore.save(emptyList())
        }
    }

    fun clearQuery() {
        clearNearbyEntry()
        pinnedMediaIds.value = null
        isLocationEntry.value = false
        activeChipId.value = null
        filterTokens.value = emptySet()
        query.value = ""
        clipOverlay.value = ClipAugmentOverlay()
        isClipAugmenting.value = false
    }

    suspend fun searchSetPlacePOIs(
        query: String,
        latitude: Double?,
        longitude: Double?,
    ): List<NearbyPOICandidate> = nearbyPOISearchService.searchPOIs(query, latitude, longitude)

    suspend fun fetchNearbySetPlacePOIs(
        latitude: Double,
        longitude: Double,
    ): List<NearbyPOICandidate> = nearbyPOISearchService.fetchNearbyPOIs(latitude, longitude)

    fun refreshPlaceSetEntitlement() {
        viewModelScope.launch {
            // A failed refresh is swallowed, and the entitlement is then taken from whatever tier
            // the cache already holds.
            runCatching { entitlementCache.refresh() }
            _canSetPlace.value = PlaceSetEntitlement.allows(entitlementCache.tier)
        }
    }

    /** Returns false and opens membership upgrade when the current tier doesn't allow setting a place. */
    fun requestSetPlace(): Boolean {
        // The tier is read synchronously from the cache, without refreshing. The published flag is
        // updated so the UI matches the decision.
        val allowed = PlaceSetEntitlement.allows(entitlementCache.tier)
        _canSetPlace.value = allowed
        if (!allowed) {
            membershipNav.openMembership(MembershipEntryFocus.Upgrade)
        }
        return allowed
    }

    fun bindSetPlace(
        mediaIds: List<Long>,
        candidate: NearbyPOICandidate,
    ) {
        // This gate may open the membership screen. When it refuses, nothing is bound and no toast
        // is shown.
        if (!requestSetPlace()) {
            return
        }
        viewModelScope.launch {
            try {
                val result = searchSelectionPlaceBinder.bind(mediaIds = mediaIds, candidate = candidate)
                val feedback = SearchSelectionPlacePolicy.bindFeedback(
                    boundCount = result.boundCount,
                    skippedAlreadyBoundCount = result.skippedAlreadyBoundCount,
                    skippedAtCapacityCount = result.skippedAtCapacityCount,
                    placeDisplayName = result.placeDisplayName,
                )
                // Each bind replaces any earlier undo snapshot, even with null. Only the latest
                // binding can be undone.
                pendingSetPlaceUndo = result.undo
                // Successful bindings show a count-and-place toast that offers undo only when an
                // undo snapshot exists. Every other outcome shows the feedback's own message with
                // no arguments.
                _toast.value =
                    if (feedback is SearchSelectionPlacePolicy.BindFeedback.Bound) {
                        TimelineSearchToast.Res(
                            id = feedback.toastMessageRes(),
                            args = listOf(feedback.count, feedback.placeName),
                            undoable = result.undo != null,
                        )
                    } else {
                        TimelineSearchToast.Res(feedback.toastMessageRes())
                    }
                if (feedback is SearchSelectionPlacePolicy.BindFeedback.Bound) {
                    // tryEmit does not suspend. With a one-slot buffer, a signal that arrives
                    // while the buffer is full is not delivered.
                    _setPlaceDidBind.tryEmit(Unit)
                }
                refreshPoiOverview()
            } catch (e: Exception) {
                _toast.value = TimelineSearchToast.Res(
                    SearchSelectionPlacePolicy.BindFeedback.Failed.toastMessageRes(),
                )
            }
        }
    }

    fun undoLastSetPlace() {
        val undo = pendingSetPlaceUndo ?: return
        // The snapshot is cleared before launching, so a second tap finds nothing and cannot undo
        // twice.
        pendingSetPlaceUndo = null
        viewModelScope.launch {
            try {
                searchSelectionPlaceBinder.undo(undo)
                refreshPoiOverview()
                _toast.value = TimelineSearchToast.Res(SearchSelectionPlacePolicy.setPlaceUndoneRes())
            } catch (e: Exception) {
                _toast.value = TimelineSearchToast.Res(
                    SearchSelectionPlacePolicy.BindFeedback.Failed.toastMessageRes(),
                )
            }
        }
    }

    fun discardSetPlaceUndo() {
        pendingSetPlaceUndo = null
    }

    fun openPhoto(photoId: Long) { _viewerPhotoId.value = photoId }
    fun dismissViewer() { _viewerPhotoId.value = null }

    fun markAsFolded(photoId: Long) {
        viewModelScope.launch {
            // Only the IDs the repository reports as folded are removed from the pool. The viewer
            // then closes.
            val folded = repository.markAsFoldedBatch(listOf(photoId))
            val foldedSet = folded.toSet()
            searchPool.update { pool -> pool.filter { it.id !in foldedSet } }
            dismissViewer()
        }
    }

    fun markAsPhoto(photoId: Long) {
        viewModelScope.launch {
            repository.markAsPhotoBatch(listOf(photoId))
        }
    }

    fun hidePhoto(photoId: Long) {
        viewModelScope.launch {
            repository.markHidden(photoId)
            searchPool.update { pool -> pool.filter { it.id != photoId } }
            dismissViewer()
        }
    }

    suspend fun resolveViewerPlaceName(photo: TimelinePhoto): String? =
        photoLocalityIndex.resolveViewerPlaceName(photo)

    internal suspend fun runClipAugment(trigger: ClipAugmentTrigger) {
        // With an empty pool, or when the policy rejects the query or nearby state, the flag is
        // lowered and the previous overlay is left as it is.
        if (!trigger.hasPhotos ||
            !TimelineSearchClipAugmentPolicy.shouldAugment(
                query = trigger.query,
                nearbyActive = trigger.nearbyActive,
            )
        ) {
            isClipAugmenting.value = false
            return
        }
        isClipAugmenting.value = true
        try {
            val overlay =
                withTimeoutOrNull(10_000L) {
                    withContext(Dispatchers.Default) {
                        buildClipOverlay(clipQuery = trigger.query)
                    }
                }
            if (overlay != null) {
                clipOverlay.value = overlay
            }
        } catch (e: CancellationException) {
            // Cancellation still propagates; the flag is reset below.
            throw e
        } finally {
            // This always lowers the flag, including when collectLatest cancels this run for a
            // newer trigger.
            isClipAugmenting.value = false
        }
    }

    internal suspend fun buildClipOverlay(clipQuery: String): ClipAugmentOverlay {
        // When the text encoder is not loaded, the overlay carries only the query and an
        // encoder-unavailable marker, so no ranking is attempted.
        if (!clipTextEncoder.isLoaded) {
            return ClipAugmentOverlay(query = clipQuery, encoderUnavailable = true)
        }
        val q = clipQuery
        val embeddings = loadEmbeddings()
        if (embeddings.isEmpty()) {
            return ClipAugmentOverlay(query = q)
        }
        // The IDs of the current structured result are passed along with the pool, so augmentation
        // is computed against the fast results already shown. It reads structuredState's value at
        // this moment.
        val resultIds = structuredState.value.result?.records?.map { it.id }?.toSet().orEmpty()
        val photos = ClipSemanticSearch.clipAugmentForFastResults(
            q,
            resultIds,
            searchPool.value,
            embeddings,
        ) { text -> clipTextEncoder.encode(text) }
        return ClipAugmentOverlay(query = q, photos = photos)
    }

    private suspend fun loadEmbeddings(): Map<Long, FloatArray> {
        val cached = embeddingsCache
        // An empty cached map counts as missing, so an empty load is retried on the next call
        // instead of being cached for good.
        if (!cached.isNullOrEmpty()) {
            return cached
        }
        val loaded = withContext(Dispatchers.IO) { repository.loadClipEmbeddings() }
        embeddingsCache = loaded
        return loaded
    }

    private suspend fun refreshClipEmbeddings(force: Boolean = false) {
        // Without force, a non-empty published map skips the reload. Publishing happens only when
        // the loaded map differs from the current one.
        if (!force && clipEmbeddings.value.isNotEmpty()) {
            return
        }
        val loaded = loadEmbeddings()
        if (loaded != clipEmbeddings.value) {
            clipEmbeddings.value = loaded
        }
    }

    private fun refreshClipEmbeddingsAsync() {
        viewModelScope.launch {
            embeddingsCache = null
            refreshClipEmbeddings(force = true)
        }
    }

    private fun openResults(asRoot: Boolean) {
        // Opening again while already on results is a no-op, so the root flag keeps the value from
        // the first opening.
        if (isResultsPage.value) {
            return
        }
        resultsOpenedAsRoot.value = asRoot
        isResultsPage.value = true
    }

    private fun resetToEntry() {
        // The undo snapshot is dropped, so an undoable toast still on screen would offer an undo
        // that no longer works. Only that kind of toast is cleared here.
        discardSetPlaceUndo()
        val t = _toast.value
        if (t is TimelineSearchToast.Res && t.undoable) {
            _toast.value = null
        }
        resultsOpenedAsRoot.value = false
        isResultsPage.value = false
        clearQuery()
        dismissViewer()
    }

    private fun applyNearbyAnchor(
        anchor: TimelineSearchNearbyHandoff.Anchor,
        title: String = "附近照片",
    ) {
        openResults(asRoot = false)
        pinnedMediaIds.value = null
        nearbyLocationFailed.value = false
        nearbyAnchor.value = anchor
        isLocationEntry.value = true
        activeChipId.value = null
        // The title is resolved before it is stored as both the nearby title and the query text.
        // Keeping the two equal is what keeps updateQuery from leaving nearby mode.
        val resolvedTitle = TimelineSearchNearbyDisplayTitle.resolve(title)
        nearbyQueryTitle.value = resolvedTitle
        query.value = resolvedTitle
        // The badge is counted synchronously against the pool as it is at this moment.
        nearbyPhotoCount.value = countNearbyPhotos(anchor)
    }

    private fun failNearbySearch(error: Throwable) {
        openResults(asRoot = false)
        pinnedMediaIds.value = null
        nearbyAnchor.value = null
        // A failed locate still opens results in nearby mode, with no anchor and the failure flag
        // set, so isNearbyEntryActive stays true.
        nearbyLocationFailed.value = true
        isLocationEntry.value = true
        activeChipId.value = null
        nearbyQueryTitle.value = "附近照片"
        query.value = "附近照片"
        // The error is compared by equality with the Denied value. Any other failure, including
        // one that is not a timeout, shows the timeout toast.
        _toast.value =
            if (error == NearbyLocationException.Denied) {
                TimelineSearchToast.LocationDenied
            } else {
                TimelineSearchToast.LocationTimeout
            }
    }

    private fun clearNearbyEntry() {
        nearbyAnchor.value = null
        nearbyLocationFailed.value = false
        nearbyQueryTitle.value = "附近照片"
        // Leaving nearby mode also drops pinned IDs, which every selection path relies on before
        // setting its own pins.
        pinnedMediaIds.value = null
    }

    private fun isNearbyEntryActive(): Boolean =
        nearbyAnchor.value != null || nearbyLocationFailed.value

    // The raw count of pool photos near the anchor goes through the badge policy before it is
    // shown.
    private fun countNearbyPhotos(anchor: TimelineSearchNearbyHandoff.Anchor): Int =
        TimelineSearchDiscoveryBadgePolicy.nearbyPhotoBadgeCount(
            nearbyPhotoCount = TimelineSearchNearbyPhotoCountLoader.countPhotos(
                records = searchPool.value,
                latitude = anchor.latitude,
                longitude = anchor.longitude,
            ),
        )

    internal fun recordSettledQuery(trimmed: String) {
        // Settled text is stored only on a plain results search: results page open, nearby
        // inactive, no chip, non-empty, and not the default nearby title.
        if (!isResultsPage.value || isNearbyEntryActive() || activeChipId.value != null) return
        if (trimmed.isEmpty() || trimmed == "附近照片") return
        recordRecent(trimmed)
    }

    private fun recordRecent(raw: String) {
        // The store's record function builds the new list. When that list equals the current one,
        // nothing is published or saved.
        val updated = TimelineRecentSearchStore.record(recentQueries.value, raw)
        if (updated == recentQueries.value) {
            return
        }
        recentQueries.value = updated
        viewModelScope.launch {
            recentSearchStore.save(updated)
        }
    }

    private companion object {
        /**
         * This is the quiet time in milliseconds before the query drives structured search and
         * CLIP augmentation.
         */
        const val SEARCH_DEBOUNCE_MS = 250L
    }
}
