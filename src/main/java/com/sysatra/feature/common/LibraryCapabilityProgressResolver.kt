/*
 * Turns a place-coverage snapshot, scan progress and optional enhancement preferences into one
 * LibraryCapabilityProgressSnapshot of staged progress rows and display flags. resolve builds
 * three base rows (reading locations, resolving cities, analyzing photos) and either no goal rows
 * or both People and Semantic rows, each from its own resolver. The cities row depends on the
 * reading row's phase, and the classification row is overlaid with live scan counts.
 * pickPrimaryIndex then marks at most one row primary, and later steps derive the timeline, goal
 * choice, strip visibility and detail rows from the finished rows. Apart from
 * LibraryIndexScanRuntime.hasCompletedInitialAnalysisScan, which several steps read, every result
 * comes from the arguments alone.
 */
package com.sysatra.feature.common

/** Builds capability progress rows with a single primary action row for the UI. */
object LibraryCapabilityProgressResolver {

    /**
     * Computes the whole snapshot in one pass. Later steps read rows produced earlier, so the
     * order of the local values matters: reading before cities, final rows before the primary
     * pick, and the primary pick before visibility.
     */
    fun resolve(
        coverage: PlaceCoverageSnapshot,
        scan: LibraryScanProgress,
        enhancement: LibraryEnhancementContext = LibraryEnhancementContext.none,
    ): LibraryCapabilityProgressSnapshot {
        val report = coverage.report
        val prefs = enhancement.prefs
        val content = report.content
        val metadata = report.metadata
        val emptyLibrary = report.isKnownEmpty
        // An unknown denominator counts as denied only while no metadata pass is running. While
        // metadata runs, the same report is treated as still being filled in rather than denied.
        val denied = report.isDenominatorUnknown && !coverage.metadataRunning
        val reading = resolveReading(coverage, emptyLibrary, denied)
        // resolveCities keeps its row Waiting while the reading row is pending, so reading must be
        // resolved first.
        val cities = resolveCities(coverage, reading, emptyLibrary, denied, scan.isPaused)
        val rawClassification = resolveContent(coverage, scan, emptyLibrary, denied)
        // Only the classification row gets live scan counts. The raw row is not used after this.
        val classification = applyLiveClassification(rawClassification, scan)
        val baseRows = listOf(reading, cities, classification)
        val people = resolvePeople(coverage, enhancement, emptyLibrary, denied, scan)
        val semantic = resolveSemantic(coverage, enhancement, emptyLibrary, denied, scan)
        // Both goal resolvers return null under the same condition (no enhancement context and no
        // report enhancement), so rawRows holds either three or five rows.
        val goalRows = listOfNotNull(people, semantic)
        val rawRows = baseRows + goalRows
        // The returned index points into rawRows, so the base-then-goal order must be kept.
        // pickPrimaryIndex also assumes index 0 is the reading row.
        val primaryIndex = pickPrimaryIndex(rawRows, coverage, scan, enhancement)
        // Recomputes showsProgress for every row. Progress shows for the primary row, for a
        // running or Working row, and for a pending goal row with both counts. When no row is
        // primary, it also shows for any pending row with both counts.
        val rowsWithPrimary = rawRows.mapIndexed { index, row ->
            val isPrimary = primaryIndex == index
            // Secondary goal rows may show live progress.
            val secondaryGoalProgress =
                (row.stage == LibraryCapabilityStage.People ||
                    row.stage == LibraryCapabilityStage.Semantic) &&
                    row.phase.isPending() &&
                    row.processed != null &&
                    row.total != null
            row.copy(
                isPrimary = isPrimary,
                showsProgress = isPrimary ||
                    row.isRunning ||
                    row.phase == LibraryCapabilityPhase.Working ||
                    secondaryGoalProgress ||
                    (primaryIndex == null &&
                        row.phase.isPending() &&
                        row.processed != null &&
                        row.total != null),
            )
        }
        val rows = rowsWithPrimary
        // Falls back to the first row that shows progress when pickPrimaryIndex chose none.
        val currentStepRow = rows.firstOrNull { it.isPrimary }
            ?: rows.firstOrNull { it.showsProgress }
        // A goal row counts when it is pending and either running or has unfinished known counts.
        // For example, processed 40 of total 100 counts; a pending row with no counts that is not
        // running does not.
        val optionalGoalPending = goalRows.any { row ->
            row.phase.isPending() &&
                (row.isRunning || (row.processed != null && row.total != null && row.processed < row.total!!))
        }
        // Never true for a known-empty library. Missing metadata or content reports count as zero
        // pending. The snapshot reports this only while turbo is inactive.
        val backgroundIntake = !emptyLibrary && (
            (metadata?.pending ?: 0) > 0 ||
                (content?.pending ?: 0) > 0 ||
                coverage.metadataRunning ||
                report.contentRunning ||
                (optionalGoalPending && (prefs.peopleEnabled || prefs.photoAnalysisEnabled))
            )
        val geocodePending = report.placeWork.geocodePending ?: 0
        // A null pending count is read as zero, but the coverage in-flight flag alone still marks
        // reverse geocoding as active.
        val reverseGeocodeActive = geocodePending > 0 || coverage.geocodeInFlight
        val goalChoice = resolveGoalChoice(
            coverage = coverage,
            enhancement = enhancement,
            people = people,
            semantic = semantic,
        )
        // Both groups must hold: one reason for background activity, and one thing to show for it.
        // For example, a paused scan on a non-empty library satisfies both groups.
        val showsBackground = !emptyLibrary && (
            (currentStepRow?.phase?.isPending() == true) ||
                coverage.metadataRunning ||
                report.contentRunning ||
                scan.isPaused ||
                reverseGeocodeActive ||
                optionalGoalPending ||
                goalChoice.requiresFeatureChoice
            ) && (
            currentStepRow != null ||
                coverage.metadataRunning ||
                report.contentRunning ||
                scan.isPaused ||
                goalChoice.requiresFeatureChoice
            )
        val gpsKnown = coverage.gpsReady
        // Content also counts as ready once the runtime reports the initial analysis scan is
        // complete, even if coverage has not caught up.
        val contentReady = coverage.contentReady ||
            LibraryIndexScanRuntime.hasCompletedInitialAnalysisScan
        // The hint needs GPS readiness, an unsatisfied content report with more than five pending
        // items, and a scan that is not paused.
        val showClassificationStalledHint = gpsKnown &&
            content != null &&
            !content.isSatisfied &&
            (content.pending) > 5 &&
            !scan.isPaused

        // Because && binds tighter than ||, this reads as: cities Finalizing, OR (footprint
        // classification pending, reading Ready, and both geocode counts exactly zero). A null
        // geocode count is not equal to 0, so an unknown count blocks the second case.
        val showsPlaceInference = cities.phase == LibraryCapabilityPhase.Finalizing ||
            (placeWorkClassificationPending(report) > 0 && reading.phase == LibraryCapabilityPhase.Ready) &&
            report.placeWork.geocodePending == 0 &&
            report.placeWork.geocodeInFlight == 0
        // The layered timeline stays empty for a known-empty library or a paused scan.
        val layeredTimeline = if (!emptyLibrary && !scan.isPaused) {
            buildLayeredTimelineRows(
                reading = reading,
                cities = cities,
                content = classification,
                people = people,
                semantic = semantic,
                showsClassificationPending = showClassificationStalledHint,
                showsPeopleMilestone =
                    prefs.peopleEnabled && contentReady,
                showsSearchMilestone =
                    prefs.photoAnalysisEnabled && contentReady,
                showsPlaceInference = showsPlaceInference,
            )
        } else {
            emptyList()
        }
        // An explicit preference wins. Otherwise a goal is inferred only when exactly one of the
        // two features is enabled; with both or neither enabled the goal stays null.
        val primaryGoal = prefs.primaryGoal
            ?: when {
                prefs.peopleEnabled && !prefs.photoAnalysisEnabled -> LibraryAnalysisGoal.People
                prefs.photoAnalysisEnabled && !prefs.peopleEnabled -> LibraryAnalysisGoal.Photos
                else -> null
            }
        // rawShow needs showsBackground plus something concrete to display.
        // applyStagedTimelineVisibility can still hide the strip during a quiet gap.
        val visible = applyStagedTimelineVisibility(
            rawShow = showsBackground && (
                currentStepRow != null ||
                    scan.isPaused ||
                    coverage.metadataRunning ||
                    goalChoice.requiresFeatureChoice ||
                    layeredTimeline.isNotEmpty() ||
                    scan.priorityProgress != null
                ),
            coverage = coverage,
            scan = scan,
            primaryReady = contentReady,
            goalChoice = goalChoice,
            layeredTimeline = layeredTimeline,
            rows = rows,
            enhancement = enhancement,
        )
        // The preview shows only while the People row exists, the feature is enabled, content is
        // ready, and the row sits in Checking without running. resolvePeople keeps a Checking row
        // as Checking even when the feature is disabled.
        val showsPeopleGoalPreview = people != null &&
            prefs.peopleEnabled &&
            people.phase == LibraryCapabilityPhase.Checking &&
            contentReady &&
            !people.isRunning
        val showsSearchGoalPreview = semantic != null &&
            prefs.photoAnalysisEnabled &&
            semantic.phase == LibraryCapabilityPhase.Checking &&
            contentReady &&
            !semantic.isRunning
        // Null for a known-empty library or a Ready classification row, so only unfinished
        // classification becomes a detail row.
        val photoClassification = resolvePhotoClassification(classification, emptyLibrary)
        val completedCityMatching = resolveCompletedCityMatching(coverage, reading, cities)
        val locationDetail = resolveOrganizingLocationDetail(
            reading,
            cities,
            photoClassification,
            completedCityMatching,
        )

        // The arguments are positional, so their order must match the snapshot's constructor
        // parameters exactly.
        return LibraryCapabilityProgressSnapshot(
            rows,
            currentStepRow,
            visible,
            scan.isPaused,
            scan.pauseState,
            backgroundIntake && !scan.isTurboActive,
            report.placeWork.unrecognized,
            coverage.isPartialIndexedCoverage,
            scan.isIncremental && (scan.isRunning || scan.isPaused),
            goalChoice.requiresFeatureChoice,
            goalChoice.nextGoalToOffer,
            listOfNotNull(photoClassification, locationDetail),
            photoClassification,
            locationDetail,
            completedCityMatching,
            PlaceCoverageEvaluator.locationReadingComplete(report),
            rows.filter {
                it.stage == LibraryCapabilityStage.People ||
                    it.stage == LibraryCapabilityStage.Semantic
            },
            classification.processed ?: (content?.let { it.current + it.terminalSkipped }),
            classification.total ?: content?.accessibleTotal,
            report.placeWork.geocodePending?.takeIf { it > 0 },
            layeredTimeline,
            primaryGoal,
            semantic?.phase != LibraryCapabilityPhase.Ready,
            showsPeopleGoalPreview,
            showsSearchGoalPreview,
        )
    }

