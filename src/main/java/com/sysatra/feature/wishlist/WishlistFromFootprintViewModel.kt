/*
 * Drives a flow that turns the user's photo footprints into a wishlist: picking source rows in a
 * date window, scanning them into clusters, confirming a place for each cluster, optionally
 * generating an AI draft, and finally creating the wishlist with its places. All screen data lives
 * in one MutableStateFlow that every public method changes through copy, while private counters
 * and jobs track background work. Each coroutine captures a generation, run or token number before
 * it suspends and drops its result if that number has moved on. Because resetConfirm, called from
 * open and scan, bumps all of them, it outdates every earlier piece of work at once. Route
 * previews, picker searches, draft generation and creation each keep one job that a newer call
 * cancels or outdates.
 */
package com.sysatra.feature.wishlist

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.feature.common.PlaceCoverageStore
import com.sysatra.feature.wishlist.domain.WishlistCityIndex
import com.sysatra.feature.wishlist.domain.WishlistFootprintCitySource
import com.sysatra.feature.wishlist.domain.WishlistFootprintPickPhase
import com.sysatra.feature.wishlist.domain.WishlistFootprintRowFrame
import com.sysatra.feature.wishlist.domain.WishlistFootprintScanOutcome
import com.sysatra.feature.wishlist.domain.WishlistFootprintSwipeIntent
import com.sysatra.feature.wishlist.domain.WishlistFootprintUnlocatedAsset
import com.sysatra.feature.wishlist.domain.WishlistGpsStill
import com.sysatra.feature.wishlist.domain.wishlistFootprintDefaultEnd
import com.sysatra.feature.wishlist.domain.wishlistFootprintDefaultStart
import com.sysatra.feature.wishlist.domain.wishlistFootprintRouteSpanNeedsNotice
import dagger.hilt.android.lifecycle.HiltViewModel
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
import com.sysatra.feature.wishlist.domain.WishlistAiDraft
import com.sysatra.feature.wishlist.domain.wishlistFootprintCanContinue
import com.sysatra.feature.wishlist.domain.wishlistFootprintDefaultName
import com.sysatra.feature.wishlist.domain.wishlistFootprintEndAfterStart
import com.sysatra.feature.wishlist.domain.wishlistFootprintMetaSeed
import com.sysatra.feature.wishlist.domain.wishlistFootprintPlaceLabel
import com.sysatra.feature.wishlist.domain.wishlistFootprintScannedCityNames
import com.sysatra.feature.wishlist.domain.wishlistFootprintSelections
import com.sysatra.feature.wishlist.domain.wishlistFootprintSwipeApply
import com.sysatra.feature.wishlist.domain.wishlistFootprintSwipeIntent
import com.sysatra.feature.wishlist.domain.wishlistFootprintSwipeRow
import com.sysatra.feature.wishlist.domain.wishlistFootprintSwipeRows
import com.sysatra.feature.wishlist.domain.wishlistFootprintWindow
import java.time.Instant
import com.sysatra.feature.wishlist.domain.WishlistDraftCreditKind
import com.sysatra.feature.wishlist.domain.wishlistAiDraftConfirmAssignments
import com.sysatra.feature.wishlist.domain.wishlistDraftCreditKind
import com.sysatra.feature.wishlist.domain.wishlistDraftHasEnoughCredits
import java.util.concurrent.CancellationException
import com.sysatra.feature.wishlist.domain.validateWishlistDraft
import com.sysatra.feature.wishlist.domain.wishlistFootprintConfirmedPlaces
import com.sysatra.feature.wishlist.domain.wishlistFootprintPlacesStillNeeded
import com.sysatra.feature.wishlist.domain.WishlistFootprintPending
import com.sysatra.feature.wishlist.domain.WishlistFootprintPendingKind
import com.sysatra.feature.wishlist.domain.WishlistFootprintPickerDirection
import com.sysatra.feature.wishlist.domain.WishlistFootprintStationPin
import com.sysatra.feature.wishlist.domain.wishlistFootprintBulkApplies
import com.sysatra.feature.wishlist.domain.wishlistFootprintOrdinals
import com.sysatra.feature.wishlist.domain.wishlistFootprintPickerNeighbor
import com.sysatra.feature.wishlist.domain.WishlistFootprintNearbyRow
import com.sysatra.feature.wishlist.domain.WishlistFootprintPlace
import com.sysatra.feature.wishlist.domain.wishlistFootprintPlace
import com.sysatra.feature.wishlist.domain.wishlistPlaceSearchOutcome
import kotlinx.coroutines.delay
import com.sysatra.feature.wishlist.domain.WishlistFootprintCluster
import com.sysatra.feature.wishlist.domain.WishlistFootprintInjection
import com.sysatra.feature.wishlist.domain.WishlistFootprintSourceRow
import com.sysatra.feature.wishlist.domain.wishlistFootprintInjectionTargets
import com.sysatra.feature.wishlist.domain.wishlistFootprintMergeConfirmed
import com.sysatra.feature.wishlist.domain.wishlistFootprintSourceRows
import com.sysatra.core.model.WishlistAiDraftRequest
import com.sysatra.core.network.ApiException
import com.sysatra.feature.wishlist.domain.WishlistAiDraftFailure
import com.sysatra.feature.wishlist.domain.wishlistAiDraftAnchors
import com.sysatra.feature.wishlist.domain.wishlistAiDraftDateText
import com.sysatra.feature.wishlist.domain.wishlistAiDraftFrom
import com.sysatra.feature.wishlist.domain.wishlistAiDraftRemoteFailure
import com.sysatra.feature.wishlist.domain.wishlistAiDraftSelectedStops
import com.sysatra.feature.wishlist.domain.wishlistDraftCreditInsufficient
import com.sysatra.feature.wishlist.domain.wishlistDraftCreditMismatch
import com.sysatra.feature.wishlist.domain.wishlistDraftExpectedCredits
import com.sysatra.core.model.WishlistRoutePointDto
import com.sysatra.feature.wishlist.domain.wishlistAiDraftCanCreate
import com.sysatra.feature.wishlist.domain.wishlistAiDraftMapStops
import com.sysatra.feature.wishlist.domain.wishlistFootprintMapStops
import com.sysatra.feature.wishlist.domain.wishlistFootprintRouteLegs
import com.sysatra.feature.wishlist.domain.wishlistFootprintStraightLegs
import com.sysatra.feature.wishlist.domain.WishlistFootprintDayGroup
import com.sysatra.feature.wishlist.domain.WishlistFootprintManualSelection
import com.sysatra.feature.wishlist.domain.wishlistFootprintDayGroups
import com.sysatra.feature.wishlist.domain.wishlistFootprintRouteClusters
import com.sysatra.feature.wishlist.domain.wishlistNearbyPlaces

