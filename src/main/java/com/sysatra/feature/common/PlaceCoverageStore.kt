/*
 * Keeps the latest coverage snapshot in one state flow that observers read and workers change
 * through these methods. Each change goes through update, so it is applied atomically to the
 * newest value. Whole reports arrive through publish, while the metadata and content stages report
 * progress step by step and turn their running flags on and off. Metadata totals, confirmed counts
 * and no-GPS counts only grow, because each takes the larger of the old and new values.
 */
package com.sysatra.feature.common

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

@Singleton
class PlaceCoverageStore @Inject constructor() {
    private val _snapshot = MutableStateFlow(PlaceCoverageSnapshot())
    val snapshot: StateFlow<PlaceCoverageSnapshot> = _snapshot.asStateFlow()

    /**
     * While a metadata run is active, the incoming report replaces everything except the metadata
     * coverage, which keeps the in-progress value if there is one, and the running flag stays set.
     */
    fun publish(report: PlaceCoverageReport) {
        _snapshot.update { current ->
            if (current.metadataRunning) {
                PlaceCoverageSnapshot(
                    report.copy(
                        metadata = current.report.metadata ?: report.metadata,
                        metadataRunning = true,
                    ),
                )
            } else {
                PlaceCoverageSnapshot(report)
            }
        }
    }

    fun markMetadataStarted(total: Int) {
        val startTotal = total.coerceAtLeast(0)
        _snapshot.update { current ->
            val oldMetadata = current.report.metadata
            val oldTotal = current.report.accessibleTotal
            // With no metadata and no positive total there is nothing to size the counts against,
            // so only the running flag is set.
            if (oldMetadata == null && (oldTotal == null || oldTotal <= 0)) {
                return@update PlaceCoverageSnapshot(current.report.copy(metadataRunning = true))
            }
            // The largest known total wins: an old total of 40, a metadata total of 50 and a start
            // total of 45 give 50, and confirmed is then clamped to 0..50.
            val nextTotal = maxOf(oldTotal ?: 0, oldMetadata?.accessibleTotal ?: 0, startTotal)
            val nextConfirmed = (oldMetadata?.confirmed ?: 0).coerceIn(0, nextTotal)
            // Terminally skipped items count as neither confirmed nor pending: a total of 50 with
            // 30 confirmed and 5 skipped leaves 15 pending.
            val nextErrors = oldMetadata?.terminalSkipped ?: 0
            PlaceCoverageSnapshot(
                current.report.copy(
                    accessibleTotal = nextTotal,
                    metadata = MetadataCoverage(
                        accessibleTotal = nextTotal,
                        confirmed = nextConfirmed,
                        pending = (nextTotal - nextConfirmed - nextErrors).coerceAtLeast(0),
                        terminalSkipped = nextErrors,
                        noGps = oldMetadata?.noGps ?: 0,
                    ),
                    metadataRunning = true,
                ),
            )
        }
    }

    fun updateMetadataProgress(confirmed: Int, total: Int, noGps: Int = 0) {
        _snapshot.update { current ->
            val currentTotal = current.report.accessibleTotal
            val currentMetadata = current.report.metadata
            // A reading whose total is smaller than the stored total is treated as stale, so its
            // counts are dropped and only the running flag is set.
            if (currentTotal != null && currentTotal > total.coerceAtLeast(0)) {
                return@update PlaceCoverageSnapshot(current.report.copy(metadataRunning = true))
            }
            if (currentMetadata == null && currentTotal == null) {
                return@update PlaceCoverageSnapshot(
                    current.report.copy(metadataRunning = true),
                )
            }
            val nextTotal = maxOf(currentTotal ?: 0, currentMetadata?.accessibleTotal ?: 0, total.coerceAtLeast(0))
            val nextConfirmed = maxOf(currentMetadata?.confirmed ?: 0, confirmed).coerceIn(0, nextTotal)
            val nextPending = (nextTotal - nextConfirmed - (currentMetadata?.terminalSkipped ?: 0)).coerceAtLeast(0)
            // Capped at confirmed, so 8 confirmed with a no-GPS count of 12 stores 8.
            val nextNoGps = maxOf(currentMetadata?.noGps ?: 0, noGps.coerceAtLeast(0)).coerceAtMost(nextConfirmed)
            PlaceCoverageSnapshot(
                current.report.copy(
                    accessibleTotal = nextTotal,
                    metadata = MetadataCoverage(
                        accessibleTotal = nextTotal,
                        confirmed = nextConfirmed,
                        pending = nextPending,
                        terminalSkipped = currentMetadata?.terminalSkipped ?: 0,
                        noGps = nextNoGps,
                    ),
                    metadataRunning = true,
                ),
            )
        }
    }

    fun markMetadataIdle() {
        _snapshot.update { current ->
            PlaceCoverageSnapshot(current.report.copy(metadataRunning = false))
        }
    }

    /**
     * Unlike metadata, content counts are not maxed: the total never falls below the stored total,
     * but current is only clamped to 0..total, so a lower reading replaces a higher one. Passing
     * running as false records the counts and clears the flag in one step.
     */
    fun updateContentProgress(current: Int, total: Int, terminalSkipped: Int = 0, running: Boolean = true) {
        _snapshot.update { snapshot ->
            val currentTotal = snapshot.report.accessibleTotal
            val nextTotal = maxOf(currentTotal ?: 0, total.coerceAtLeast(0))
            val nextCurrent = current.coerceIn(0, nextTotal)
            val nextTerminalSkipped = terminalSkipped.coerceAtLeast(0)
            val nextPending = (nextTotal - nextCurrent - nextTerminalSkipped).coerceAtLeast(0)
            PlaceCoverageSnapshot(
                snapshot.report.copy(
                    accessibleTotal = nextTotal,
                    content = ContentCoverage(
                        accessibleTotal = nextTotal,
                        current = nextCurrent,
                        pending = nextPending,
                        terminalSkipped = nextTerminalSkipped,
                    ),
                    contentRunning = running,
                ),
            )
        }
    }

    fun markContentIdle() {
        _snapshot.update { current ->
            PlaceCoverageSnapshot(current.report.copy(contentRunning = false))
        }
    }

    /**
     * Replaces place work as a whole without merging it with the previous value.
     */
    fun updatePlaceWork(placeWork: PlaceWorkCoverage) {
        _snapshot.update { current ->
            PlaceCoverageSnapshot(current.report.copy(placeWork = placeWork))
        }
    }
}