    /**
     * Whether the UI must ask the user to pick features, and which goal, if any, to offer after
     * the primary one.
     */
    private data class GoalChoice(
        val requiresFeatureChoice: Boolean,
        val nextGoalToOffer: LibraryAnalysisGoal?,
    )

    private fun resolvePhotoClassification(
        content: LibraryCapabilityRow,
        emptyLibrary: Boolean,
    ): LibraryCapabilityRow? {
        if (emptyLibrary) return null
        /**
         * Returns the classification row itself when it is unfinished. Ready or empty-library rows
         * produce no detail.
         */
        if (content.phase == LibraryCapabilityPhase.Ready) return null
        return content
    }

    /**
     * Returns a summary only once reading is Ready, every geocoding count is known and zero, and
     * every cluster is either matched or unrecognized. For example, total 10, matched 8 and
     * unrecognized 2, with no pending or in-flight geocodes, gives 8 matched and 2 unmatched.
     */
    private fun resolveCompletedCityMatching(
        coverage: PlaceCoverageSnapshot,
        reading: LibraryCapabilityRow,
        cities: LibraryCapabilityRow,
    ): CompletedCityMatching? {
        if (reading.phase != LibraryCapabilityPhase.Ready) return null
        val placeWork = coverage.report.placeWork
        val total = placeWork.clusterTotal ?: return null
        val matched = placeWork.resolvedClusterCount ?: return null
        if (total <= 0) return null
        // Unknown counts become -1, so a null pending or in-flight count fails the check the same
        // way a positive one does.
        if ((placeWork.geocodePending ?: -1) != 0) return null
        if ((placeWork.geocodeInFlight ?: -1) != 0) return null
        if (matched + placeWork.unrecognized != total) return null
        // A Waiting cities row with no counts while places are not ready means matching has not
        // begun, so a finished summary would be premature.
        if (cities.phase == LibraryCapabilityPhase.Waiting &&
            cities.processed == null &&
            !coverage.placeReady
        ) {
            return null
        }
        // Finalizing is the only pending cities phase allowed through to a completed summary.
        if (cities.phase.isPending() && cities.phase != LibraryCapabilityPhase.Finalizing) {
            return null
        }
        return CompletedCityMatching(
            matched = matched,
            unmatched = placeWork.unrecognized,
        )
    }

