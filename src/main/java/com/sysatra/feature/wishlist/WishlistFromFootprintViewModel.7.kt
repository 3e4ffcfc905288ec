package com.sysatra.feature.wishlist

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.feature.wishlist.domain.WishlistCityIndex
import com.sysatra.feature.wishlist.domain.WishlistFootprintCitySource
import com.sysatra.feature.wishlist.domain.WishlistFootprintCluster
import com.sysatra.feature.wishlist.domain.WishlistFootprintInjection
import com.sysatra.feature.wishlist.domain.WishlistFootprintPickPhase
import com.sysatra.feature.wishlist.domain.WishlistFootprintPickerDirection
import com.sysatra.feature.wishlist.domain.WishlistFootprintRowFrame
import com.sysatra.feature.wishlist.domain.WishlistFootprintSourceRow
import com.sysatra.feature.wishlist.domain.WishlistFootprintSwipeIntent
import com.sysatra.feature.wishlist.domain.WishlistFootprintUnlocatedAsset
import com.sysatra.feature.wishlist.domain.wishlistFootprintInjectionTargets
import com.sysatra.feature.wishlist.domain.wishlistFootprintMergeConfirmed
import com.sysatra.feature.wishlist.domain.wishlistFootprintPickerNeighbor
import com.sysatra.feature.wishlist.domain.wishlistFootprintPrepareInjection
import com.sysatra.feature.wishlist.domain.wishlistFootprintSourceRows
import com.sysatra.feature.wishlist.domain.wishlistFootprintSwipeApply
import com.sysatra.feature.wishlist.domain.wishlistFootprintWindow
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class WishlistFromFootprintViewModel : ViewModel() {
    private var cities: List<WishlistFootprintCitySource> = emptyList()
    private var unlocated: List<WishlistFootprintUnlocatedAsset> = emptyList()
    private var hiddenRefs: Set<String> = emptySet()
    private var overrides: Map<String, List<String>> = emptyMap()
    private var index: WishlistCityIndex = WishlistCityIndex(emptyList())
    private val zone = ZoneId.systemDefault()
    private val frames = LinkedHashMap<String, WishlistFootprintRowFrame>()
    private var tripWindow: LongRange = LongRange.EMPTY
    private var scannedWindows: List<LongRange> = emptyList()
    private var scannedCityNames: List<String> = emptyList()
    private val addedPlaceIds = LinkedHashMap<String, String>()
    private var createGeneration = 0

    private val _uiState = MutableStateFlow(WishlistFromFootprintUiState())

    fun playPickerMedia(mediaId: String) = _uiState.update { state ->
        val picker = state.picker ?: return@update state
        val media = picker.media.firstOrNull { it.id == mediaId }
        // Only a video in the current picker can become active. Starting playback also hides the
        // info overlay.
        if (media == null || !media.isVideo) return@update state
        state.copy(picker = picker.copy(showInfo = false, activeMediaId = mediaId))
    }

    fun stopPickerPlayback() = _uiState.update { state ->
        val picker = state.picker ?: return@update state
        state.copy(picker = picker.copy(activeMediaId = null))
    }

    fun movePicker(direction: WishlistFootprintPickerDirection) {
        val state = _uiState.value
        val picker = state.picker ?: return
        val grouped = dayGroups(state)
        // Neighbors come only from the day group that holds the current target. If no group holds
        // it, an empty list is passed.
        val stations = grouped.firstOrNull { group -> picker.targetId in group.stations.map { it.id } }?.stations.orEmpty()
        val target = wishlistFootprintPickerNeighbor(
            picker.targetId,
            stations,
            state.ignored,
            direction,
        ) ?: return
        openPicker(target.id)
    }

    private fun paint(rowId: String) {
        // Without an active swipe intent, painting does nothing.
        val intent = swipeIntent ?: return
        // A copy is mutated, and state is only emitted when the swipe actually changed the
        // selection.
        val next = _uiState.value.selected.toMutableSet()
        if (wishlistFootprintSwipeApply(rowId, intent, next)) {
            _uiState.update { it.copy(selected = next, previewFromPaint = true) }
        }
    }

    private fun rebuild() {
        val current = _uiState.value
        val range = wishlistFootprintWindow(current.startMillis, current.endMillis, zone)
        val nextRows = wishlistFootprintSourceRows(
            cities = cities,
            regions = current.regions,
            window = range,
            unlocated = unlocated,
            hiddenAssetRefs = hiddenRefs,
            assetPlaceOverrides = overrides,
            rebuilder = index::resolve,
            zone = zone,
        )
        // The selection is cut down to the ids still shown, so it never refers to a row that was
        // filtered out.
        val visible = nextRows.map(WishlistFootprintSourceRow::id).toSet()
        // Forget frames of rows that are no longer shown.
        frames.keys.retainAll(visible)
        _uiState.update {
            it.copy(
                rows = nextRows,
                selected = it.selected intersect visible,
                phase = WishlistFootprintPickPhase.Ready,
                hasFootprint = cities.any { !it.hiddenByUser && it.visits.isNotEmpty() },
            )
        }
    }

    private var prepareJob: Job? = null
    private var prepareGeneration = 0
    private var didPrepare = false
    private var didSeeQuotaMismatch = false
    private var creditCheck = 0
    private var creditChecking = false
    private var createdWishlistId: String? = null
    private var handledInjectionKeys = emptySet<String>()
    private var pickerToken = 0
    private var swipeIntent: WishlistFootprintSwipeIntent? = null
    private var routeJob: Job? = null
    private var searchJob: Job? = null
    private var routeToken = 0
    private var draftRun = 0
    private var generationId = UUID.randomUUID().toString()
    private var creditJob: Job? = null
    private var createJob: Job? = null
    private var draftJob: Job? = null
    private var tripStartMillis = 0L
    override fun onCleared() {
        prepareJob?.cancel()
        routeJob?.cancel()
        searchJob?.cancel()
        createJob?.cancel()
        draftJob?.cancel()
        creditJob?.cancel()
    }

    /**
     * Cancels every running job and bumps all tokens and generations, so any result still in
     * flight is treated as stale. It also clears the per-run bookkeeping for a fresh confirm pass.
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

    private fun prepare(scanned: List<WishlistFootprintCluster>, generation: Int) {
        // Runs at most once per generation. resetConfirm clears didPrepare and bumps
        // prepareGeneration to allow a new run.
        if (didPrepare || generation != prepareGeneration) return
        didPrepare = true
        // The window and manual selections are read before the coroutine starts, so later edits do
        // not change this injection.
        val window = tripWindow
        val manual = manualSelections()
        prepareJob = viewModelScope.launch {
            val injection = wishlistFootprintPrepareInjection(window, scanned, manual)
            applyInjection(injection, rewritingAll = true, generation = generation)
        }
    }

    private fun applyInjection(injection: WishlistFootprintInjection, rewritingAll: Boolean, generation: Int) {
        // A prepare or injection started before the last resetConfirm carries an older generation
        // and is dropped here, so it can never overwrite the newer selection.
        if (generation != prepareGeneration) return
        val targets = wishlistFootprintInjectionTargets(injection, handledInjectionKeys, rewritingAll)
        // A full rewrite replaces the handled keys with every candidate key. The incremental path
        // only adds the keys it targeted, so each candidate is merged into confirmed at most once
        // per generation.
        if (rewritingAll) {
            handledInjectionKeys = injection.candidates.keys
            // The generation is checked again inside the lambda because update may run it more
            // than once, and a stale value must not write even on a retry.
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

}
