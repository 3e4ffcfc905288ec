/*
 * Maps library-analysis state to Android string resource IDs for titles, purposes, progress lines
 * and status text. Status wording is picked by ordered when branches over a LibraryCapabilityRow
 * or TurboProgressRow, so earlier checks win. rowStatusRes is the shared fallback for the banner
 * and organizing-detail variants, and phaseStatusRes is the last fallback for both row and turbo
 * status. The object keeps no state, so calls can come in any order.
 */
package com.sysatra.feature.common

object LibraryCapabilityCopy {
    fun stageTitleRes(stage: LibraryCapabilityStage): Int = when (stage) {
        LibraryCapabilityStage.ReadingLocations -> R.string.library_capability_reading_locations
        LibraryCapabilityStage.ResolvingCities -> R.string.library_capability_resolving_cities
        LibraryCapabilityStage.AnalyzingPhotos -> R.string.library_capability_analyzing_photos
        LibraryCapabilityStage.People -> R.string.library_capability_people
        LibraryCapabilityStage.Semantic -> R.string.library_capability_semantic
    }

    fun goalTitleRes(goal: LibraryAnalysisGoal): Int = when (goal) {
        LibraryAnalysisGoal.Photos -> R.string.library_scenes_photo
        LibraryAnalysisGoal.People -> R.string.library_scenes_people
    }

    fun stagePurposeRes(stage: LibraryCapabilityStage): Int = when (stage) {
        LibraryCapabilityStage.ReadingLocations -> R.string.library_capability_reading_purpose
        LibraryCapabilityStage.ResolvingCities -> R.string.library_capability_cities_purpose
        LibraryCapabilityStage.AnalyzingPhotos -> R.string.library_capability_content_purpose
        LibraryCapabilityStage.People -> R.string.library_capability_people_purpose
        LibraryCapabilityStage.Semantic -> R.string.library_capability_semantic_purpose
    }


    /**
     * Branch order decides the wording: Disabled beats everything, a preparing model beats pause,
     * and pause shows only on rows that display progress. Example: a non-primary row in Checking
     * with processed 12, not running and not paused, skips the first four branches and returns
     * waiting_resume. With processed null it returns waiting_dependency.
     */
    fun rowStatusRes(
        row: LibraryCapabilityRow,
        isPaused: Boolean,
        peopleModelPreparing: Boolean = false,
        searchModelPreparing: Boolean = false,
    ): Int = when {
        row.phase == LibraryCapabilityPhase.Disabled -> R.string.library_scenes_auto_off
        peopleModelPreparing && row.stage == LibraryCapabilityStage.People ->
            R.string.library_capability_preparing_people_model
        searchModelPreparing && row.stage == LibraryCapabilityStage.Semantic ->
            R.string.library_capability_preparing_search_model
        isPaused && row.showsProgress -> R.string.library_capability_paused
        // A primary row counts as working from its phase alone; other rows count as working only
        // when isRunning is set.
        row.isRunning || (row.isPrimary && row.phase == LibraryCapabilityPhase.Working) ->
            R.string.library_capability_working
        !row.isPrimary && row.phase.isPending() && !row.isRunning ->
            if ((row.processed ?: 0) > 0) R.string.library_capability_waiting_resume
            else R.string.library_capability_waiting_dependency
        // Only primary rows reach this branch with Waiting, since non-primary pending rows were
        // caught above. A primary Waiting row with processed 0 or null gets waiting_dependency,
        // while one with processed 5 falls through to phaseStatusRes and gets waiting_resume.
        row.phase == LibraryCapabilityPhase.Waiting && !row.isRunning &&
            (row.processed ?: 0) == 0 -> R.string.library_capability_waiting_dependency
        else -> phaseStatusRes(row.phase, row.processed)
    }

    /**
     * Uses the same gates as LibraryCapabilityRow.fraction except the Waiting check: city rows
     * never show counts, and a total of 0 or null, or a null processed, gives false.
     */
    fun showsMeasuredCounts(row: LibraryCapabilityRow): Boolean =
        row.stage != LibraryCapabilityStage.ResolvingCities && row.total != null && row.total > 0 && row.processed != null

    /**
     * Any unmatched place, even one, selects the partial wording.
     */
    fun completedCityMatchingRes(matching: CompletedCityMatching): Int =
        if (matching.unmatched > 0) R.string.library_capability_cities_matched_partial
        else R.string.library_capability_cities_matched

