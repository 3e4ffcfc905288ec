/*
 * Collects placeCoverage snapshots, and each snapshot recomputes awaitingGps and copies
 * partialIndexedCoverage into the view model state in one update.
 */
package com.sysatra.feature.wishlist

import com.sysatra.feature.common.PlaceCoverageSnapshot
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * 領地版で placeCoverage を collect する。値が変わるたびに awaitingGps と
 * partialIndexedCoverage を差し替える。
 */
internal class WishlistFootprintCoverageCollector(private val vm: WishlistFromFootprintViewModel) :
    FlowCollector<PlaceCoverageSnapshot> {
    override suspend fun emit(snapshot: PlaceCoverageSnapshot) {
        vm._uiState.update {
            // Footprints, visible rows or pending cities all count as already having something to
            // show.
            val hasFootprint = it.hasAnyFootprints || it.rows.isNotEmpty() || it.awaitingCities
            // 部分的な索引カバレッジでは GPS 待ちを表示しない
            val awaiting =
                when {
                    snapshot.isPartialIndexedCoverage -> false
                    snapshot.metadataRunning && !snapshot.gpsReady && !hasFootprint -> true
                    snapshot.gpsReady -> false
                    else -> it.awaitingGps
                }
            it.copy(
                awaitingGps = awaiting,
                partialIndexedCoverage = snapshot.isPartialIndexedCoverage,
            )
        }
    }
}