/** Owns selection, scan, prepared clusters and the confirm-stage draft. */
@HiltViewModel
class WishlistFromFootprintViewModel @Inject constructor(
    internal val loader: WishlistFromFootprintLoader,
    internal val cityIndexStore: WishlistCityIndexStore,
    internal val repository: SysaTraRepository,
    internal val mutations: WishlistMutations,
    private val creditLedger: WishlistDraftCreditLedger,
    private val placeCoverageStore: PlaceCoverageStore,
) : ViewModel() {
    /**
     * Single mutable source of the screen state; every change goes through update or a whole new
     * value, and copy keeps any field it does not name.
     */
    internal val _uiState = MutableStateFlow(WishlistFromFootprintUiState())
    /**
     * Read-only view of _uiState for the UI to observe.
     */
    val uiState: StateFlow<WishlistFromFootprintUiState> = _uiState.asStateFlow()

    /**
     * The coverage snapshot is collected for the whole life of viewModelScope, from construction
     * on, whether or not open has been called.
     */
    init {
        // Следим за каждым новым снимком покрытия мест.
        viewModelScope.launch { placeCoverageStore.snapshot.collect(WishlistFootprintCoverageCollector(this@WishlistFromFootprintViewModel)) }
    }

    /**
     * Id of the last opened session; starting at Int.MIN_VALUE means the first open with any other
     * id goes through the full reset.
     */
    private var session = Int.MIN_VALUE
    /**
     * Footprint cities the source rows are built from; open fills it from the loader's cached copy
     * and replaces it when the library load returns.
     */
    private var cities: List<WishlistFootprintCitySource> = emptyList()
    internal var unlocated: List<WishlistFootprintUnlocatedAsset> = emptyList()
    internal var stills: List<WishlistGpsStill> = emptyList()
    /**
     * hiddenRefs and overrides are only passed on to wishlistFootprintSourceRows in rebuild; open
     * empties both before each load.
     */
    private var hiddenRefs: Set<String> = emptySet()
    private var overrides: Map<String, List<String>> = emptyMap()
    /**
     * Its regionNames feeds rebuild as provinceNames; it stays empty until the name index loads,
     * and a null index falls back to an empty one.
     */
    private var index = WishlistCityIndex(emptyList())
    internal val zone: ZoneId = ZoneId.systemDefault()
    /**
     * On-screen frames of source rows keyed by row id, used to hit-test taps and swipes; rebuild
     * drops ids that are no longer shown and open clears it.
     */
    private val frames = LinkedHashMap<String, WishlistFootprintRowFrame>()
    /**
     * Whether the current swipe selects or deselects, decided once in beginSwipe from the first
     * row's state and applied to every row crossed until endSwipe.
     */
    private var swipeIntent: WishlistFootprintSwipeIntent? = null
    /**
     * Last pointer position of the swipe, so continueSwipe can find the rows between the previous
     * point and the current one.
     */
    private var swipeX = 0f
    private var swipeY = 0f
    /**
     * Epoch millis before which toggle ignores taps; Long.MAX_VALUE during a swipe and 350 ms past
     * its end afterwards.
     */
    private var tapGuardUntil = 0L
    /**
     * Bumped when a picker opens or closes and on reset; nearby, search and resolve results carry
     * the value they started with and are dropped on mismatch.
     */
    private var pickerToken = 0
    /**
     * Date window of the last successful scan, taken from the picker start and end when the scan
     * began.
     */
    internal var tripWindow: LongRange = 0L..0L
    /**
     * Time windows of every selected row in the last scan; its earliest start becomes
     * tripStartMillis, and it decides the route span notice.
     */
    internal var scannedWindows: List<LongRange> = emptyList()
    private var scannedCityNames: List<String> = emptyList()
    private var tripStartMillis = 0L
    /**
     * Keeps prepare to at most one run per scan generation; only resetConfirm sets it back to
     * false.
     */
    private var didPrepare = false
    private var prepareJob: Job? = null
    /**
     * Incremented by resetConfirm; scan results, prepare and injections compare their captured
     * value with it and are ignored once it has changed.
     */
    internal var prepareGeneration = 0
    private var routeJob: Job? = null
    /**
     * Shared by refreshRoute and refreshDraftRoute, so whichever of them started last is the only
     * one allowed to write routeLegs.
     */
    private var routeToken = 0
    private var searchJob: Job? = null
    private var createJob: Job? = null
    /**
     * Captured by createList and createFromDraft; resetConfirm increments it, so a running create
     * stops at its next check.
     */
    internal var createGeneration = 0
    /**
     * Id of the wishlist made by an earlier attempt; reused so that a retry adds places instead of
     * creating a second list, and cleared by resetConfirm and regenerateDraft.
     */
    internal var createdWishlistId: String? = null
    private var creditJob: Job? = null
    /**
     * creditChecking blocks requestAiDraft while a check runs; creditCheck numbers the checks so
     * that only the newest one clears the flag.
     */
    private var creditChecking = false
    private var creditCheck = 0
    /**
     * Set when the server reports a credit mismatch; it makes retryDraft go back through the
     * credit check instead of resending directly.
     */
    private var didSeeQuotaMismatch = false
    private var draftJob: Job? = null
    /**
     * Number of the latest draft generation; a run writes state only while this still equals the
     * value it took.
     */
    private var draftRun = 0
    /** source key -> id of the place added to the wishlist */
    internal val addedPlaceIds = LinkedHashMap<String, String>()
    /**
     * Injection candidate keys already merged into confirmed, so a later partial injection applies
     * only keys it has not seen.
     */
    private var handledInjectionKeys: Set<String> = emptySet()
    /**
     * clientGenerationId sent with each draft request; kept for a retry of the same attempt and
     * replaced after a success, on regenerate and on reset.
     */
    private var generationId = UUID.randomUUID().toString()

    /**
     * Resets the flow for a session and loads the footprint library. Reopening the same session
     * while the pick phase is Ready keeps all state. Otherwise the picker gets the default window
     * around now. Cached cities show at once with phase Ready; with no cache the phase stays
     * Loading until the background load finishes and rebuild runs.
     */
    fun open(sessionId: Int) {
        if (session == sessionId && _uiState.value.phase == WishlistFootprintPickPhase.Ready) return
        session = sessionId
        val nowMillis = System.currentTimeMillis()
        val defaultFrom = wishlistFootprintDefaultStart(nowMillis, zone)
        val defaultTo = wishlistFootprintDefaultEnd(nowMillis, zone)
        val cached = loader.peekCities()
        cities = cached ?: emptyList()
        unlocated = emptyList()
        stills = emptyList()
        hiddenRefs = emptySet()
        overrides = emptyMap()
        frames.clear()
        swipeIntent = null
        // resetConfirm also cancels the stored jobs and bumps all counters, so work from an
        // earlier session cannot land in the new state.
        resetConfirm()
        // Replaces the whole state instead of copying it, so regions, selection, scan results and
        // drafts from before are all dropped.
        _uiState.value = WishlistFromFootprintUiState(
            phase = if (cached != null) WishlistFootprintPickPhase.Ready else WishlistFootprintPickPhase.Loading,
            startMillis = defaultFrom,
            endMillis = defaultTo,
            hasAnyFootprints = cached?.any { !it.hiddenByUser && it.visits.isNotEmpty() } == true,
        )
        if (cached != null) {
            rebuild()
        }
        viewModelScope.launch {
            // Both loads run one after the other on the IO dispatcher, and either may return null.
            val fromCache = withContext(Dispatchers.IO) { WishlistFromFootprintLibraryLoad(this@WishlistFromFootprintViewModel)(this) }
            val nameIndex = withContext(Dispatchers.IO) { WishlistFromFootprintCityIndexLoad(this@WishlistFromFootprintViewModel)(this) }
            // Drops the results if open was called with another session id during the loads.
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
                        awaitingCities = fromCache.awaitingCities,
                        uris = fromCache.uris,
                    )
                }
            } else {
                // Without library data both awaiting flags are cleared so the UI does not keep
                // waiting; cities keep the cached or empty list.
                _uiState.update {
                    it.copy(
                        awaitingPlaces = false,
                        awaitingCities = false,
                    )
                }
            }
            // rebuild runs in both branches, which also moves the phase from Loading to Ready.
            index = nameIndex ?: WishlistCityIndex(emptyList())
            rebuild()
        }
    }

    fun setRegionQuery(value: String) {
        _uiState.update { it.copy(regionQuery = value) }
    }

    /**
     * Trims the query and adds it as a region unless it is blank or already present; the query is
     * cleared either way. Example: "  Kyoto " adds "Kyoto", and adding "Kyoto" again leaves
     * regions unchanged.
     */
    fun addRegion() {
        val region = _uiState.value.regionQuery.trim()
        if (region.isEmpty()) return
        val regions = _uiState.value.regions
        _uiState.update {
            it.copy(
                regions = if (regions.contains(region)) regions else regions + region,
                regionQuery = "",
            )
        }
        // Regions change which rows rebuild produces, so the selection is trimmed to the new rows.
        rebuild()
    }

    /**
     * Removes every equal entry; rebuild then derives the rows again and trims the selection.
     */
    fun removeRegion(region: String) {
        _uiState.update { state -> state.copy(regions = state.regions.filter { it != region }) }
        rebuild()
    }

  /** Days captured during the current scan, pinned to the regions when it ends. */
  private val sessionDays = LinkedHashSet<Long>()

  /**
   * Moving the start also replaces the end with wishlistFootprintEndAfterStart(millis), so an end
   * chosen earlier is lost; setEnd changes only the end.
   */
  fun setStart(millis: Long) {
    _uiState.update { it.copy(startMillis = millis, endMillis = wishlistFootprintEndAfterStart(millis, zone)) }
    rebuild()
  }

  fun setEnd(millis: Long) {
    _uiState.update { it.copy(endMillis = millis) }
    rebuild()
  }

  /**
   * Taps that fall on no remembered row frame do nothing.
   */
  fun tapAt(x: Float, y: Float) {
    wishlistFootprintSwipeRow(x, y, frames)?.let(::toggle)
  }

  /**
   * Flips one row's selection, e.g. {a} toggled on a gives {} and toggled on b gives {a, b}. It is
   * ignored while a swipe is armed and until tapGuardUntil, so the touch that ended a swipe does
   * not also toggle a row.
   */
  fun toggle(rowId: String) {
    val state = _uiState.value
    if (state.swipeArmed || System.currentTimeMillis() < tapGuardUntil) return
    val selected = state.selected.toMutableSet()
    if (!selected.add(rowId)) selected.remove(rowId)
    _uiState.update { it.copy(selected = selected) }
  }

  /**
   * If every shown row is selected, clears the selection; otherwise selects all shown rows.
   * Example: rows {a, b} with selected {a} gives {a, b}, and with {a, b} gives {}. With no rows
   * the selection becomes empty.
   */
  fun toggleAll() {
    val ids = _uiState.value.rows.map { it.id }.toSet()
    val allSelected = ids.isNotEmpty() && _uiState.value.selected.containsAll(ids)
    _uiState.update { it.copy(selected = if (allSelected) emptySet() else ids) }
  }

  /**
   * Called for each laid-out row; a later frame for the same id overwrites the earlier one.
   */
  fun rememberFrame(rowId: String, frame: WishlistFootprintRowFrame) { frames[rowId] = frame }

  /**
   * Starts a swipe only when the touch lands on a row; the intent comes from whether that row is
   * already selected, and that first row is painted at once.
   */
  fun beginSwipe(x: Float, y: Float) {
    val rowId = wishlistFootprintSwipeRow(x, y, frames) ?: return
    swipeIntent = wishlistFootprintSwipeIntent(rowId in _uiState.value.selected)
    swipeX = x
    swipeY = y
    // Blocks taps until the swipe ends.
    tapGuardUntil = Long.MAX_VALUE
    _uiState.update { it.copy(swipeArmed = true) }
    paint(rowId)
  }

  /**
   * Rows between the previous and current point are found from frames; the point is stored even
   * when no row was crossed, so the next segment starts from here.
   */
  fun continueSwipe(x: Float, y: Float) {
    val intent = swipeIntent ?: return
    val rowIds = wishlistFootprintSwipeRows(swipeX, swipeY, x, y, frames)
    swipeX = x
    swipeY = y
    if (rowIds.isEmpty()) return
    val selected = _uiState.value.selected.toMutableSet()
    // Applies the intent to every crossed row, without short-circuiting.
    val changed = rowIds.fold(false) { current, rowId ->
      wishlistFootprintSwipeApply(rowId, intent, selected) || current
    }
    // State is written only if some row actually changed.
    if (changed) _uiState.update { it.copy(selected = selected, swipeArmed = true) }
  }

  /**
   * A call with no armed swipe leaves the guard and the intent untouched.
   */
  fun endSwipe() {
    if (_uiState.value.swipeArmed) {
      swipeIntent = null
      // Swallows the tap that trails the end of a swipe.
      tapGuardUntil = System.currentTimeMillis() + 350L
      _uiState.update { it.copy(swipeArmed = false) }
    }
  }

  /**
   * Turns the selected rows into selections and starts a scan; it does nothing with no selections
   * or while a scan runs. Otherwise the previous confirm stage is wiped and the scan runs in a
   * coroutine, whose outcome either moves the step to NoGps or stores the clusters and starts
   * prepare. unknownPlaceName is handed to wishlistFootprintSelections.
   */
  fun scan(unknownPlaceName: String) {
    val state = _uiState.value
    val selections = wishlistFootprintSelections(state.rows, state.selected, unknownPlaceName, zone)
    if (selections.isEmpty() || state.step == WishlistFootprintStep.Scanning) return
    // resetConfirm increments prepareGeneration before it is captured below, so this scan owns the
    // new generation.
    resetConfirm()
    val windows = selections.flatMap { it.windows }
    scannedWindows = windows
    scannedCityNames = wishlistFootprintScannedCityNames(selections)
    // Earliest window start among the selections, falling back to the picker start when there are
    // no windows. Example: windows starting at 1000 and 400 give 400.
    tripStartMillis = windows.minOfOrNull { it.first } ?: state.startMillis
    val generation = prepareGeneration
    // Computed before the scan, so tripWindow reflects the dates chosen when the scan started and
    // not any change made while it ran.
    val range = wishlistFootprintWindow(state.startMillis, state.endMillis, zone)
    _uiState.update {
      it.copy(
        step = WishlistFootprintStep.Scanning,
        swipeArmed = false,
        draft = WishlistAiDraft(),
      )
    }
    viewModelScope.launch {
      val outcome = WishlistFromFootprintScanTask(selections, this@WishlistFromFootprintViewModel)(this)
      // A scan overtaken by a newer prepare generation is dropped.
      if (generation != prepareGeneration) return@launch
      when (outcome) {
        WishlistFootprintScanOutcome.NoGps -> _uiState.update { it.copy(step = WishlistFootprintStep.NoGps) }
        is WishlistFootprintScanOutcome.Ready -> {
          tripWindow = range
          _uiState.update {
            it.copy(
              step = WishlistFootprintStep.ConfirmHold,
              hasScan = true,
              scannedClusters = outcome.clusters,
              unlocatedDays = outcome.unlocated,
              routeSpanNotice = wishlistFootprintRouteSpanNeedsNotice(scannedWindows, zone),
            )
          }
          // Passing the same generation lets prepare refuse when another scan or open has begun in
          // the meantime.
          prepare(outcome.clusters, generation)
        }
      }
    }
  }

  /**
   * Only moves the step; scan results and confirmations stay, so showConfirm can return to them
   * without a rescan.
   */
  fun backToPick() { _uiState.update { it.copy(step = WishlistFootprintStep.Pick, fieldError = null) } }
  /**
   * Returns to confirmation for an existing scan and starts prepare if it has not yet run for the
   * current generation.
   */
  fun showConfirm() {
    val state = _uiState.value
    if (!state.hasScan) return
    _uiState.update { it.copy(step = WishlistFootprintStep.ConfirmHold) }
    if (!didPrepare) prepare(state.scannedClusters, prepareGeneration)
  }

  /**
   * Moves to the Meta step once saving is off and wishlistFootprintCanContinue accepts the route
   * clusters with the current confirmations. The default name is built from a label of scanned
   * city names and regions plus the month of the trip start. wishlistFootprintMetaSeed then
   * chooses between the current name, the earlier seed, the AI title and this default. The route
   * is switched on every time.
   */
  fun continueConfirmed(withPlace: String, monthOnly: String) {
    val state = _uiState.value
    if (state.saving || !wishlistFootprintCanContinue(routeClusters(state), state.confirmed, state.ignored)) return
    // Month of tripStartMillis in the device zone, from 1 to 12.
    val month = Instant.ofEpochMilli(tripStartMillis).atZone(zone).monthValue
    val defaultName = wishlistFootprintDefaultName(
      wishlistFootprintPlaceLabel(scannedCityNames, state.regions),
      month,
      withPlace,
      monthOnly,
    )
    // Without a draft (blank title and no stops) the Meta step is seeded from the default name.
    val hasDraft = !(state.draft.title.isBlank() && state.draft.stops.isEmpty())
    val seed = wishlistFootprintMetaSeed(
      currentName = state.metaName,
      previouslySeededName = state.seededName,
      aiTitle = if (hasDraft) state.draft.title else "",
      aiIntro = if (hasDraft) state.draft.intro else state.metaIntro,
      fallbackName = defaultName,
    )
    _uiState.update {
      it.copy(step = WishlistFootprintStep.Meta, fieldError = null, metaName = seed.name, metaIntro = seed.description, seededName = seed.seededName, routeEnabled = true)
    }
  }

  /**
   * Ignored while saving, so a running create is not left behind a different step.
   */
  fun backToConfirm() {
    if (!_uiState.value.saving) _uiState.update { it.copy(step = WishlistFootprintStep.ConfirmHold) }
  }

  fun setMetaName(value: String) {
    if (!_uiState.value.saving) _uiState.update { it.copy(metaName = value) }
  }

  fun setMetaIntro(value: String) {
    if (!_uiState.value.saving) _uiState.update { it.copy(metaIntro = value) }
  }

  /**
   * Switching the route on in the AI preview rebuilds the draft legs; switching it off leaves the
   * current legs as they are.
   */
  fun setRouteEnabled(enabled: Boolean) {
    if (_uiState.value.saving || _uiState.value.generatingDraft) return
    _uiState.update { it.copy(routeEnabled = enabled) }
    if (enabled && _uiState.value.step == WishlistFootprintStep.AiPreview) {
      refreshDraftRoute()
    }
  }

    fun setCategory(wire: String) {
        if (_uiState.value.saving || _uiState.value.generatingDraft) return
        // categoryPicked records that the user chose a category explicitly.
        _uiState.update { it.copy(categoryWire = wire, categoryPicked = true) }
    }

    fun setDraftTitle(value: String) {
        if (_uiState.value.saving || _uiState.value.generatingDraft) return
        _uiState.update { it.copy(fieldError = null, draft = it.draft.copy(title = value)) }
    }

    fun setDraftIntro(value: String) {
        if (_uiState.value.saving || _uiState.value.generatingDraft) return
        _uiState.update { it.copy(fieldError = null, draft = it.draft.copy(intro = value)) }
    }

    /**
     * An out-of-range index is ignored; after a removal the draft legs are computed again from the
     * remaining stops.
     */
    fun removeDraftStop(index: Int) {
        val s = _uiState.value
        if (s.saving || s.generatingDraft || index !in s.draft.stops.indices) return
        _uiState.update { state ->
            state.copy(draft = state.draft.copy(stops = state.draft.stops.filterIndexed { i, _ -> i != index }))
        }
        refreshDraftRoute()
    }

    fun dismissCreditConfirm() {
        _uiState.update { it.copy(creditConfirm = false) }
    }

    /**
     * Acts only while the confirmation flag is set; confirming starts a new generation with a
     * fresh client id.
     */
    fun confirmCreditSpend() {
        if (!_uiState.value.creditConfirm) return
        _uiState.update { it.copy(creditConfirm = false) }
        regenerateDraft()
    }

    fun dismissRecharge() {
        _uiState.update { it.copy(showRecharge = false) }
    }

    /**
     * Checks credits before an AI draft. It is blocked while a draft is generating, a confirmation
     * or recharge prompt is showing, another check runs, or no scan exists. The free count decides
     * the kind, and a paid draft also fetches the server balance. A known balance that is too low
     * opens recharge; otherwise creditConfirm is set with kind, free count and balance, and
     * confirmCreditSpend goes on from there.
     */
    fun requestAiDraft() {
        val s = _uiState.value
        if (s.generatingDraft || s.creditConfirm || s.showRecharge || creditChecking || !s.hasScan) return
        val check = ++creditCheck
        creditChecking = true
        // Cancelling an older check cannot leave the flag wrong, because only the check whose
        // number matches clears creditChecking.
        creditJob?.cancel()
        creditJob = viewModelScope.launch {
            try {
                val freeRemaining = creditLedger.freeRemaining()
                val kind = wishlistDraftCreditKind(freeRemaining)
                var remaining: Int? = null
                if (kind == WishlistDraftCreditKind.Paid) {
                    // A failed quota lookup leaves the balance unknown and still allows confirming.
                    remaining = try {
                        repository.fetchCaptionQuota().creditsRemaining
                    } catch (e: CancellationException) {
                        throw e
                    } catch (_: Exception) {
                        null
                    }
                    if (remaining != null && !wishlistDraftHasEnoughCredits(remaining)) {
                        _uiState.update {
                            it.copy(creditBalance = remaining, showRecharge = true)
                        }
                        return@launch
                    }
                }
                _uiState.update {
                    it.copy(
                        creditConfirm = true,
                        creditKind = kind,
                        creditFreeRemaining = freeRemaining,
                        creditBalance = remaining,
                    )
                }
            } finally {
                // resetConfirm bumps creditCheck and clears the flag itself, so an old check that
                // finishes later leaves a newer check's flag alone.
                if (check == creditCheck) creditChecking = false
            }
        }
    }

    /**
     * After a credit mismatch the ledger has been marked exhausted, so the retry goes back through
     * the credit check and may ask again; otherwise it resends with the unchanged generationId.
     */
    fun retryDraft() {
        if (didSeeQuotaMismatch) {
            requestAiDraft()
        } else {
            generateDraft(rotateId = false)
        }
    }

    /**
     * Starts a fresh draft: a new client id, and the created wishlist and added places are
     * forgotten so that a later createList makes a new list.
     */
    fun regenerateDraft() {
        if (_uiState.value.generatingDraft) return
        didSeeQuotaMismatch = false
        generationId = UUID.randomUUID().toString()
        createdWishlistId = null
        addedPlaceIds.clear()
        generateDraft(rotateId = false)
    }

    /**
     * Copies the draft's stops back into confirmation: wishlistAiDraftConfirmAssignments maps
     * stops to route clusters, and each assigned cluster gets that place and leaves the ignored
     * set. Confirmations of other clusters stay. It then returns to ConfirmHold, closes the picker
     * and refreshes the route.
     */
    fun applyDraftBack() {
        val s = _uiState.value
        if (s.saving || s.generatingDraft) return
        val assignments = wishlistAiDraftConfirmAssignments(s.draft.stops, routeClusters(s))
        val confirmed = s.confirmed.toMutableMap()
        val ignored = s.ignored.toMutableSet()
        assignments.forEach { (clusterId, place) ->
            confirmed[clusterId] = place
            ignored.remove(clusterId)
        }
        _uiState.update { state ->
            state.copy(
                step = WishlistFootprintStep.ConfirmHold,
                confirmed = confirmed,
                ignored = ignored,
                picker = null,
            )
        }
        refreshRoute()
    }

    fun clearQuota() {
        _uiState.update { it.copy(quota = null) }
    }

    fun consumeFinished() {
        _uiState.update { it.copy(finishedId = null) }
    }

    /**
     * Checks the draft, then creates the wishlist (once) and adds the confirmed
     * footprint places that are still missing from it.
     */
    fun createList(needPlaceMessage: String) {
        val current = _uiState.value
        if (current.saving) return
        // A blank name returns silently without an error; other invalid input sets fieldError from
        // validateWishlistDraft.
        val name = current.metaName.trim()
        if (name.isEmpty()) return
        val intro = current.metaIntro.trim()
        val category = current.categoryWire
        val routeOn = current.routeEnabled
        val nameError = validateWishlistDraft(name, intro, category)
        if (nameError != null) {
            _uiState.update { it.copy(fieldError = nameError) }
            return
        }
        // The job applies results only while createGeneration still equals this value;
        // resetConfirm increments it.
        val gen = createGeneration
        _uiState.update {
            it.copy(
                saving = true,
                fieldError = null,
                saveError = null,
                quota = null,
            )
        }
        createJob = viewModelScope.launch {
            try {
                // Waits for prepare so that the injected clusters and confirmations it adds are in
                // the state read next.
                prepareJob?.join()
                if (gen != createGeneration) return@launch
                val snapshot = _uiState.value
                val clusters = routeClusters(snapshot)
                // An empty result ends the save with needPlaceMessage before anything is created.
                val places =
                    wishlistFootprintConfirmedPlaces(clusters, snapshot.confirmed, snapshot.ignored)
                if (gen != createGeneration) return@launch
                if (places.isEmpty()) {
                    _uiState.update {
                        it.copy(saving = false, saveError = needPlaceMessage)
                    }
                    return@launch
                }
                // Only the first successful attempt creates the wishlist; a retry after a later
                // failure reuses its id.
                var wishlistId = createdWishlistId
                if (wishlistId == null) {
                    val wishlist =
                        mutations.create(
                            wishlistWriteRequest(name, intro, category, routeOn),
                        )
                    wishlistId = wishlist.id
                    createdWishlistId = wishlistId
                }
                // Only places whose sourceKey is not yet in addedPlaceIds are sent. Example: three
                // places, two added before an error; the retry sends only the third.
                for (place in wishlistFootprintPlacesStillNeeded(places, addedPlaceIds.keys)) {
                    if (gen != createGeneration) return@launch
                    val added = mutations.addPlace(wishlistId, place.toWriteRequest())
                    if (gen != createGeneration) return@launch
                    addedPlaceIds[place.sourceKey] = added.id
                }
                // Ids in the order of places; a size mismatch means some place has no id yet, and
                // this is reported with needPlaceMessage.
                val orderedIds = places.mapNotNull { addedPlaceIds[it.sourceKey] }
                if (orderedIds.size != places.size) {
                    _uiState.update {
                        it.copy(saving = false, saveError = needPlaceMessage)
                    }
                    return@launch
                }
                // 路线模式下保存顺序
                if (routeOn && orderedIds.size > 1) {
                    // A single place needs no ordering, so the call is skipped then.
                    mutations.reorderPlaces(wishlistId, orderedIds)
                }
                if (gen != createGeneration) return@launch
                _uiState.update {
                    it.copy(saving = false, finishedId = wishlistId)
                }
            } catch (cause: CancellationException) {
                // Cancellation is rethrown so that a cancelled job is not shown as a save error.
                throw cause
            } catch (cause: Exception) {
                if (gen != createGeneration) return@launch
                // A quota recovery replaces the plain error; other failures show the exception
                // message, or empty text when it has none.
                val quota = wishlistQuotaRecoveryOf(cause)
                _uiState.update {
                    if (quota != null) {
                        it.copy(saving = false, quota = quota, saveError = null)
                    } else {
                        it.copy(saving = false, saveError = cause.message.orEmpty())
                    }
                }
            }
        }
    }

    // ---- UI intents ---------------------------------------------------------------

    fun toggleCollapsed(groupId: String) {
        // Flips one day group's collapsed flag inside update, so it works on the latest set.
        _uiState.update {
            val next = it.collapsedGroups.toMutableSet()
            if (!next.add(groupId)) next.remove(groupId)
            it.copy(collapsedGroups = next)
        }
    }

    /**
     * Flips the ignored flag, marks a non-empty draft stale and recomputes the route with or
     * without that cluster.
     */
    fun toggleIgnore(clusterId: String) {
        _uiState.update {
            val next = it.ignored.toMutableSet()
            if (!next.add(clusterId)) next.remove(clusterId)
            it.copy(ignored = next).notingDraftStale()
        }
        refreshRoute()
    }

    /** Adopts the stations of one day that [wishlistFootprintBulkApplies] accepts; does nothing while a bulk adoption runs. */
    fun bulkAdopt(groupId: String) {
        val state = _uiState.value
        // Only one bulk adoption runs at a time.
        if (state.bulkGroupId != null) return
        val group = dayGroups(state).firstOrNull { it.id == groupId } ?: return
        val targets = group.stations.filter {
            wishlistFootprintBulkApplies(it.id, state.confirmed.keys, state.ignored)
        }
        // A day where no station qualifies changes nothing.
        if (targets.isEmpty()) return
        _uiState.update { it.copy(bulkGroupId = groupId, bulkNoticeGroupId = null, bulkNoticeCount = 0) }
        viewModelScope.launch {
            bulkAdoptFootprints(targets, groupId)
        }
    }

    // ---- Picker -------------------------------------------------------------------

    fun openPicker(targetId: String) {
        // Opens the place picker for a route cluster or, when no cluster has that id, for an
        // unlocated day. Ignored targets and targets without media do nothing. Pins for the target
        // and the previous and next stations of its day are built only for clusters, so an
        // unlocated day has no pins, no anchor and no nearby load.
        val state = _uiState.value
        if (targetId in state.ignored) return
        val routeClusters = routeClusters(state)
        val cluster = routeClusters.firstOrNull { it.id == targetId }
        val unlocated = state.unlocatedDays.firstOrNull { it.id == targetId && cluster == null }
        val media = cluster?.media ?: unlocated?.media ?: return

        val group = dayGroups(state).firstOrNull { g -> g.stations.any { it.id == targetId } }
        val stations = group?.stations ?: emptyList()
        val ordinals = wishlistFootprintOrdinals(routeClusters)
        val neighbors = buildList {
            if (cluster != null) {
                // The target's own pin uses the cluster's coordinates, while neighbor pins use
                // confirmed coordinates when present; a missing ordinal becomes 0.
                add(WishlistFootprintStationPin(
                    cluster.id, cluster.latitude, cluster.longitude, ordinals[cluster.id] ?: 0,
                ))
                wishlistFootprintPickerNeighbor(
                    targetId, stations, state.ignored, WishlistFootprintPickerDirection.Previous,
                )?.let { add(stationPin(it, state.confirmed, ordinals)) }
                wishlistFootprintPickerNeighbor(
                    targetId, stations, state.ignored, WishlistFootprintPickerDirection.Next,
                )?.let { add(stationPin(it, state.confirmed, ordinals)) }
            }
        }

        // A new token outdates any nearby, search or resolve result still coming for the previous
        // picker.
        val token = ++pickerToken
        searchJob?.cancel()
        _uiState.update {
            it.copy(picker = WishlistFootprintPickerState(
                targetId = targetId,
                fallbackTitle = cluster?.cityName ?: "",
                media = media,
                stationPins = neighbors,
                anchorLatitude = cluster?.latitude,
                anchorLongitude = cluster?.longitude,
                pending = state.confirmed[targetId]?.let {
                    WishlistFootprintPending(WishlistFootprintPendingKind.Committed, null, it)
                },
                canPrevious = wishlistFootprintPickerNeighbor(
                    targetId, stations, state.ignored, WishlistFootprintPickerDirection.Previous,
                ) != null,
                canNext = wishlistFootprintPickerNeighbor(
                    targetId, stations, state.ignored, WishlistFootprintPickerDirection.Next,
                ) != null,
            ))
        }
        val centerLatitude = cluster?.latitude
        val centerLongitude = cluster?.longitude
        if (centerLatitude != null && centerLongitude != null) {
            loadNearby(token, centerLatitude, centerLongitude)
        }
    }

    /**
     * Bumping the token discards nearby and resolve results in flight that would otherwise write
     * into a later picker.
     */
    fun closePicker() {
        searchJob?.cancel()
        pickerToken += 1
        _uiState.update { it.copy(picker = null) }
    }

    fun setPickerMap(showMap: Boolean) {
        _uiState.update { st -> st.picker?.let { st.copy(picker = it.copy(showMap = showMap)) } ?: st }
    }

    /**
     * Each keystroke cancels the previous search, so with the 300 ms delay only a pause in typing
     * sends a request. Blank text clears the results without a request. Results are kept only if
     * the picker token is unchanged and the trimmed query still matches. Example: "cafe" then
     * "cafe " within 300 ms cancels the first job, and the second searches "cafe".
     */
    fun setPickerQuery(value: String) {
        val picker = _uiState.value.picker ?: return
        searchJob?.cancel()
        if (value.isBlank()) {
            _uiState.update { it.copy(picker = it.picker?.copy(query = value, searchResults = emptyList(), searching = false)) }
            return
        }
        _uiState.update { it.copy(picker = it.picker?.copy(query = value, searching = true)) }
        val token = pickerToken
        // The search is centered on the anchor coordinates, which are null for an unlocated day.
        val lat = picker.anchorLatitude
        val lng = picker.anchorLongitude
        val boundedQuery = value.trim()

        searchJob = viewModelScope.launch {
            val places = try {
                // Debounce typing before querying.
                delay(300)
                val payload = repository.searchPOIs(lat, lng, boundedQuery, null)
                val outcome = wishlistPlaceSearchOutcome(items = payload.items)
                outcome.candidates.map { it.wishlistFootprintPlace() }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                emptyList<WishlistFootprintPlace>()
            }
            if (token != pickerToken) return@launch
            _uiState.update { state ->
                val current = state.picker ?: return@update state
                if (current.query.trim() != boundedQuery) state
                else state.copy(picker = current.copy(searchResults = places, searching = false))
            }
        }
    }

    /**
     * Shows the nearby row as pending at once, with an empty id and the row's coordinates, then
     * resolves full details. The details apply only if the picker token is unchanged and the
     * pending choice is still this Nearby row; a null or failed resolution keeps the preliminary
     * place.
     */
    fun selectNearby(row: WishlistFootprintNearbyRow) {
        val token = pickerToken
        _uiState.update {
            it.copy(picker = it.picker?.copy(
                pending = WishlistFootprintPending(
                    WishlistFootprintPendingKind.Nearby,
                    row.id,
                    WishlistFootprintPlace("", row.name, row.latitude, row.longitude, address = row.address),
                )
            ))
        }
        viewModelScope.launch {
            val detail = try {
                repository.resolvePoi(row.name, row.latitude, row.longitude)?.wishlistFootprintPlace()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) { null } ?: return@launch
            if (token != pickerToken) return@launch
            _uiState.update { state ->
                val picker = state.picker ?: return@update state
                val pending = picker.pending ?: return@update state
                if (pending.kind != WishlistFootprintPendingKind.Nearby || pending.rowId != row.id) return@update state
                state.copy(picker = picker.copy(pending = pending.copy(place = detail)))
            }
        }
    }

    /**
     * A search result becomes pending directly, with no second request.
     */
    fun selectSearch(place: WishlistFootprintPlace) {
        _uiState.update {
            it.copy(picker = it.picker?.copy(
                pending = WishlistFootprintPending(WishlistFootprintPendingKind.Search, null, place)
            ))
        }
    }

    /**
     * Only a pending place marked identified is committed; it replaces any earlier confirmation
     * for the target, closes the picker and refreshes the route.
     */
    fun confirmPicker() {
        val picker = _uiState.value.picker ?: return
        val pending = picker.pending ?: return
        if (!pending.place.identified) return
        _uiState.update {
            val confirmed = it.confirmed.toMutableMap().apply { put(picker.targetId, pending.place) }
            it.copy(picker = null, confirmed = confirmed).notingDraftStale()
        }
        refreshRoute()
    }

    /**
     * Only video items of the current picker can play; anything else leaves the state unchanged.
     */
    fun playPickerMedia(mediaId: String) = _uiState.update { state ->
        val picker = state.picker ?: return@update state
        val media = picker.media.firstOrNull { it.id == mediaId }
        if (media == null || !media.isVideo) return@update state
        state.copy(picker = picker.copy(playingMediaId = mediaId))
    }

    fun stopPickerPlayback() = _uiState.update { state ->
        val picker = state.picker ?: return@update state
        state.copy(picker = picker.copy(playingMediaId = null))
    }

    /**
     * Neighbors come from the day group that holds the current target; with no neighbor in that
     * direction nothing happens, otherwise the picker reopens on it with a fresh token.
     */
    fun movePicker(direction: WishlistFootprintPickerDirection) {
        val state = _uiState.value
        val picker = state.picker ?: return
        val grouped = dayGroups(state)
        val stations = grouped.firstOrNull { group -> picker.targetId in group.stations.map { it.id } }?.stations.orEmpty()
        val target = wishlistFootprintPickerNeighbor(
            picker.targetId,
            stations,
            state.ignored,
            direction,
        ) ?: return
        openPicker(target.id)
    }

    /**
     * Applies the swipe intent to one row and writes state only if that row changed.
     */
    private fun paint(rowId: String) {
        val intent = swipeIntent ?: return
        val next = _uiState.value.selected.toMutableSet()
        if (wishlistFootprintSwipeApply(rowId, intent, next)) {
            _uiState.update { it.copy(selected = next) }
        }
    }

    /**
     * Recomputes source rows from cities, regions, window, unlocated assets, hidden refs and
     * overrides. The selection is intersected with the new rows, e.g. selected {a, b} with visible
     * {b, c} gives {b}. The phase becomes Ready whatever it was before.
     */
    private fun rebuild() {
        val current = _uiState.value
        val range = wishlistFootprintWindow(current.startMillis, current.endMillis, zone)
        val nextRows = wishlistFootprintSourceRows(
            cities = cities,
            regions = current.regions,
            window = range,
            unlocated = unlocated,
            hiddenRefs = hiddenRefs,
            overridesByCity = overrides,
            provinceNames = index::regionNames,
            zone = zone,
        )
        val visible = nextRows.map(WishlistFootprintSourceRow::id).toSet()
        // Forget frames of rows that are no longer shown.
        frames.keys.retainAll(visible)
        _uiState.update {
            it.copy(
                rows = nextRows,
                selected = it.selected intersect visible,
                phase = WishlistFootprintPickPhase.Ready,
                hasAnyFootprints = cities.any { !it.hiddenByUser && it.visits.isNotEmpty() },
            )
        }
    }
    /**
     * Cancels the jobs this class stores; viewModelScope itself is cancelled when the view model
     * is cleared.
     */
    override fun onCleared() {
        prepareJob?.cancel()
        routeJob?.cancel()
        searchJob?.cancel()
        createJob?.cancel()
        draftJob?.cancel()
        creditJob?.cancel()
    }

    /**
     * Outdates all work from an earlier scan or session. It bumps the generation, run, check,
     * route and picker counters and cancels every stored job. It forgets scan windows and
     * injection keys and drops the created wishlist, so the next create starts a new one. The UI
     * state is not touched here; callers replace or update it.
     */
    private fun resetConfirm() {
        prepareGeneration++
        prepareJob?.cancel()
        routeJob?.cancel()
        searchJob?.cancel()
        createJob?.cancel()
        draftJob?.cancel()
        creditJob?.cancel()
        draftRun++
        generationId = UUID.randomUUID().toString()
        didSeeQuotaMismatch = false
        creditChecking = false
        creditCheck++
        routeToken++
        pickerToken++
        didPrepare = false
        handledInjectionKeys = emptySet()
        scannedWindows = emptyList()
        scannedCityNames = emptyList()
        tripStartMillis = 0L
        createdWishlistId = null
        addedPlaceIds.clear()
        createGeneration++
    }

    /**
     * Runs once per scan generation and captures the trip window and the current confirmations as
     * manual selections at call time, so later confirmations are not seen by this run. createList
     * and generateDraft join the stored job before they read state.
     */
    internal fun prepare(scanned: List<WishlistFootprintCluster>, generation: Int) {
        if (didPrepare || generation != prepareGeneration) return
        didPrepare = true
        val window = tripWindow
        val manual = manualSelections()
        prepareJob = viewModelScope.launch {
            WishlistFromFootprintPrepare(generation, this@WishlistFromFootprintViewModel, window, scanned, manual)(this)
        }
    }

    /**
     * Merges an injection into the state for the current generation only. With rewritingAll,
     * injected clusters are replaced and all candidate keys count as handled; otherwise only
     * targets not handled before are added and remembered. The generation is checked again inside
     * update, since it may change before the update runs. The route is refreshed whenever the
     * first check passes, even when no target was new.
     */
    internal fun applyInjection(injection: WishlistFootprintInjection, rewritingAll: Boolean, generation: Int) {
        if (generation != prepareGeneration) return
        val targets = wishlistFootprintInjectionTargets(injection, handledInjectionKeys, rewritingAll)
        if (rewritingAll) {
            handledInjectionKeys = injection.candidates.keys
            _uiState.update { state ->
                if (generation != prepareGeneration) {
                    state
                } else {
                    state.copy(
                        injectedClusters = injection.newClusters,
                        confirmed = wishlistFootprintMergeConfirmed(state.confirmed, targets),
                    ).notingDraftStale()
                }
            }
        } else if (targets.isNotEmpty()) {
            handledInjectionKeys = handledInjectionKeys + targets.keys
            _uiState.update { state ->
                if (generation != prepareGeneration) {
                    state
                } else {
                    // Only clusters that were newly targeted are added.
                    state.copy(
                        injectedClusters = state.injectedClusters + injection.newClusters.filter { it.id in targets },
                        confirmed = wishlistFootprintMergeConfirmed(state.confirmed, targets),
                    ).notingDraftStale()
                }
            }
        }
        refreshRoute()
    }

    /**
     * Builds an AI draft from the route clusters and shows it in AiPreview. The job waits for
     * prepare and stops with NoAnchors when there are no anchors. It then sends the scanned
     * cities, the trip dates, the anchors, the selected stops, the client generation id and the
     * expected credits. Every state write checks that this run is still the latest.
     */
    private fun generateDraft(rotateId: Boolean) {
        if (_uiState.value.generatingDraft) return

        if (rotateId) {
            generationId = UUID.randomUUID().toString()
        }
        // Each run gets its own number; results of an older run leave the state alone.
        val run = ++draftRun
        _uiState.update {
            it.copy(
                step = WishlistFootprintStep.AiPreview,
                saveError = null,
                generatingDraft = true,
                aiError = null,
            )
        }
        // A cancelled older job sees its run outdated, so its finally block does not clear
        // generatingDraft.
        draftJob?.cancel()
        draftJob = viewModelScope.launch {
            try {
                prepareJob?.join()
                if (run != draftRun) return@launch
                val s = _uiState.value
                val route = routeClusters(s)
                val anchors = wishlistAiDraftAnchors(route, zone)
                if (anchors.isEmpty()) {
                    _uiState.update {
                        if (run == draftRun) {
                            it.copy(
                                aiError = WishlistAiDraftFailure.NoAnchors,
                            )
                        } else {
                            it
                        }
                    }
                    return@launch
                }
                val selectedStops = wishlistAiDraftSelectedStops(route, s.confirmed, s.ignored)
                // The start date comes from tripStartMillis, the earliest scanned window, while
                // the end date is the picker end; selected is sent as null when empty.
                val response = repository.generateWishlistAiDraft(
                    WishlistAiDraftRequest(
                        cityNames = scannedCityNames,
                        startDate = wishlistAiDraftDateText(tripStartMillis, zone),
                        endDate = wishlistAiDraftDateText(s.endMillis, zone),
                        anchors = anchors,
                        selected = selectedStops.takeIf { it.isNotEmpty() },
                        clientGenerationId = generationId,
                        expectedCredits = wishlistDraftExpectedCredits(creditLedger.freeRemaining()),
                    ),
                )
                if (run == draftRun) {
                    // The ledger sync and the new client id happen only for the latest run, so the
                    // next request gets an id of its own.
                    creditLedger.syncAfterSuccess(
                        creditsCharged = response.creditsCharged,
                        serverFreeRemaining = response.freeRemaining,
                    )
                    generationId = UUID.randomUUID().toString()
                    _uiState.update {
                        if (run == draftRun) {
                            it.copy(
                                draft = wishlistAiDraftFrom(response),
                                aiStale = false,
                                aiError = null,
                            )
                        } else {
                            it
                        }
                    }
                    refreshDraftRoute()
                }
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                if (run == draftRun) {
                    val apiError = e as? ApiException
                    // The classification text joins the payload error, payload message and
                    // exception message with spaces, skipping nulls; a non-API exception gives
                    // empty text and status 0.
                    val lower = listOfNotNull(
                        apiError?.payload?.error,
                        apiError?.payload?.message,
                        apiError?.message,
                    ).joinToString(" ")
                    when {
                        apiError != null && wishlistDraftCreditMismatch(apiError.code) -> {
                            // Local and server credit counts disagree: treat the free quota as used up.
                            creditLedger.markExhausted()
                            didSeeQuotaMismatch = true
                            _uiState.update {
                                it.copy(
                                    aiError = WishlistAiDraftFailure.Failed,
                                )
                            }
                        }
                        // Insufficient credit opens the recharge prompt and leaves aiError unset.
                        apiError != null && wishlistDraftCreditInsufficient(apiError.code, lower) -> {
                            _uiState.update {
                                it.copy(
                                    showRecharge = true,
                                )
                            }
                        }
                        else -> _uiState.update {
                            it.copy(
                                aiError = wishlistAiDraftRemoteFailure(
                                    statusCode = apiError?.code ?: 0,
                                    errorText = lower,
                                ),
                            )
                        }
                    }
                }
            } finally {
                // Only the latest run clears the busy flag, so a newer run keeps its own spinner.
                if (run == draftRun) {
                    _uiState.update {
                        it.copy(
                            generatingDraft = false,
                        )
                    }
                }
            }
        }
    }

    /**
     * Creates the wishlist from the draft; it is blocked while saving or generating, and when
     * wishlistAiDraftCanCreate rejects the title and stop count. The state handed on is the
     * snapshot read before saving was set.
     */
    fun createFromDraft(needPlaceMessage: String) {
        val current = _uiState.value
        if (current.saving || current.generatingDraft) return
        val title = current.draft.title.trim()
        val intro = current.draft.intro.trim()
        val stops = current.draft.stops
        if (!wishlistAiDraftCanCreate(title, stops.size)) return
        validateWishlistDraft(title, intro, current.categoryWire)?.let { validationError ->
            _uiState.update { it.copy(fieldError = validationError) }
            return
        }
        val submitRoute = current.routeEnabled
        // The run applies only while createGeneration still equals this captured value.
        val generation = createGeneration
        _uiState.update {
            it.copy(saving = true, saveError = null, fieldError = null)
        }
        createJob = viewModelScope.launch {
            createWishlistFromDraft(
                generation = generation,
                name = title,
                intro = intro,
                state = current,
                routeOn = submitRoute,
                stops = stops,
                needPlaceMessage = needPlaceMessage,
            )
        }
    }

    /**
     * Draws straight legs between draft stops at once, then asks the server for route legs, and
     * both writes happen only while the step is AiPreview. An earlier preview is cancelled even
     * when fewer than two stops mean no new request. Empty server legs or a failure keep the
     * straight legs, and a newer request from here or refreshRoute outdates this one through
     * routeToken.
     */
    private fun refreshDraftRoute() {
        val draftStops = wishlistAiDraftMapStops(_uiState.value.draft.stops)
        val straight = wishlistFootprintStraightLegs(draftStops)
        _uiState.update {
            if (it.step == WishlistFootprintStep.AiPreview) {
                it.copy(routeLegs = straight)
            } else {
                it
            }
        }
        routeJob?.cancel()
        if (draftStops.size < 2) return
        val token = ++routeToken
        routeJob = viewModelScope.launch {
            val legs = try {
                val preview = repository.previewWishlistRoute(
                    draftStops.map { stop ->
                        WishlistRoutePointDto(stop.latitude, stop.longitude)
                    },
                )
                wishlistFootprintRouteLegs(draftStops, preview.legs).ifEmpty { straight }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                straight
            }
            if (token != routeToken) return@launch
            _uiState.update {
                if (it.step == WishlistFootprintStep.AiPreview) {
                    it.copy(routeLegs = legs)
                } else it
            }
        }
    }
    /**
     * Marks the draft stale after a confirmation change, but only when a draft with stops exists.
     */
    internal fun WishlistFromFootprintUiState.notingDraftStale(): WishlistFromFootprintUiState =
        if (draft.stops.isEmpty()) this else copy(aiStale = true)

    /**
     * Same pattern for the confirmation route: map stops from the route clusters, confirmations,
     * ignored set and ordinals, straight legs first and server legs later when there are at least
     * two stops. Unlike refreshDraftRoute it writes whatever the step is. The value named exclude
     * holds the full route cluster list.
     */
    internal fun refreshRoute() {
        val current = _uiState.value
        val exclude = routeClusters(current)
        val ordinals = wishlistFootprintOrdinals(exclude)
        val mapStops = wishlistFootprintMapStops(
            exclude,
            current.confirmed,
            current.ignored,
            ordinals,
        )
        val straight = wishlistFootprintStraightLegs(mapStops)
        _uiState.update { it.copy(routeLegs = straight) }
        routeJob?.cancel()
        if (mapStops.size < 2) return
        val token = ++routeToken
        routeJob = viewModelScope.launch {
            val legs = try {
                val preview = repository.previewWishlistRoute(
                    mapStops.map { stop -> WishlistRoutePointDto(stop.latitude, stop.longitude) },
                )
                wishlistFootprintRouteLegs(mapStops, preview.legs).ifEmpty { straight }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                straight
            }
            if (token != routeToken) return@launch
            _uiState.update { it.copy(routeLegs = legs) }
        }
    }

    /**
     * Loads places within radius 3_000 of the cluster and turns them into nearby rows; a failure
     * gives an empty list. The rows are stored only while the picker token is unchanged and a
     * picker is open, and loadingNearby is cleared then.
     */
    private fun loadNearby(token: Int, latitude: Double, longitude: Double) {
        viewModelScope.launch {
            val nearby = try {
                wishlistNearbyPlaces(
                    serverCandidates = repository
                        .searchPOIs(latitude, longitude, query = null, radius = 3_000)
                        .items,
                    latitude = latitude,
                    longitude = longitude
                ).map { place ->
                    WishlistFootprintNearbyRow(
                        id = place.id,
                        name = place.name,
                        address = place.address,
                        distanceMeters = place.distanceMeters,
                        latitude = place.identified.latitude,
                        longitude = place.identified.longitude
                    )
                }
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) {
                emptyList()
            }
            if (token != pickerToken) return@launch
            _uiState.update { state ->
                val picker = state.picker
                if (picker != null) {
                    state.copy(picker = picker.copy(nearby = nearby, loadingNearby = false))
                } else {
                    state
                }
            }
        }
    }

    /**
     * Computed from state on every call, combining scanned and injected clusters with unlocated
     * days and confirmations, so it always reflects the latest confirmations.
     */
    private fun routeClusters(
        state: WishlistFromFootprintUiState
    ): List<WishlistFootprintCluster> = wishlistFootprintRouteClusters(
        scanned = state.scannedClusters,
        injected = state.injectedClusters,
        unlocatedDays = state.unlocatedDays,
        confirmed = state.confirmed
    )

    /**
     * Day groups over the route clusters in the device zone, used to find a target's stations for
     * picker neighbors and bulk adoption.
     */
    private fun dayGroups(
        state: WishlistFromFootprintUiState
    ): List<WishlistFootprintDayGroup> = wishlistFootprintDayGroups(
        routeClusters = routeClusters(state),
        unlocatedDays = state.unlocatedDays,
        confirmed = state.confirmed,
        zone = zone
    )

    /**
     * Confirmed places reduced to id and coordinates for prepare.
     */
    private fun manualSelections(): List<WishlistFootprintManualSelection> =
        _uiState.value.confirmed.map { (id, place) ->
            WishlistFootprintManualSelection(id, place.latitude, place.longitude)
        }

    /**
     * Pin for a neighbor station, at the confirmed place's coordinates when one exists and
     * otherwise at the cluster's; a missing ordinal becomes 0.
     */
    private fun stationPin(
        cluster: WishlistFootprintCluster,
        confirmed: Map<String, WishlistFootprintPlace>,
        ordinals: Map<String, Int>
    ): WishlistFootprintStationPin {
        val place = confirmed[cluster.id]
        return WishlistFootprintStationPin(
            id = cluster.id,
            latitude = place?.latitude ?: cluster.latitude,
            longitude = place?.longitude ?: cluster.longitude,
            ordinal = ordinals[cluster.id] ?: 0
        )
    }
}
