package com.sysatra.feature.timeline

import com.sysatra.feature.common.LibraryAnalysisPreferences
import com.sysatra.feature.common.LibraryCapabilityProgressSnapshot
import com.sysatra.feature.common.LibraryCapabilitySnapshots
import com.sysatra.feature.common.LibraryScanProgress
import com.sysatra.feature.common.PlaceCoverageSnapshot

/**
 * Combines place coverage, scan progress and analysis preferences into one capability
 * progress snapshot via [LibraryCapabilitySnapshots.resolve].
 */
internal suspend fun capabilityProgress(
    coverage: PlaceCoverageSnapshot,
    scanProgress: LibraryScanProgress,
    analysisSnapshot: LibraryAnalysisPreferences.Snapshot,
): LibraryCapabilityProgressSnapshot = LibraryCapabilitySnapshots.resolve(coverage, scanProgress, analysisSnapshot)
