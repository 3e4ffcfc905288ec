/*
 * Resolves a library capability snapshot from place coverage, scan progress and analysis
 * preferences, and returns only its incompleteAnalysisDisclosure flag.
 */
package com.sysatra.feature.timeline

import com.sysatra.feature.common.LibraryAnalysisPreferences
import com.sysatra.feature.common.LibraryCapabilitySnapshots
import com.sysatra.feature.common.LibraryScanProgress
import com.sysatra.feature.common.PlaceCoverageSnapshot

/** 解析 incompleteAnalysisDisclosure。 */
class IncompleteAnalysisDisclosureCheck {
    /**
     * All three inputs go unchanged to LibraryCapabilitySnapshots.resolve, and the rest of the
     * resolved snapshot is discarded.
     */
    suspend operator fun invoke(
        snapshot: PlaceCoverageSnapshot,
        progress: LibraryScanProgress,
        preferences: LibraryAnalysisPreferences.Snapshot,
    ): Boolean =
        LibraryCapabilitySnapshots.resolve(
            snapshot,
            progress,
            preferences,
        ).incompleteAnalysisDisclosure
}