    /**
     * Picks the location detail in priority order: a Finalizing cities row, then a
     * completed-matching summary, then a pending reading row, then a pending cities row. Null
     * means there is no location detail to show.
     */
    private fun resolveOrganizingLocationDetail(
        reading: LibraryCapabilityRow,
        cities: LibraryCapabilityRow,
        photoClassification: LibraryCapabilityRow?,
        completedCityMatching: CompletedCityMatching?,
    ): LibraryCapabilityRow? {
        val organizingActive = cities.phase == LibraryCapabilityPhase.Finalizing
        if (organizingActive) return cities
        if (completedCityMatching != null) {
            val matched = completedCityMatching.matched
            val denominator = matched + completedCityMatching.unmatched
            // Shows the completed summary as a Ready cities row. For example, 8 matched and 2
            // unmatched gives processed 8 and total 10, without progress, primary or running
            // flags.
            return cities.copy(
                phase = LibraryCapabilityPhase.Ready,
                processed = matched,
                total = denominator,
                showsProgress = false,
                isPrimary = false,
                isRunning = false,
            )
        }
        val readingPending = reading.phase.isPending()
        val detailPending = cities.phase.isPending()
        // When classification detail is already shown and nothing about locations is pending, no
        // location detail is added.
        if (photoClassification != null && !readingPending && !detailPending) return null
        if (readingPending) return reading
        if (!detailPending) return null
        return cities
    }

    private fun placeWorkClassificationPending(report: PlaceCoverageReport): Int {
        val pw = report.placeWork
        // An unknown footprint classification count reads as zero.
        return pw.footprintClassificationPending ?: 0
    }

    /**
     * Rows are added in a fixed order: Locations, Classification, People, SearchIndex, then City
     * or PlaceInference. This gives at most five rows, because City and PlaceInference are
     * mutually exclusive.
     */
    private fun buildLayeredTimelineRows(
        reading: LibraryCapabilityRow,
        cities: LibraryCapabilityRow,
        content: LibraryCapabilityRow,
        people: LibraryCapabilityRow?,
        semantic: LibraryCapabilityRow?,
        showsClassificationPending: Boolean,
        showsPeopleMilestone: Boolean,
        showsSearchMilestone: Boolean,
        showsPlaceInference: Boolean,
    ): List<TimelineLibraryProgressRow> = buildList {
        if (reading.isRunning) {
            add(TimelineLibraryProgressRow(TimelineLibraryProgressKind.Locations, reading))
        }
        // Classification also appears when the stalled hint holds, even if the row is not Working.
        if (content.phase == LibraryCapabilityPhase.Working || showsClassificationPending) {
            add(TimelineLibraryProgressRow(TimelineLibraryProgressKind.Classification, content))
        }
        // People appears while running or Finalizing, but only when the caller enabled the
        // milestone (feature on and content ready).
        if (showsPeopleMilestone && people != null &&
            (people.isRunning || people.phase == LibraryCapabilityPhase.Finalizing)
        ) {
            add(TimelineLibraryProgressRow(TimelineLibraryProgressKind.People, people))
        }
        if (showsSearchMilestone && semantic != null && semantic.isRunning) {
            add(TimelineLibraryProgressRow(TimelineLibraryProgressKind.SearchIndex, semantic))
        }
        // A running cities row wins over place inference. The inference row is used only when the
        // cities row is idle.
        if (cities.isRunning) {
            add(TimelineLibraryProgressRow(TimelineLibraryProgressKind.City, cities))
        } else if (showsPlaceInference) {
            // The place inference row reuses the cities row without counts or progress, so it
            // shows as a stage without a bar.
            add(
                TimelineLibraryProgressRow(
                    TimelineLibraryProgressKind.PlaceInference,
                    cities.copy(
                        processed = null,
                        total = null,
                        showsProgress = false,
                    ),
                ),
            )
        }
    }

    /**
     * Hides the status strip during a quiet gap: only a small backlog remains and no staged
     * milestone, scan or choice is active.
     */
    private fun applyStagedTimelineVisibility(
        rawShow: Boolean,
        coverage: PlaceCoverageSnapshot,
        scan: LibraryScanProgress,
        primaryReady: Boolean,
        goalChoice: GoalChoice,
        layeredTimeline: List<TimelineLibraryProgressRow>,
        rows: List<LibraryCapabilityRow>,
        enhancement: LibraryEnhancementContext,
    ): Boolean {
        if (!rawShow) return false
        // Each check up to hasQuietGapBasis keeps the strip visible for an active reason: a
        // priority run, a pending choice, a pause, turbo, timeline rows, or an unfinished initial
        // analysis.
        if (scan.priorityProgress != null) return true
        if (goalChoice.requiresFeatureChoice) return true
        if (scan.isPaused) return true
        if (scan.isTurboActive) return true
        if (layeredTimeline.isNotEmpty()) return true
        if (!primaryReady && !LibraryIndexScanRuntime.hasCompletedInitialAnalysisScan) return true
        val report = coverage.report
        // Undrained place work keeps the strip visible regardless of the backlog size.
        if (!report.placeWork.isDrained) return true
        // Without a coherent report there is no reliable backlog figure, so the strip stays
        // visible rather than being hidden on bad numbers.
        if (!hasQuietGapBasis(report)) return true

        // Disabled goal rows are excluded, so a switched-off feature's remaining work does not
        // count toward the backlog.
        val peopleRow = rows.firstOrNull { it.stage == LibraryCapabilityStage.People }
            ?.takeIf { it.phase != LibraryCapabilityPhase.Disabled }
        val peopleQuietPending = peopleRow?.let { row ->
            val processed = row.processed ?: 0
            // A row without a total adds nothing, and a missing processed count reads as zero. The
            // result is clamped, so processed 30 of total 25 adds 0 rather than -5.
            val total = row.total ?: return@let 0
            (total - processed).coerceAtLeast(0)
        } ?: 0
        val semanticRow = rows.firstOrNull { it.stage == LibraryCapabilityStage.Semantic }
            ?.takeIf { it.phase != LibraryCapabilityPhase.Disabled }
        val semanticQuietPending = semanticRow?.let { row ->
            val processed = row.processed ?: 0
            val total = row.total ?: return@let 0
            (total - processed).coerceAtLeast(0)
        } ?: 0

        // Sums every remaining count. Missing content, metadata or footprint counts add zero.
        val backlog = (report.content?.pending ?: 0) +
            (report.metadata?.pending ?: 0) +
            (report.placeWork.footprintClassificationPending ?: 0) +
            peopleQuietPending +
            semanticQuietPending

        // A backlog of six or more keeps the strip visible. For example, content 3 plus metadata 2
        // gives 5, which falls through and hides the strip.
        if (backlog > 5) return true

        return false
    }

