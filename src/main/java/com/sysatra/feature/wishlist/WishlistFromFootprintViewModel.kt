package com.sysatra.feature.wishlist

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.feature.common.PlaceCoverageStore
import com.sysatra.feature.wishlist.domain.WishlistCityIndex
import com.sysatra.feature.wishlist.domain.WishlistFootprintCitySource
import com.sysatra.feature.wishlist.domain.WishlistFootprintPickPhase
import com.sysatra.feature.wishlist.domain.WishlistFootprintRowFrame
import com.sysatra.feature.wishlist.domain.WishlistFootprintSwipeIntent
import com.sysatra.feature.wishlist.domain.WishlistFootprintUnlocatedAsset
import com.sysatra.feature.wishlist.domain.WishlistGpsStill
import com.sysatra.feature.wishlist.domain.wishlistFootprintDefaultEnd
import com.sysatra.feature.wishlist.domain.wishlistFootprintDefaultStart
import java.time.ZoneId
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlin.ranges.LongRange

class WishlistFromFootprintViewModel @Inject constructor(
    private val loader: WishlistFromFootprintLoader,
    private val cityIndexStore: WishlistCityIndexStore,
    private val repository: SysaTraRepository,
    private val mutations: WishlistMutations,
    private val creditLedger: WishlistDraftCreditLedger,
    private val placeCoverageStore: PlaceCoverageStore,
) : ViewModel() {
    private val _uiState = MutableStateFlow(WishlistFromFootprintUiState())
    val uiState: StateFlow<WishlistFromFootprintUiState> = _uiState.asStateFlow()

    init {
        // Следим за каждым новым снимком покрытия мест.
        viewModelScope.launch { placeCoverageStore.snapshot.collect { onSnapshotChanged() } }
    }

    /**
     * Starts at Int.MIN_VALUE so the first open() with any other id is never treated as a repeat.
     */
    private var session = Int.MIN_VALUE
    private var cities: List<WishlistFootprintCitySource> = emptyList()
    private var unlocated: List<WishlistFootprintUnlocatedAsset> = emptyList()
    private var stills: List<WishlistGpsStill> = emptyList()
    private var hiddenRefs: Set<String> = emptySet()
    private var overrides: Map<String, List<String>> = emptyMap()
    private var index = WishlistCityIndex(emptyList())
    private val zone: ZoneId = ZoneId.systemDefault()
    private val frames = LinkedHashMap<String, WishlistFootprintRowFrame>()
    private var swipeIntent: WishlistFootprintSwipeIntent? = null
    private var swipeX = 0f
    private var swipeY = 0f
    private var tapGuardUntil = 0L
    private var pickerToken = 0
    private var tripWindow: LongRange = 0L..0L
    private var scannedWindows: List<LongRange> = emptyList()
    private var scannedCityNames: List<String> = emptyList()
    private var tripStartMillis = 0L
    private var didPrepare = false
    private var prepareJob: Job? = null
    private var prepareGeneration = 0
    private var routeJob: Job? = null
    private var routeToken = 0
    private var searchJob: Job? = null
    private var createJob: Job? = null
    private var createGeneration = 0
    private var createdWishlistId: String? = null
    private var creditJob: Job? = null
    private var creditChecking = false
    private var creditCheck = 0
    private var didSeeQuotaMismatch = false
    private var draftJob: Job? = null
    private var draftRun = 0
    private val addedPlaceIds = LinkedHashMap<String, String>()
    private var handledInjectionKeys: Set<String> = emptySet()
    private var generationId = UUID.randomUUID().toString()

    fun open(sessionId: Int) {
        // Reopening the same session is skipped only once it is Ready. A different id, or the same
        // id still Loading, resets everything and reloads.
        if (session == sessionId && _uiState.value.phase == WishlistFootprintPickPhase.Ready) return
        session = sessionId
        val nowMillis = System.currentTimeMillis()
        val defaultFrom = wishlistFootprintDefaultStart(nowMillis, zone)
        val defaultTo = wishlistFootprintDefaultEnd(nowMillis, zone)
        // Cached cities let the screen start Ready at once. The background load below still runs
        // and replaces them.
        val cached = loader.peekCities()
        cities = cached ?: emptyList()
        unlocated = emptyList()
        stills = emptyList()
        hiddenRefs = emptySet()
        overrides = emptyMap()
        frames.clear()
        swipeIntent = null
        resetConfirm()
        // The whole state is replaced, so regions, the region query and other earlier fields are
        // dropped. hasVisitCities is false when nothing is cached.
        _uiState.value = WishlistFromFootprintUiState(
            phase = if (cached != null) WishlistFootprintPickPhase.Ready else WishlistFootprintPickPhase.Loading,
            dateFrom = defaultFrom,
            dateTo = defaultTo,
            hasVisitCities = cached?.any { !it.hiddenByUser && it.visits.isNotEmpty() } == true,
        )
        if (cached != null) {
            rebuild()
        }
        viewModelScope.launch {
            val fromCache = withContext(Dispatchers.IO) { loadLibrary() }
            val nameIndex = withContext(Dispatchers.IO) { loadNameIndex() }
            // The two IO loads run one after the other and can outlast this call. If open() ran
            // again with another id meanwhile, these results are discarded.
            if (session != sessionId) return@launch
            if (fromCache != null) {
                cities = fromCache.cities
                unlocated = fromCache.unlocated
                stills = fromCache.stills
                hiddenRefs = fromCache.hiddenRefs
                overrides = fromCache.overridesByCity
                // Координаты ждём, только если нет ни геотегированных фото, ни видимых городов
                // с визитами, а метаданные ещё читаются и GPS не готов.
                val awaitingPlaces = fromCache.stills.isEmpty() &&
                    fromCache.cities.none { !it.hiddenByUser && it.visits.isNotEmpty() } &&
                    placeCoverageStore.snapshot.value.let { it.metadataRunning && !it.gpsReady }
                _uiState.update {
                    it.copy(
                        awaitingPlaces = awaitingPlaces,
                        placesChecklist = awaitingPlaces,
                        awaitingCities = fromCache.awaitingCities,
                        uris = fromCache.uris,
                    )
                }
            } else {
                // With no library result, every waiting flag is cleared so the screen does not
                // wait for places or cities.
                _uiState.update {
                    it.copy(
                        awaitingPlaces = false,
                        placesChecklist = false,
                        awaitingCities = false,
                    )
                }
            }
            // A missing name index becomes an empty index. rebuild() runs on both branches.
            index = nameIndex ?: WishlistCityIndex(emptyList())
            rebuild()
        }
    }

    fun setRegionQuery(value: String) {
        _uiState.update { it.copy(regionQuery = value) }
    }

    fun addRegion() {
        // The query is trimmed, and a blank query changes nothing.
        val region = _uiState.value.regionQuery.trim()
        if (region.isEmpty()) return
        val regions = _uiState.value.regions
        // Duplicate regions are not added again, but the query is cleared either way and rebuild()
        // still runs.
        _uiState.update {
            it.copy(
                regions = if (regions.contains(region)) regions else regions + region,
                regionQuery = "",
            )
        }
        rebuild()
    }

    fun removeRegion(region: String) {
        // Removes every entry equal to region. If it is absent, the list is unchanged but
        // rebuild() still runs.
        _uiState.update { state -> state.copy(regions = state.regions.filter { it != region }) }
        rebuild()
    }

}