    /**
     * Only SoftPaused gets its own compact string; HardStopped and Active both return the paused
     * string.
     */
    fun pauseCompactRes(pauseState: LibraryScanPauseState): Int = when (pauseState) {
        LibraryScanPauseState.HardStopped -> R.string.library_capability_paused
        LibraryScanPauseState.SoftPaused -> R.string.library_capability_background_compact
        LibraryScanPauseState.Active -> R.string.library_capability_paused
    }

    fun turboTitleRes(kind: TurboProgressRowKind): Int = when (kind) {
        TurboProgressRowKind.Locations -> R.string.library_capability_reading_locations
        TurboProgressRowKind.Classification -> R.string.library_capability_classification
        TurboProgressRowKind.City -> R.string.library_capability_resolving_cities
        TurboProgressRowKind.PlaceInference -> R.string.library_capability_place_inference
        TurboProgressRowKind.SimilarPhotos -> R.string.library_capability_similar_photos
        TurboProgressRowKind.People -> R.string.library_capability_people_short
        TurboProgressRowKind.SearchIndex -> R.string.library_capability_search_index
    }

    fun timelineTitleRes(kind: TimelineLibraryProgressKind): Int = when (kind) {
        TimelineLibraryProgressKind.Locations -> R.string.library_capability_reading_locations
        TimelineLibraryProgressKind.City -> R.string.library_capability_resolving_cities
        TimelineLibraryProgressKind.Classification -> R.string.library_capability_classification
        TimelineLibraryProgressKind.SimilarPhotos -> R.string.library_capability_similar_photos
        TimelineLibraryProgressKind.People -> R.string.library_capability_people_short
        TimelineLibraryProgressKind.SearchIndex -> R.string.library_capability_search_index
        TimelineLibraryProgressKind.PlaceInference -> R.string.library_capability_place_inference
    }

    /**
     * Semantic shows the search-index title here instead of its stage title; other stages delegate
     * to stageTitleRes.
     */
    fun bannerStageTitleRes(stage: LibraryCapabilityStage): Int = when (stage) {
        LibraryCapabilityStage.AnalyzingPhotos -> R.string.library_capability_analyzing_photos
        LibraryCapabilityStage.Semantic -> R.string.library_capability_search_index
        else -> stageTitleRes(stage)
    }

    fun organizingDetailTitleRes(row: LibraryCapabilityRow): Int = when (row.stage) {
        LibraryCapabilityStage.ReadingLocations -> R.string.library_capability_reading_locations
        LibraryCapabilityStage.ResolvingCities -> R.string.library_capability_resolving_cities
        // The analyzing wording appears only while the phase is Working; any other phase,
        // including Ready or Waiting, shows the classification title.
        LibraryCapabilityStage.AnalyzingPhotos ->
            if (row.phase == LibraryCapabilityPhase.Working) R.string.library_capability_analyzing_photos
            else R.string.library_capability_classification
        else -> stageTitleRes(row.stage)
    }

    /**
     * City rows get compact place wording while Finalizing and matching wording while running or
     * Working, unless they are paused in a pending phase. That case and all other rows go to
     * rowStatusRes with both model-preparing flags false, which shows paused only if showsProgress
     * is set.
     */
    fun bannerStatusRes(row: LibraryCapabilityRow, isPaused: Boolean): Int = when {
        row.stage == LibraryCapabilityStage.ResolvingCities &&
            row.phase == LibraryCapabilityPhase.Finalizing &&
            !(isPaused && row.phase.isPending()) -> R.string.library_capability_places_compact
        row.stage == LibraryCapabilityStage.ResolvingCities &&
            (row.isRunning || row.phase == LibraryCapabilityPhase.Working) &&
            !(isPaused && row.phase.isPending()) -> R.string.library_capability_matching_cities
        else -> rowStatusRes(row, isPaused)
    }

    /**
     * Unlike rowStatusRes, pause wins here for any pending phase regardless of showsProgress, and
     * it is checked before the city-specific Finalizing and matching cases.
     */
    fun organizingDetailStatusRes(row: LibraryCapabilityRow, isPaused: Boolean): Int = when {
        isPaused && row.phase.isPending() -> R.string.library_capability_paused
        row.stage == LibraryCapabilityStage.ResolvingCities &&
            row.phase == LibraryCapabilityPhase.Finalizing ->
            R.string.library_capability_places_finalizing
        row.stage == LibraryCapabilityStage.ResolvingCities &&
            (row.isRunning || row.phase == LibraryCapabilityPhase.Working) ->
            R.string.library_capability_matching_cities
        else -> rowStatusRes(row, isPaused)
    }

