/*
 * Receives the combined capability, progress and analysis snapshots and asks the view model to
 * rebuild its scan subtitle.
 */
package com.sysatra.feature.profile

import com.sysatra.feature.common.LibraryAnalysisPreferences
import com.sysatra.feature.common.LibraryCapabilitySnapshots
import com.sysatra.feature.common.LibraryScanProgress
import com.sysatra.feature.common.PlaceCoverageSnapshot
import kotlinx.coroutines.flow.FlowCollector

internal class ScanSubtitleCollector(
    private val viewModel: ProfileViewModel,
) : FlowCollector<Triple<PlaceCoverageSnapshot, LibraryScanProgress, LibraryAnalysisPreferences.Snapshot>> {
    override suspend fun emit(
        value: Triple<PlaceCoverageSnapshot, LibraryScanProgress, LibraryAnalysisPreferences.Snapshot>,
    ) {
        // Destructuring follows the Triple order built by combineSnapshots.
        val (capability, progress, analysis) = value
        // Passes the raw progress together with the resolved capability, so the view model
        // receives both.
        viewModel.refreshScanSubtitle(
            progress,
            LibraryCapabilitySnapshots.resolve(capability, progress, analysis),
        )
    }
}
