/*
 * Adapts the albums feature's coverage snapshot, scan progress and analysis preferences to
 * LibraryCapabilitySnapshots.resolve, passing them as coverage, scan and prefs, and returns that
 * call's result directly.
 */
package com.sysatra.feature.albums

import com.sysatra.feature.common.LibraryAnalysisPreferences
import com.sysatra.feature.common.LibraryCapabilityProgressSnapshot
import com.sysatra.feature.common.LibraryCapabilitySnapshots
import com.sysatra.feature.common.LibraryScanProgress
import com.sysatra.feature.common.PlaceCoverageSnapshot

internal fun resolveCapabilityProgress(
    snapshot: PlaceCoverageSnapshot,
    index: LibraryScanProgress,
    analysisEnabled: LibraryAnalysisPreferences.Snapshot,
): LibraryCapabilityProgressSnapshot =
    LibraryCapabilitySnapshots.resolve(
        coverage = snapshot,
        scan = index,
        prefs = analysisEnabled,
    )
