/*
 * Turns library-scan progress emissions into a one-shot chip-count refresh. The repository's
 * cross-cut chip counts are refreshed each time progress moves from running or finalizing to
 * neither. The BooleanRef carries the previous state across emissions, so its starting value
 * decides whether the first idle emission fires.
 */
package com.sysatra.feature.timeline

import android.util.Log
import com.sysatra.feature.common.LibraryScanProgress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

internal class CrossCutChipRefreshCollector(
    private val wasOrganizing: Ref.BooleanRef,
    private val scope: CoroutineScope,
    private val repository: TimelineRepository
) : FlowCollector<LibraryScanProgress> {
    override suspend fun emit(value: LibraryScanProgress) {
        val organizing = value.isRunning || value.isFinalizing
        val justFinished = wasOrganizing.element && !organizing
        if (justFinished) {
            // A failing refresh is only logged. The state is still stored below, so the refresh is
            // not retried on the next idle emission.
            runCatching { repository.refreshCrossCutChipCounts() }
                .onFailure { Log.w("TimelineDeletionPurge", "cross-cut chip refresh failed", it) }
        }
        wasOrganizing.element = organizing
    }
}