    /** Only quiet-gap a coherent snapshot where every tracked row has matrix data. */
    private fun hasQuietGapBasis(report: PlaceCoverageReport): Boolean {
        // A report with an unknown denominator, or one known to be empty, never qualifies. The
        // same holds when the content or metadata report is missing.
        if (report.isDenominatorUnknown || report.isKnownEmpty) return false
        val content = report.content ?: return false
        val metadata = report.metadata ?: return false
        return content.matrixBalances &&
            metadata.matrixBalances &&
            !report.placeWork.hasUnknownRead
    }

    /**
     * Two separate triggers can request a choice: offering the other goal once the primary goal's
     * row is Ready, and an initial feature choice before any goal work has happened.
     */
    private fun resolveGoalChoice(
        coverage: PlaceCoverageSnapshot,
        enhancement: LibraryEnhancementContext,
        people: LibraryCapabilityRow?,
        semantic: LibraryCapabilityRow?,
    ): GoalChoice {
        // Without an enhancement context there are no preferences to act on, so no choice is
        // requested.
        if (enhancement == LibraryEnhancementContext.none) return GoalChoice(false, null)
        val prefs = enhancement.prefs
        val primary = prefs.primaryGoal
        // The next goal is offered only when GPS is ready, a primary goal is set, and no follow-up
        // decision is recorded. When the primary goal's row is Ready, primary.other is offered;
        // otherwise nothing is.
        val nextGoal = if (coverage.gpsReady && primary != null && prefs.followUpDecision == null) {
            val primaryReady = when (primary) {
                LibraryAnalysisGoal.People ->
                    people?.phase == LibraryCapabilityPhase.Ready
                LibraryAnalysisGoal.Photos ->
                    semantic?.phase == LibraryCapabilityPhase.Ready
            }
            if (primaryReady) primary.other else null
        } else {
            null
        }
        // This trigger uses coverage readiness only, not the runtime scan flag. It is blocked once
        // either goal row has processed anything or reached Ready, so existing goal work
        // suppresses the initial prompt.
        val choiceBeforeFeatures =
            coverage.gpsReady &&
                coverage.contentReady &&
                !prefs.hasChosenFeatures &&
                prefs.primaryGoal == null &&
                !(
                    (people?.processed ?: 0) > 0 ||
                        (semantic?.processed ?: 0) > 0 ||
                        people?.phase == LibraryCapabilityPhase.Ready ||
                        semantic?.phase == LibraryCapabilityPhase.Ready
                    )
        // A choice is required when either trigger holds, but only the follow-up trigger names a
        // goal.
        return GoalChoice(choiceBeforeFeatures || nextGoal != null, nextGoal)
    }

    /**
     * Rows without counts are Working while a metadata pass runs and Checking otherwise. A
     * satisfied metadata report gives Ready.
     */
    private fun resolveReading(
        coverage: PlaceCoverageSnapshot,
        emptyLibrary: Boolean,
        denied: Boolean,
    ): LibraryCapabilityRow {
        if (emptyLibrary) {
            return LibraryCapabilityRow(
                stage = LibraryCapabilityStage.ReadingLocations,
                phase = LibraryCapabilityPhase.Ready,
                showsProgress = false,
                isPrimary = false,
                isRunning = false,
            )
        }
        val metadata = coverage.report.metadata
        if (denied && metadata == null) {
            return LibraryCapabilityRow(
                stage = LibraryCapabilityStage.ReadingLocations,
                phase = if (coverage.metadataRunning) {
                    LibraryCapabilityPhase.Working
                } else {
                    LibraryCapabilityPhase.Checking
                },
                showsProgress = false,
                isPrimary = false,
                isRunning = coverage.metadataRunning,
            )
        }
        val meta = metadata ?: return LibraryCapabilityRow(
            stage = LibraryCapabilityStage.ReadingLocations,
            phase = if (coverage.metadataRunning) {
                LibraryCapabilityPhase.Working
            } else {
                LibraryCapabilityPhase.Checking
            },
            showsProgress = false,
            isPrimary = false,
            isRunning = coverage.metadataRunning,
        )
        // Unsatisfied metadata carries counts. For example, 120 confirmed plus 5 terminally
        // skipped of 200 accessible gives processed 125 and total 200, Working while metadata runs
        // and Waiting otherwise.
        if (!meta.isSatisfied) {
            return LibraryCapabilityRow(
                stage = LibraryCapabilityStage.ReadingLocations,
                phase = if (coverage.metadataRunning) {
                    LibraryCapabilityPhase.Working
                } else {
                    LibraryCapabilityPhase.Waiting
                },
                processed = meta.confirmed + meta.terminalSkipped,
                total = meta.accessibleTotal,
                showsProgress = false,
                isPrimary = false,
                isRunning = coverage.metadataRunning,
            )
        }
        return LibraryCapabilityRow(
            stage = LibraryCapabilityStage.ReadingLocations,
            phase = LibraryCapabilityPhase.Ready,
            showsProgress = false,
            isPrimary = false,
            isRunning = false,
        )
    }

