package com.sysatra.feature.wishlist

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.feature.wishlist.domain.WishlistAiDraft
import com.sysatra.feature.wishlist.domain.WishlistFootprintRowFrame
import com.sysatra.feature.wishlist.domain.WishlistFootprintSwipeIntent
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
import java.time.ZoneId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.ranges.LongRange

/** Owns selection, scan, prepared clusters and the confirm-stage draft. */
class WishlistFromFootprintViewModel(
    private val userId: String,
    private val repository: WishlistRepository,
    private val dataSource: FrontierDataSource,
    private val streamAi: WishlistAiStream? = null,
    private val regionQuery: WishlistRegionQuery? = null,
) : ViewModel() {

  private val _uiState = MutableStateFlow(WishlistFromFootprintUiState())
  val uiState: StateFlow<WishlistFromFootprintUiState> = _uiState.asStateFlow()

  /**
   * Read once at construction; every day and month calculation here uses this zone.
   */
  private val zone: ZoneId = ZoneId.systemDefault()
  private var tripStartMillis = 0L
  private var scannedWindows: List<LongRange> = emptyList()
  /** Days captured during the current scan, pinned to the regions when it ends. */
  private val sessionDays = LinkedHashSet<Long>()
  private var scannedCityNames: List<String> = emptyList()
  private var prepareGeneration = 0
  private var didPrepare = false
  private val frames = LinkedHashMap<String, WishlistFootprintRowFrame>()
  private var swipeIntent: WishlistFootprintSwipeIntent? = null
  private var swipeX = 0f
  private var swipeY = 0f
  private var tapGuardUntil = 0L

  fun setStart(millis: Long) {
    // Moving the start also resets the end relative to it, so the end is never left before the
    // start.
    _uiState.update { it.copy(startMillis = millis, endMillis = wishlistFootprintEndAfterStart(millis, zone)) }
    rebuild()
  }

  fun setEnd(millis: Long) {
    _uiState.update { it.copy(endMillis = millis) }
    rebuild()
  }

  fun tapAt(x: Float, y: Float) {
    // A tap outside every remembered frame selects nothing.
    wishlistFootprintSwipeRow(x, y, frames)?.let(::toggle)
  }

  fun toggle(rowId: String) {
    val state = _uiState.value
    // Taps are ignored while a swipe is armed and during the guard window after it ends.
    if (state.swipeArmed || System.currentTimeMillis() < tapGuardUntil) return
    val selected = state.selected.toMutableSet()
    // add returns false when the row is already selected, so a second tap removes it.
    if (!selected.add(rowId)) selected.remove(rowId)
    _uiState.update { it.copy(selected = selected) }
  }

  fun toggleAll() {
    val ids = _uiState.value.rows.map { it.id }.toSet()
    // An empty row list never counts as all selected, so toggling then selects the empty set.
    val allSelected = ids.isNotEmpty() && _uiState.value.selected.containsAll(ids)
    _uiState.update { it.copy(selected = if (allSelected) emptySet() else ids) }
  }

  fun rememberFrame(rowId: String, frame: WishlistFootprintRowFrame) { frames[rowId] = frame }

  fun beginSwipe(x: Float, y: Float) {
    val rowId = wishlistFootprintSwipeRow(x, y, frames) ?: return
    // The first row decides the intent for the whole swipe, based on whether it was selected.
    swipeIntent = wishlistFootprintSwipeIntent(rowId in _uiState.value.selected)
    swipeX = x
    swipeY = y
    // Blocks taps until the swipe ends.
    tapGuardUntil = Long.MAX_VALUE
    _uiState.update { it.copy(swipeArmed = true) }
    paint(rowId)
  }

  fun continueSwipe(x: Float, y: Float) {
    val intent = swipeIntent ?: return
    val rowIds = wishlistFootprintSwipeRows(swipeX, swipeY, x, y, frames)
    // The position advances even when no row was crossed, so the next segment starts from here.
    swipeX = x
    swipeY = y
    if (rowIds.isEmpty()) return
    val selected = _uiState.value.selected.toMutableSet()
    // Applies the intent to every crossed row, without short-circuiting.
    val changed = rowIds.fold(false) { current, rowId ->
      wishlistFootprintSwipeApply(rowId, intent, selected) || current
    }
    // The state is only republished when at least one row actually flipped.
    if (changed) _uiState.update { it.copy(selected = selected, swipeArmed = true) }
  }

  fun endSwipe() {
    if (_uiState.value.swipeArmed) {
      swipeIntent = null
      // Swallows the tap that trails the end of a swipe.
      tapGuardUntil = System.currentTimeMillis() + 350L
      _uiState.update { it.copy(swipeArmed = false) }
    }
  }

  fun scan(unknownPlaceName: String) {
    val state = _uiState.value
    val selections = wishlistFootprintSelections(state.rows, state.selected, unknownPlaceName, zone)
    // Nothing to scan, or a scan already running, leaves the state untouched.
    if (selections.isEmpty() || state.step == WishlistFootprintStep.Scanning) return
    resetConfirm()
    val windows = selections.flatMap { it.windows }
    scannedWindows = windows
    scannedCityNames = wishlistFootprintScannedCityNames(selections)
    // The earliest selected window start sets the trip month; with no windows it falls back to the
    // picked start.
    tripStartMillis = windows.minOfOrNull { it.first } ?: state.startMillis
    // Captured before launching so every event of this scan is checked against the generation it
    // started under.
    val generation = prepareGeneration
    val range = wishlistFootprintWindow(state.startMillis, state.endMillis, zone)
    _uiState.update {
      it.copy(
        step = WishlistFootprintStep.Scanning,
        swipeArmed = false,
        errorType = null,
        draft = WishlistAiDraft(),
      )
    }
    viewModelScope.launch {
      dataSource.scan(range, selections).collect { event ->
        if (generation != prepareGeneration) return@collect
        when (event) {
          is WishlistCityScanEvent.PartialReady ->
            _uiState.update { it.copy(scannedLocations = event.locations, scannedClusters = event.clusters) }
          is WishlistCityScanEvent.Complete -> {
            // Replaces, rather than accumulates, the days from any earlier scan.
            sessionDays.clear()
            sessionDays += event.scanDays
            _uiState.update { it.copy(
              step = WishlistFootprintStep.AiPreview, scannedLocations = event.locations,
              scannedClusters = event.clusters, scannedScannableCount = event.scannableCount,
            ) }
            streamPreview(generation, event.clusters)
            pinRegions()
          }
          is WishlistCityScanEvent.Failed -> _uiState.update {
            it.copy(
              step = WishlistFootprintStep.Failed, errorType = event.error.toWishlistError(),
            )
          }
        }
      }
    }
  }

  fun backToPick() { _uiState.update { it.copy(step = WishlistFootprintStep.Pick, errorType = null) } }
  fun showConfirm() {
    val state = _uiState.value
    if (!state.hasScan) return
    _uiState.update { it.copy(step = WishlistFootprintStep.ConfirmHold) }
    // Clusters are prepared at most once while didPrepare stays set.
    if (!didPrepare) prepare(state.scannedClusters, prepareGeneration)
  }

  fun continueConfirmed(withPlace: String, monthOnly: String) {
    val state = _uiState.value
    if (state.saving || !wishlistFootprintCanContinue(routeClusters(state), state.confirmed, state.ignored)) return
    // The month comes from the trip start in the captured zone, e.g. a start in March gives 3.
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
      seededName = state.seededName,
      draftTitle = if (hasDraft) state.draft.title else "",
      draftIntro = if (hasDraft) state.draft.intro else state.metaIntro,
      defaultName = defaultName,
    )
    _uiState.update {
      it.copy(step = WishlistFootprintStep.Meta, errorType = null, metaName = seed.name, metaIntro = seed.description, seededName = seed.seededName, routeEnabled = true)
    }
  }

  fun backToConfirm() {
    if (!_uiState.value.saving) _uiState.update { it.copy(step = WishlistFootprintStep.ConfirmHold) }
  }

  fun setMetaName(value: String) {
    if (!_uiState.value.saving) _uiState.update { it.copy(metaName = value) }
  }

  fun setMetaIntro(value: String) {
    if (!_uiState.value.saving) _uiState.update { it.copy(metaIntro = value) }
  }

  fun setRouteEnabled(enabled: Boolean) {
    // The route flag is frozen while saving or while a draft is being generated.
    if (_uiState.value.saving || _uiState.value.generatingDraft) return
    _uiState.update { it.copy(routeEnabled = enabled) }
    // The draft route is only refreshed when enabling it during the AI preview.
    if (enabled && _uiState.value.step == WishlistFootprintStep.AiPreview) {
      refreshDraftRoute()
    }
  }

}
