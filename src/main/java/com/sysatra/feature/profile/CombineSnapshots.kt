/*
 * Bundles the three library scan snapshots into one Triple, in the same order and type that
 * ScanSubtitleCollector receives.
 */
package com.sysatra.feature.profile

import com.sysatra.feature.common.LibraryAnalysisPreferences
import com.sysatra.feature.common.LibraryScanProgress
import com.sysatra.feature.common.PlaceCoverageSnapshot

/**
 * Only packs its arguments, in the order given, and does not suspend.
 */
internal suspend fun combineSnapshots(
    capability: PlaceCoverageSnapshot,
    progress: LibraryScanProgress,
    analysis: LibraryAnalysisPreferences.Snapshot,
): Triple<PlaceCoverageSnapshot, LibraryScanProgress, LibraryAnalysisPreferences.Snapshot> =
    Triple(capability, progress, analysis)
