/*
 * Holds one immutable snapshot of library capability progress and derives display values from its
 * rows: a whole percentage from the primary row's fraction, whether the timeline organizing banner
 * shows, and which progress rows the timeline lists. The timeline list is built on
 * timelineWaitingEnhancement, which yields null whenever timelineProgressRows is non-empty, so
 * supplied rows always take precedence over a synthesized enhancement row.
 */
package com.sysatra.feature.common

data class LibraryCapabilityProgressSnapshot(
    val rows: List<LibraryCapabilityRow>,
    val primary: LibraryCapabilityRow? = null,
    val showBanner: Boolean = false,
    val isPaused: Boolean = false,
    val pauseState: LibraryScanPauseState = LibraryScanPauseState.Active,
    val hasForegroundWorkRemaining: Boolean = false,
    val unrecognizedCount: Int = 0,
    val isPartialIndexedCoverage: Boolean = false,
    val isIncremental: Boolean = false,
    val requiresFeatureChoice: Boolean = false,
    val nextGoalToOffer: LibraryAnalysisGoal? = null,
    val placeRows: List<LibraryCapabilityRow> = emptyList(),
    val photoClassification: LibraryCapabilityRow? = null,
    val organizingLocationDetail: LibraryCapabilityRow? = null,
    val completedCityMatching: CompletedCityMatching? = null,
    val locationReadingComplete: Boolean = false,
    val featureRows: List<LibraryCapabilityRow> = emptyList(),
    val basicOrganizingProcessed: Int? = null,
    val basicOrganizingTotal: Int? = null,
    val outstandingCityCount: Int? = null,
    val timelineProgressRows: List<TimelineLibraryProgressRow> = emptyList(),
    val preferredWaitingEnhancement: LibraryAnalysisGoal? = null,
    val incompleteAnalysisDisclosure: Boolean = false,
    val peopleModelPreparing: Boolean = false,
    val searchModelPreparing: Boolean = false,
) {
    /**
     * Truncates toward zero, so a fraction of 0.999 gives 99 and a missing primary row gives 0.
     */
    val percent: Int
        get() = (displayProgress * 100).toInt()

    val displayProgress: Double
        get() = primary?.fraction ?: 0.0

    /**
     * The banner needs showBanner or a non-null priority progress; a pending feature choice then
     * forces it on, otherwise a pending location-reading, city-resolving or photo-analysis row is
     * required.
     */
    fun showsTimelineOrganizingBanner(priorityProgress: LibraryScanPriorityProgress?): Boolean {
        val visible = showBanner || priorityProgress != null
        if (!visible) return false
        if (requiresFeatureChoice) return true

        return rows.any { row ->
            (row.stage == LibraryCapabilityStage.ReadingLocations ||
                row.stage == LibraryCapabilityStage.ResolvingCities ||
                row.stage == LibraryCapabilityStage.AnalyzingPhotos) &&
                row.phase.isPending()
        }
    }

    val timelineProgressRowsForDisplay: List<TimelineLibraryProgressRow>
        get() {
            // The enhancement is null whenever supplied rows exist, so replacement only ever
            // happens when timelineProgressRows is empty.
            val waitingEnhancement = timelineWaitingEnhancement ?: return timelineProgressRows
            // Only People and Semantic stages have a display kind; any other eligible stage falls
            // back to the supplied rows, which are empty on this path.
            val kind = when (waitingEnhancement.stage) {
                LibraryCapabilityStage.People -> TimelineLibraryProgressKind.People
                LibraryCapabilityStage.Semantic -> TimelineLibraryProgressKind.SearchIndex
                else -> return timelineProgressRows
            }
            return listOf(
                TimelineLibraryProgressRow(
                    kind,
                    waitingEnhancement,
                )
            )
        }

    // An enhancement row that is waiting or working but not running, with more than five items left;
    // the row matching the preferred goal wins, otherwise the first one.
    val timelineWaitingEnhancement: LibraryCapabilityRow?
        get() {
            // A paused scan or existing timeline rows suppress any enhancement row.
            if (isPaused || timelineProgressRows.isNotEmpty()) return null
            // The null checks come before the non-null assertions on processed and total. For
            // example, total 20 with 15 processed leaves 5 and is excluded, while 14 processed
            // leaves 6 and qualifies.
            val eligible = rows.filter { row ->
                row.stage != LibraryCapabilityStage.ReadingLocations &&
                    row.stage != LibraryCapabilityStage.ResolvingCities &&
                    row.stage != LibraryCapabilityStage.AnalyzingPhotos &&
                    (row.phase == LibraryCapabilityPhase.Waiting || row.phase == LibraryCapabilityPhase.Working) &&
                    !row.isRunning &&
                    row.processed != null &&
                    row.total != null &&
                    row.total!! - row.processed!! > 5
            }
            // The Photos goal is matched against the Semantic stage.
            val preferred = preferredWaitingEnhancement?.let { goal ->
                when (goal) {
                    LibraryAnalysisGoal.People -> LibraryCapabilityStage.People
                    LibraryAnalysisGoal.Photos -> LibraryCapabilityStage.Semantic
                }
            }
            // Without a preferred match, the order of rows decides which eligible row is shown.
            return eligible.firstOrNull { it.stage == preferred } ?: eligible.firstOrNull()
        }
}
