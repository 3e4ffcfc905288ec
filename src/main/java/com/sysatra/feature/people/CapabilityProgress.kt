/*
 * Forwards the place coverage, scan progress and analysis preference snapshots unchanged to
 * LibraryCapabilitySnapshots.resolve and returns its result, giving the people feature one
 * internal entry point for capability progress.
 */
package com.sysatra.feature.people

import com.sysatra.feature.common.LibraryAnalysisPreferences
import com.sysatra.feature.common.LibraryCapabilityProgressSnapshot
import com.sysatra.feature.common.LibraryCapabilitySnapshots
import com.sysatra.feature.common.LibraryScanProgress
import com.sysatra.feature.common.PlaceCoverageSnapshot

internal fun capabilityProgress(
    placeCoverage: PlaceCoverageSnapshot,
    scanProgress: LibraryScanProgress,
    analysisPrefs: LibraryAnalysisPreferences.Snapshot,
): LibraryCapabilityProgressSnapshot =
    LibraryCapabilitySnapshots.resolve(
        placeCoverage,
        scanProgress,
        analysisPrefs,
    )