    /**
     * Checks run from most decisive to least: empty library, denied or pending reading, places
     * ready, missing data, nothing left to geocode, then counted progress.
     */
    private fun resolveCities(
        coverage: PlaceCoverageSnapshot,
        reading: LibraryCapabilityRow,
        emptyLibrary: Boolean,
        denied: Boolean,
        paused: Boolean,
    ): LibraryCapabilityRow {
        if (emptyLibrary) {
            return LibraryCapabilityRow(
                stage = LibraryCapabilityStage.ResolvingCities,
                phase = LibraryCapabilityPhase.Ready,
                showsProgress = false,
                isPrimary = false,
                isRunning = false,
            )
        }
        // Cities cannot progress until reading is done, so a pending reading row keeps this row
        // Waiting and without counts.
        if (denied || reading.phase.isPending()) {
            return LibraryCapabilityRow(
                stage = LibraryCapabilityStage.ResolvingCities,
                phase = LibraryCapabilityPhase.Waiting,
                showsProgress = false,
                isPrimary = false,
                isRunning = false,
            )
        }
        val placeWork = coverage.report.placeWork
        // A zero cluster total is dropped to null, so the UI gets no denominator rather than a
        // total of 0.
        if (coverage.placeReady) {
            return LibraryCapabilityRow(
                stage = LibraryCapabilityStage.ResolvingCities,
                phase = LibraryCapabilityPhase.Ready,
                processed = placeWork.resolvedClusterCount,
                total = placeWork.clusterTotal?.takeIf { it > 0 },
                showsProgress = false,
                isPrimary = false,
                isRunning = false,
            )
        }
        val metadata = coverage.report.metadata ?: return LibraryCapabilityRow(
            stage = LibraryCapabilityStage.ResolvingCities,
            phase = LibraryCapabilityPhase.Checking,
            showsProgress = false,
            isPrimary = false,
            isRunning = false,
        )
        // An unknown pending count means the state cannot be judged yet, so the row shows
        // Checking.
        val pending = placeWork.geocodePending ?: return LibraryCapabilityRow(
            stage = LibraryCapabilityStage.ResolvingCities,
            phase = LibraryCapabilityPhase.Checking,
            showsProgress = false,
            isPrimary = false,
            isRunning = false,
        )
        val inFlight = placeWork.geocodeInFlight ?: 0
        // With nothing pending or in flight, the row is Finalizing, and processed is the larger of
        // the resolved and named counts. For example, resolved 7 and named 9 gives 9. A zero
        // result becomes null.
        if (pending == 0 && inFlight == 0) {
            val resolvedCount = placeWork.resolvedClusterCount
            val namedCount = placeWork.namedClusterCount
            val resolved = if (resolvedCount == null && namedCount == null) {
                null
            } else {
                maxOf(resolvedCount ?: 0, namedCount ?: 0)
            }
            return LibraryCapabilityRow(
                stage = LibraryCapabilityStage.ResolvingCities,
                phase = LibraryCapabilityPhase.Finalizing,
                processed = resolved?.takeIf { it > 0 },
                total = placeWork.clusterTotal?.takeIf { it > 0 },
                showsProgress = false,
                isPrimary = false,
                isRunning = false,
            )
        }
        // Work remains at this point. Geocodes in flight make the row Working; a paused scan or an
        // idle content run makes it Waiting; otherwise it is Finalizing.
        val phase = when {
            inFlight > 0 -> LibraryCapabilityPhase.Working
            paused -> LibraryCapabilityPhase.Waiting
            pending <= 0 && !coverage.report.contentRunning -> LibraryCapabilityPhase.Waiting
            else -> LibraryCapabilityPhase.Finalizing
        }
        val total = placeWork.clusterTotal
        val resolvedCount = placeWork.resolvedClusterCount
        val namedCount = placeWork.namedClusterCount
        val fromSnapshot = if (resolvedCount == null && namedCount == null) {
            null
        } else {
            maxOf(resolvedCount ?: 0, namedCount ?: 0)
        }
        // With both counts known and a positive total, processed is capped at the total. For
        // example, 12 resolved of 10 clusters shows 10 of 10.
        if (total != null && fromSnapshot != null && total > 0) {
            val processed = fromSnapshot.coerceAtMost(total)
            return LibraryCapabilityRow(
                stage = LibraryCapabilityStage.ResolvingCities,
                phase = phase,
                processed = processed,
                total = total,
                showsProgress = false,
                isPrimary = false,
                isRunning = inFlight > 0,
            )
        }
        // A positive snapshot count is used even without a usable total. A zero or negative total
        // is dropped to null.
        if (fromSnapshot != null && fromSnapshot > 0) {
            return LibraryCapabilityRow(
                stage = LibraryCapabilityStage.ResolvingCities,
                phase = phase,
                processed = fromSnapshot,
                total = total?.takeIf { it > 0 },
                showsProgress = false,
                isPrimary = false,
                isRunning = inFlight > 0,
            )
        }
        // Without cluster counts, progress is estimated from metadata. For example, confirmed 100,
        // noGps 20 and pending 30 give pool 80, processed 50 and total 80. With pending 90
        // instead, processed becomes 0 and the total rises to 90, so the total never drops below
        // pending plus processed.
        val gpsPool = (metadata.confirmed - metadata.noGps).coerceAtLeast(0)
        val fromMatrix = (gpsPool - pending).coerceAtLeast(0)
        val resolvedTotal = gpsPool.coerceAtLeast(pending + fromMatrix)
        return LibraryCapabilityRow(
            stage = LibraryCapabilityStage.ResolvingCities,
            phase = phase,
            processed = fromMatrix,
            total = resolvedTotal.takeIf { it > 0 },
            showsProgress = false,
            isPrimary = false,
            isRunning = inFlight > 0,
        )
    }

