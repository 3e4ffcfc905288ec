/*
 * Runs the footprint scan for one prepare generation and turns its outcome into UI state. NoGps
 * switches to the no-GPS step and stops preparing. Ready stores the trip window, resets the
 * confirm screen, and then starts prepare with the same generation.
 */
package com.sysatra.feature.wishlist

import com.sysatra.feature.wishlist.domain.WishlistFootprintScanOutcome
import com.sysatra.feature.wishlist.domain.WishlistFootprintSelection
import com.sysatra.feature.wishlist.domain.wishlistFootprintRouteSpanNeedsNotice
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import kotlin.collections.emptyList
import kotlin.collections.emptyMap
import kotlin.collections.emptySet

/**
 * 应用足迹扫描结果；若期间已开始更新的 prepare 代次，则丢弃本次结果。
 */
internal suspend fun WishlistFromFootprintViewModel.applyScan(
    generation: Int,
    window: LongRange,
    selections: List<WishlistFootprintSelection>,
) {
    // The scan runs on Dispatchers.Default, and the generation is compared only after it returns,
    // because a newer prepare can begin while this call is suspended.
    val outcome = withContext(Dispatchers.Default) { scanOutcome(selections) }
    if (generation != prepareGeneration) return
    when (outcome) {
        WishlistFootprintScanOutcome.NoGps -> _uiState.update {
            it.copy(
                step = WishlistFootprintStep.NoGps,
                preparing = false,
            )
        }
        is WishlistFootprintScanOutcome.Ready -> {
            // Only the Ready branch records the window, so NoGps leaves any earlier tripWindow
            // unchanged.
            tripWindow = window
            _uiState.update {
                // Clears pins, selections, links, drafts and errors left from an earlier run, and
                // sets preparing to true before prepare is called.
                it.copy(
                    step = WishlistFootprintStep.ConfirmHold,
                    preparing = true,
                    clusters = outcome.clusters,
                    pins = emptyList(),
                    pinPhotoHits = emptyMap(),
                    unlocated = outcome.unlocated,
                    selectedLocations = emptySet(),
                    links = emptyList(),
                    requiredLinkIds = emptySet(),
                    activeClusterId = null,
                    activePinId = null,
                    preparedCount = 0,
                    prepareError = null,
                    routeSpanNotice = wishlistFootprintRouteSpanNeedsNotice(scannedWindows, zone),
                    linkDraft = null,
                    pendingLink = null,
                    saveError = null,
                )
            }
            prepare(outcome.clusters, generation)
        }
    }
}
