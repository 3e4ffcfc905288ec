package com.sysatra.feature.common

/** Resolves capability progress snapshots. */
object LibraryCapabilitySnapshots {

    /** Capability progress from place coverage, scan progress and optional goal preferences. */
    fun resolve(
        coverage: PlaceCoverageSnapshot,
        scan: LibraryScanProgress,
        prefs: LibraryAnalysisPreferences.Snapshot? = null,
    ): LibraryCapabilityProgressSnapshot =
        if (prefs == null) {
            // Without preferences no enhancement context is passed, so goal preferences and the
            // initial-scan runtime flag play no part.
            LibraryCapabilityProgressResolver.resolve(coverage, scan)
        } else {
            // Content counts as ready once the initial analysis scan has completed or coverage reports it.
            val contentReady = LibraryIndexScanRuntime.hasCompletedInitialAnalysisScan ||
                coverage.contentReady
            LibraryCapabilityProgressResolver.resolve(
                coverage,
                scan,
                LibraryEnhancementContext(prefs, contentReady),
            )
        }
}