    /**
     * Rows are Ready for an empty library or satisfied content. Otherwise the phase depends on
     * whether counting is active and on the scan's pause and finalizing state.
     */
    private fun resolveContent(
        coverage: PlaceCoverageSnapshot,
        scan: LibraryScanProgress,
        emptyLibrary: Boolean,
        denied: Boolean,
    ): LibraryCapabilityRow {
        if (emptyLibrary) {
            return LibraryCapabilityRow(
                stage = LibraryCapabilityStage.AnalyzingPhotos,
                phase = LibraryCapabilityPhase.Ready,
                showsProgress = false,
                isPrimary = false,
                isRunning = false,
            )
        }
        val content = coverage.report.content
        if (content == null) {
            // With no content report yet, only an active content run or scan counts as counting. A
            // priority run alone does not count in this branch, unlike below.
            val counting = coverage.report.contentRunning || scan.isRunning
            return LibraryCapabilityRow(
                stage = LibraryCapabilityStage.AnalyzingPhotos,
                phase = when {
                    counting -> LibraryCapabilityPhase.Working
                    denied -> LibraryCapabilityPhase.Waiting
                    else -> LibraryCapabilityPhase.Checking
                },
                showsProgress = false,
                isPrimary = false,
                isRunning = counting && !scan.isPaused,
            )
        }
        if (content.isSatisfied) {
            return LibraryCapabilityRow(
                stage = LibraryCapabilityStage.AnalyzingPhotos,
                phase = LibraryCapabilityPhase.Ready,
                showsProgress = false,
                isPrimary = false,
                isRunning = false,
            )
        }
        // Terminally skipped items count as done, so they do not hold the row back.
        val done = content.current + content.terminalSkipped
        // While the scan finalizes, the row reports running even if the scan is paused.
        if (scan.isFinalizing) {
            return LibraryCapabilityRow(
                stage = LibraryCapabilityStage.AnalyzingPhotos,
                phase = LibraryCapabilityPhase.Finalizing,
                processed = done,
                total = content.accessibleTotal,
                showsProgress = false,
                isPrimary = false,
                isRunning = true,
            )
        }
        // A priority run counts as counting here. The row is Working only when counting and the
        // scan is not paused; a paused scan shows Waiting with its counts kept.
        val counting = coverage.report.contentRunning || scan.isRunning || scan.priorityProgress != null
        return LibraryCapabilityRow(
            stage = LibraryCapabilityStage.AnalyzingPhotos,
            phase = if (counting && !scan.isPaused) {
                LibraryCapabilityPhase.Working
            } else {
                LibraryCapabilityPhase.Waiting
            },
            processed = done,
            total = content.accessibleTotal,
            showsProgress = false,
            isPrimary = false,
            isRunning = counting && !scan.isPaused,
        )
    }

    /**
     * Returns null when there is no enhancement context and no report enhancement. Otherwise
     * branch order decides the phase, and the branch order matters because later branches assume
     * earlier ones failed.
     */
    private fun resolvePeople(
        coverage: PlaceCoverageSnapshot,
        enhancement: LibraryEnhancementContext,
        emptyLibrary: Boolean,
        denied: Boolean,
        scan: LibraryScanProgress,
    ): LibraryCapabilityRow? {
        val report = coverage.report
        if (enhancement == LibraryEnhancementContext.none && report.enhancement == null) {
            return null
        }
        if (emptyLibrary) {
            return LibraryCapabilityRow(
                stage = LibraryCapabilityStage.People,
                phase = LibraryCapabilityPhase.Ready,
                showsProgress = false,
                isPrimary = false,
                isRunning = false,
            )
        }
        // When denied, the row stays Checking without counts, which also shields it from the
        // Disabled rewrite below.
        if (denied) {
            return LibraryCapabilityRow(
                stage = LibraryCapabilityStage.People,
                phase = LibraryCapabilityPhase.Checking,
                showsProgress = false,
                isPrimary = false,
                isRunning = false,
            )
        }
        val contentReady = enhancement.contentReady ||
            coverage.contentReady ||
            LibraryIndexScanRuntime.hasCompletedInitialAnalysisScan
        val reportEnhancement = report.enhancement
        val faceLiveProcessed = scan.faceLiveProcessed
        val faceLiveTotal = scan.faceLiveTotal
        // Live face counts count as active only when both are known, unfinished, and ahead of the
        // report's processed count. A missing report enhancement reads as -1, so any non-negative
        // live count is ahead.
        val scanFaceLiveActive = !scan.isPaused &&
            faceLiveProcessed != null &&
            faceLiveTotal != null &&
            faceLiveProcessed < faceLiveTotal &&
            faceLiveProcessed > (reportEnhancement?.faceProcessed ?: -1)
        // Lets the branches below see live face counts when they are ahead of the report.
        val enhancementForRow = reportEnhancement?.withFaceLive(scan)
        val peopleRunning =
            scanFaceLiveActive ||
                (
                    enhancementForRow != null &&
                        LibraryAnalysisRunGate.showsRunning(
                            LibraryAnalysisGoal.People,
                            enhancementForRow.faceRunning,
                            enhancement.prefs.primaryGoal,
                            enhancement.prefs.peopleEnabled,
                            enhancement.prefs.photoAnalysisEnabled,
                            enhancementForRow,
                            contentReady,
                        )
                    )
        val peopleRow = when {
            !contentReady && enhancementForRow == null -> LibraryCapabilityRow(
                stage = LibraryCapabilityStage.People,
                phase = LibraryCapabilityPhase.Waiting,
                showsProgress = false,
                isPrimary = false,
                isRunning = false,
            )
            // Incomplete face work counts as Working only when a run is shown and contentReady holds.
            // Otherwise it is Waiting, with the counts kept.
            enhancementForRow != null && enhancementForRow.faceProcessed < enhancementForRow.faceTotal -> {
                val running = peopleRunning && contentReady
                LibraryCapabilityRow(
                    stage = LibraryCapabilityStage.People,
                    phase = if (running) {
                        LibraryCapabilityPhase.Working
                    } else {
                        LibraryCapabilityPhase.Waiting
                    },
                    processed = enhancementForRow.faceProcessed,
                    total = enhancementForRow.faceTotal.takeIf { it > 0 },
                    showsProgress = false,
                    isPrimary = false,
                    isRunning = running,
                )
            }
            // Reached with content not ready only when face work is already complete, so the row
            // stays Checking but keeps its counts. Because contentReady includes
            // coverage.contentReady, the second test adds nothing.
            !contentReady && !coverage.contentReady -> LibraryCapabilityRow(
                stage = LibraryCapabilityStage.People,
                phase = LibraryCapabilityPhase.Checking,
                processed = enhancementForRow?.faceProcessed,
                total = enhancementForRow?.faceTotal?.takeIf { it > 0 },
                showsProgress = false,
                isPrimary = false,
                isRunning = false,
            )
            // Complete face work with content ready gives Ready with the final counts.
            enhancementForRow != null ->
                LibraryCapabilityRow(
                    stage = LibraryCapabilityStage.People,
                    phase = LibraryCapabilityPhase.Ready,
                    processed = enhancementForRow.faceProcessed,
                    total = enhancementForRow.faceTotal.takeIf { it > 0 },
                    showsProgress = false,
                    isPrimary = false,
                    isRunning = false,
                )
            else -> LibraryCapabilityRow(
                stage = LibraryCapabilityStage.People,
                phase = if (peopleRunning) {
                    LibraryCapabilityPhase.Working
                } else {
                    LibraryCapabilityPhase.Checking
                },
                showsProgress = false,
                isPrimary = false,
                isRunning = peopleRunning,
            )
        }
        // A disabled People feature turns Waiting, Working or Finalizing rows into Disabled and
        // stops them running. Ready and Checking rows keep their phase.
        return if (!enhancement.prefs.peopleEnabled &&
            peopleRow.phase != LibraryCapabilityPhase.Ready &&
            peopleRow.phase != LibraryCapabilityPhase.Checking
        ) {
            peopleRow.copy(
                phase = LibraryCapabilityPhase.Disabled,
                isRunning = false,
            )
        } else {
            peopleRow
        }
    }