    /**
     * City rows never show a progress bar in the detail view, whatever showsProgress says.
     */
    fun organizingDetailShowsProgress(row: LibraryCapabilityRow): Boolean =
        if (row.stage == LibraryCapabilityStage.ResolvingCities) false
        else row.showsProgress

    /**
     * Follows rowStatusRes with a turbo-specific order: a ready display wins first, then People
     * waiting on search, then pause for any pending phase. There is no Disabled or primary-Waiting
     * special case. Disabled therefore reaches phaseStatusRes as auto_off, and a primary Waiting
     * row with no progress shows plain waiting.
     */
    fun turboStatusRes(
        row: TurboProgressRow,
        isPaused: Boolean,
        waitingForSearch: Boolean = false,
    ): Int = when {
        row.displaysReady -> R.string.library_capability_task_complete
        waitingForSearch && row.kind == TurboProgressRowKind.People ->
            R.string.library_capability_waiting_for_search
        isPaused && row.phase.isPending() -> R.string.library_capability_paused
        row.isRunning || (row.isPrimary && row.phase == LibraryCapabilityPhase.Working) ->
            R.string.library_capability_working
        // This branch sits before the non-primary branch, so similar-photo rows always say plain
        // waiting. A non-primary SimilarPhotos row in Waiting with processed 4 gets waiting, not
        // waiting_resume.
        row.kind == TurboProgressRowKind.SimilarPhotos && row.phase == LibraryCapabilityPhase.Waiting ->
            R.string.library_capability_waiting
        !row.isPrimary && row.phase.isPending() && !row.isRunning ->
            if ((row.processed ?: 0) > 0) R.string.library_capability_waiting_resume
            else R.string.library_capability_waiting_dependency
        else -> phaseStatusRes(row.phase, row.processed)
    }

    /**
     * City, place-inference and similar-photo rows have no count line and return null.
     */
    fun turboCountLineRes(kind: TurboProgressRowKind): Int? = when (kind) {
        TurboProgressRowKind.Locations -> R.string.library_capability_turbo_location_count
        TurboProgressRowKind.Classification -> R.string.library_capability_turbo_classification_count
        TurboProgressRowKind.City -> null
        TurboProgressRowKind.PlaceInference -> null
        TurboProgressRowKind.SimilarPhotos -> null
        TurboProgressRowKind.People -> R.string.library_capability_people_checked
        TurboProgressRowKind.SearchIndex -> R.string.library_capability_semantic_analyzed
    }

    fun turboCityCompleteRes(matched: Int, unmatched: Int): Int =
        if (unmatched > 0) R.string.library_capability_cities_matched_partial
        else R.string.library_capability_cities_matched

    fun progressLineRes(stage: LibraryCapabilityStage): Int = when (stage) {
        LibraryCapabilityStage.ReadingLocations -> R.string.library_capability_reading_progress
        LibraryCapabilityStage.ResolvingCities -> R.string.library_capability_cities_progress
        LibraryCapabilityStage.AnalyzingPhotos -> R.string.library_capability_content_progress
        LibraryCapabilityStage.People -> R.string.library_capability_people_progress
        LibraryCapabilityStage.Semantic -> R.string.library_capability_semantic_progress
    }

    /**
     * A null processed counts as 0, so Waiting with processed null or 0 gives plain waiting, and
     * processed 3 gives waiting_resume.
     */
    fun phaseStatusRes(phase: LibraryCapabilityPhase, processed: Int? = null): Int = when (phase) {
        LibraryCapabilityPhase.Checking -> R.string.library_capability_checking
        LibraryCapabilityPhase.Waiting -> if ((processed ?: 0) > 0) R.string.library_capability_waiting_resume
            else R.string.library_capability_waiting
        LibraryCapabilityPhase.Working -> R.string.library_capability_working
        LibraryCapabilityPhase.Finalizing -> R.string.library_capability_finalizing
        LibraryCapabilityPhase.Ready -> R.string.library_capability_ready
        LibraryCapabilityPhase.Disabled -> R.string.library_scenes_auto_off
    }
}