    /** Prefers live scan counts on a pending classification row while a scan is running. */
    private fun applyLiveClassification(
        capability: LibraryCapabilityRow,
        scan: LibraryScanProgress,
    ): LibraryCapabilityRow {
        // Live counts apply only to a pending row during a normal running scan: not while
        // finalizing, not during a priority run, and not when the scan has no items.
        val liveActive =
            capability.phase.isPending() &&
                scan.isRunning &&
                !scan.isFinalizing &&
                scan.priorityProgress == null &&
                scan.totalCount > 0
        val merged = if (liveActive) {
            // processedCount is clamped into range. For example, 130 of 120 becomes 120, and a
            // negative count becomes 0.
            capability.copy(
                processed = scan.processedCount.coerceIn(0, scan.totalCount),
                total = scan.totalCount,
            )
        } else {
            capability
        }
        // Any pending row with processed known and a positive total is flagged to show progress,
        // whether its counts came from live data or the report.
        if (merged.phase.isPending() && merged.processed != null && (merged.total ?: 0) > 0) {
            return merged.copy(
                showsProgress = true,
            )
        }
        return merged
    }

    /**
     * Follows resolvePeople step for step, using semantic counts, the semanticRunning flag and the
     * Photos goal. The Disabled rewrite is keyed on photoAnalysisEnabled instead.
     */
    private fun resolveSemantic(
        coverage: PlaceCoverageSnapshot,
        enhancement: LibraryEnhancementContext,
        emptyLibrary: Boolean,
        denied: Boolean,
        scan: LibraryScanProgress,
    ): LibraryCapabilityRow? {
        val report = coverage.report
        if (enhancement == LibraryEnhancementContext.none && report.enhancement == null) {
            return null
        }
        if (emptyLibrary) {
            return LibraryCapabilityRow(
                stage = LibraryCapabilityStage.Semantic,
                phase = LibraryCapabilityPhase.Ready,
                showsProgress = false,
                isPrimary = false,
                isRunning = false,
            )
        }
        if (denied) {
            return LibraryCapabilityRow(
                stage = LibraryCapabilityStage.Semantic,
                phase = LibraryCapabilityPhase.Checking,
                showsProgress = false,
                isPrimary = false,
                isRunning = false,
            )
        }
        val contentReady = enhancement.contentReady ||
            coverage.contentReady ||
            LibraryIndexScanRuntime.hasCompletedInitialAnalysisScan
        val reportEnhancement = report.enhancement
        val semanticLiveProcessed = scan.semanticLiveProcessed
        val semanticLiveTotal = scan.semanticLiveTotal
        // Live semantic counts must be unfinished and ahead of the report's semantic count. A
        // missing report reads as -1.
        val scanSemanticLiveActive = !scan.isPaused &&
            semanticLiveProcessed != null &&
            semanticLiveTotal != null &&
            semanticLiveProcessed < semanticLiveTotal &&
            semanticLiveProcessed > (reportEnhancement?.semanticProcessed ?: -1)
        val enhancementForRow = reportEnhancement?.withSemanticLive(scan)
        val searchRunning =
            scanSemanticLiveActive ||
                (
                    enhancementForRow != null &&
                        LibraryAnalysisRunGate.showsRunning(
                            LibraryAnalysisGoal.Photos,
                            enhancementForRow.semanticRunning,
                            enhancement.prefs.primaryGoal,
                            enhancement.prefs.peopleEnabled,
                            enhancement.prefs.photoAnalysisEnabled,
                            enhancementForRow,
                            contentReady,
                        )
                    )
        val searchRow = when {
            !contentReady && enhancementForRow == null -> LibraryCapabilityRow(
                stage = LibraryCapabilityStage.Semantic,
                phase = LibraryCapabilityPhase.Waiting,
                showsProgress = false,
                isPrimary = false,
                isRunning = false,
            )
            enhancementForRow != null && enhancementForRow.semanticProcessed < enhancementForRow.semanticTotal -> {
                val running = searchRunning && contentReady
                LibraryCapabilityRow(
                    stage = LibraryCapabilityStage.Semantic,
                    phase = if (running) {
                        LibraryCapabilityPhase.Working
                    } else {
                        LibraryCapabilityPhase.Waiting
                    },
                    processed = enhancementForRow.semanticProcessed,
                    total = enhancementForRow.semanticTotal.takeIf { it > 0 },
                    showsProgress = false,
                    isPrimary = false,
                    isRunning = running,
                )
            }
            // As in resolvePeople, this is reached with content not ready only when semantic work
            // is complete, so the row keeps its counts in Checking.
            !contentReady && !coverage.contentReady -> LibraryCapabilityRow(
                stage = LibraryCapabilityStage.Semantic,
                phase = LibraryCapabilityPhase.Checking,
                processed = enhancementForRow?.semanticProcessed,
                total = enhancementForRow?.semanticTotal?.takeIf { it > 0 },
                showsProgress = false,
                isPrimary = false,
                isRunning = false,
            )
            enhancementForRow != null ->
                LibraryCapabilityRow(
                    stage = LibraryCapabilityStage.Semantic,
                    phase = LibraryCapabilityPhase.Ready,
                    processed = enhancementForRow.semanticProcessed,
                    total = enhancementForRow.semanticTotal.takeIf { it > 0 },
                    showsProgress = false,
                    isPrimary = false,
                    isRunning = false,
                )
            else -> LibraryCapabilityRow(
                stage = LibraryCapabilityStage.Semantic,
                phase = if (searchRunning) {
                    LibraryCapabilityPhase.Working
                } else {
                    LibraryCapabilityPhase.Checking
                },
                showsProgress = false,
                isPrimary = false,
                isRunning = searchRunning,
            )
        }
        // A disabled photo analysis feature turns Waiting, Working or Finalizing rows into
        // Disabled. Ready and Checking rows are kept.
        return if (!enhancement.prefs.photoAnalysisEnabled &&
            searchRow.phase != LibraryCapabilityPhase.Ready &&
            searchRow.phase != LibraryCapabilityPhase.Checking
        ) {
            searchRow.copy(
                phase = LibraryCapabilityPhase.Disabled,
                isRunning = false,
            )
        } else {
            searchRow
        }
    }

    /**
     * Priority runs in this order: an active reading row, a Working cities row, working or
     * finalizing classification, then running People and Semantic rows (only once contentReady holds).
     * After those come the first pending row that has counts, then any pending row. It returns
     * null when nothing is pending.
     */
    private fun pickPrimaryIndex(
        rows: List<LibraryCapabilityRow>,
        coverage: PlaceCoverageSnapshot,
        scan: LibraryScanProgress,
        enhancement: LibraryEnhancementContext,
    ): Int? {
        if (rows.isEmpty()) return null
        val readerFirst = rows.getOrNull(0)
        // Index 0 is taken when that row is Working, or when a metadata pass runs while the row is
        // pending. This relies on the reading row being first in rows.
        if (readerFirst?.phase == LibraryCapabilityPhase.Working ||
            coverage.metadataRunning && readerFirst?.phase?.isPending() == true
        ) {
            return 0
        }
        rows.indexOfFirst { row ->
            row.stage == LibraryCapabilityStage.ResolvingCities &&
                row.phase == LibraryCapabilityPhase.Working
        }.takeIf { it >= 0 }?.let { return it }
        // A Finalizing classification row is preferred only while the scan itself is finalizing.
        // Otherwise it waits for the counted-pending fallback.
        rows.indexOfFirst { row ->
            row.stage == LibraryCapabilityStage.AnalyzingPhotos &&
                (
                    row.phase == LibraryCapabilityPhase.Working ||
                        (
                            row.phase == LibraryCapabilityPhase.Finalizing &&
                                scan.isFinalizing
                            )
                    )
        }.takeIf { it >= 0 }?.let { return it }
        // Goal rows can win only after content is ready, even if they are already running.
        val contentReady = enhancement.contentReady ||
            coverage.contentReady ||
            LibraryIndexScanRuntime.hasCompletedInitialAnalysisScan
        if (contentReady) {
            rows.indexOfFirst { row ->
                row.stage == LibraryCapabilityStage.People && row.isRunning
            }.takeIf { it >= 0 }?.let { return it }
            rows.indexOfFirst { row ->
                row.stage == LibraryCapabilityStage.Semantic && row.isRunning
            }.takeIf { it >= 0 }?.let { return it }
        }
        // Among the remaining rows, one with both counts is preferred, so the primary row can show
        // a real bar.
        rows.indexOfFirst {
            it.phase.isPending() && it.processed != null && it.total != null
        }.takeIf { it >= 0 }?.let { return it }
        rows.indexOfFirst { it.phase.isPending() }.takeIf { it >= 0 }?.let { return it }
        return null
    }

    /** Raises face counts to the live scan counts when those are ahead. */
    private fun LibraryEnhancementCoverage.withFaceLive(
        scan: LibraryScanProgress,
    ): LibraryEnhancementCoverage {
        val liveProcessed = scan.faceLiveProcessed ?: return this
        val liveTotal = scan.faceLiveTotal ?: return this
        // A live total of zero or less is ignored, so an idle scan cannot lower or reset the
        // report's counts.
        if (liveTotal <= 0) return this
        // For example, a report at 40 of 100 with live counts 55 of 90 becomes 55 of 100, because
        // each value takes the larger of report and live.
        val total = maxOf(faceTotal, liveTotal)
        val processed = maxOf(faceProcessed, liveProcessed).coerceAtMost(total)
        // Returns the same instance when the live counts are not ahead, so callers see no change.
        if (processed == faceProcessed && total == faceTotal) return this
        return copy(
            faceTotal = total,
            faceProcessed = processed,
        )
    }

    /** Raises semantic counts to the live scan counts when those are ahead. */
    private fun LibraryEnhancementCoverage.withSemanticLive(
        scan: LibraryScanProgress,
    ): LibraryEnhancementCoverage {
        val liveProcessed = scan.semanticLiveProcessed ?: return this
        val liveTotal = scan.semanticLiveTotal ?: return this
        // A non-positive live total leaves the report counts unchanged.
        if (liveTotal <= 0) return this
        val total = maxOf(semanticTotal, liveTotal)
        // Processed takes the larger of report and live values, capped at the merged total. For
        // example, 30 of 50 against live 45 of 40 gives 45 of 50.
        val processed = maxOf(semanticProcessed, liveProcessed).coerceAtMost(total)
        if (processed == semanticProcessed && total == semanticTotal) return this
        return copy(
            semanticTotal = total,
            semanticProcessed = processed,
        )
    }

}
