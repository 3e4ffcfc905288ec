/*
 * Turns a library capability snapshot into an ordered list of display rows and chooses which row's
 * preview photos to show. build copies each capability stage into a row through mapExisting. It
 * adds derived rows for place inference and similar photos, and leaves out People and SearchIndex
 * when their stages are absent or disabled. previewRow then works on that list together with the
 * latest preview batch per kind. peopleWaitingForSearch compares the People and SearchIndex rows
 * by their phases.
 */
package com.sysatra.feature.common

object TurboProgressRows {
    fun build(
        capability: LibraryCapabilityProgressSnapshot,
        duplicateClusteringActive: Boolean = false,
    ): List<TurboProgressRow> {
        // associateBy keeps the last row for a repeated stage; a missing stage leaves its variable
        // null, which mapExisting turns into a Checking row.
        val capabilityByStage = capability.rows.associateBy { it.stage }
        val locations = capabilityByStage[LibraryCapabilityStage.ReadingLocations]
        val cities = capabilityByStage[LibraryCapabilityStage.ResolvingCities]
        val classification = capabilityByStage[LibraryCapabilityStage.AnalyzingPhotos]
        val people = capabilityByStage[LibraryCapabilityStage.People]
        val semantic = capabilityByStage[LibraryCapabilityStage.Semantic]

        // Locations, Classification, City and SimilarPhotos are always present in this order, so
        // the list has between four and seven rows.
        return buildList {
            add(mapExisting(TurboProgressRowKind.Locations, locations))
            add(mapExisting(TurboProgressRowKind.Classification, classification))
            add(mapExisting(TurboProgressRowKind.City, cities))
            placeInferenceRow(capability, cities)?.let(::add)
            // Similar photos is derived from the classification row rather than read from its own
            // stage.
            add(similarPhotosRow(classification, duplicateClusteringActive))

            if (people != null && people.phase != LibraryCapabilityPhase.Disabled) {
                add(mapExisting(TurboProgressRowKind.People, people))
            }

            if (semantic != null && semantic.phase != LibraryCapabilityPhase.Disabled) {
                // The search bar shows only while the stage is not Ready and its source reports a
                // fraction.
                val hasVisibleWork = semantic.phase != LibraryCapabilityPhase.Ready &&
                    semantic.fraction != null
                add(
                    mapExisting(
                        TurboProgressRowKind.SearchIndex,
                        semantic,
                        showsProgressBar = hasVisibleWork,
                    ),
                )
            }
        }
    }

    /**
     * True only when both rows exist, people is pending but neither ready nor running, and search
     * is pending and not ready; any null row yields false.
     */
    fun peopleWaitingForSearch(
        people: TurboProgressRow?,
        search: TurboProgressRow?,
    ): Boolean {
        if (people == null || search == null) return false
        if (people.displaysReady || people.isRunning) return false
        if (!people.phase.isPending()) return false
        return search.phase.isPending() && !search.displaysReady
    }

    fun previewRow(
        rows: List<TurboProgressRow>,
        previews: Map<TurboProgressRowKind, TurboScanPreviewBatch>,
        recentKind: TurboProgressRowKind?,
    ): TurboProgressRow? {
        // PlaceInference rows are never chosen for previews.
        val rowSet = rows.filter { it.kind != TurboProgressRowKind.PlaceInference }
        val recent = recentKind?.let { kind -> rowSet.firstOrNull { it.kind == kind } }

        // A recently updated kind wins outright as long as it is not yet ready.
        if (recent != null && !recent.displaysReady) {
            return recent
        }

        // Active means not ready and running, except that a Working Classification row also counts
        // while not running.
        val active = rowSet.filter { row ->
            if (row.displaysReady) return@filter false
            if (row.isRunning) return@filter true
            row.kind == TurboProgressRowKind.Classification &&
                row.phase == LibraryCapabilityPhase.Working
        }

        // Prefer active rows that have preview photos, primary rows first, then any active row.
        val activeWithPreviews = active.filter {
            previews[it.kind]?.photos?.isNotEmpty() == true
        }
        // Among active rows, those with preview photos come first; within each group a primary row
        // beats list order.
        activeWithPreviews.firstOrNull { it.isPrimary }?.let { return it }
        activeWithPreviews.firstOrNull()?.let { return it }
        active.firstOrNull { it.isPrimary }?.let { return it }
        active.firstOrNull()?.let { return it }
        // Here no row is active, so a recent row is returned even if it is ready.
        if (recent != null) return recent

        // With no recent row either, fall back to the kind with the newest batch: batches at 100
        // for People and 250 for Locations pick the Locations row. The result is null if previews
        // is empty or that kind has no row.
        val newestPreview = previews.maxByOrNull { it.value.publishedAt }
        return newestPreview?.let { entry ->
            rowSet.firstOrNull { it.kind == entry.key }
        }
    }

    /**
     * A missing source becomes a Checking row with no counts; otherwise the bar shows when the
     * caller asks for it or when the source is not Ready and has a fraction.
     */
    private fun mapExisting(
        kind: TurboProgressRowKind,
        source: LibraryCapabilityRow?,
        showsProgressBar: Boolean = false,
    ): TurboProgressRow {
        if (source == null) {
            return TurboProgressRow(
                kind = kind,
                phase = LibraryCapabilityPhase.Checking,
            )
        }
        val visibleProgress = source.phase != LibraryCapabilityPhase.Ready && source.fraction != null
        return TurboProgressRow(
            kind = kind,
            phase = source.phase,
            processed = source.processed,
            total = source.total,
            isRunning = source.isRunning,
            isPrimary = source.isPrimary,
            showsProgressBar = showsProgressBar || visibleProgress,
        )
    }

    private fun similarPhotosRow(
        content: LibraryCapabilityRow?,
        clusteringActive: Boolean,
    ): TurboProgressRow {
        val classificationReady = content?.phase == LibraryCapabilityPhase.Ready
        // Active clustering wins over readiness; without it the row is Ready once classification
        // is Ready, and Waiting before that, including when classification is absent.
        val phase = when {
            clusteringActive -> LibraryCapabilityPhase.Working
            classificationReady -> LibraryCapabilityPhase.Ready
            else -> LibraryCapabilityPhase.Waiting
        }
        return TurboProgressRow(
            kind = TurboProgressRowKind.SimilarPhotos,
            phase = phase,
            isRunning = clusteringActive,
        )
    }

    private fun placeInferenceRow(
        capability: LibraryCapabilityProgressSnapshot,
        cities: LibraryCapabilityRow?,
    ): TurboProgressRow? {
        val timelineRow = capability.timelineProgressRows
            .firstOrNull { it.kind == TimelineLibraryProgressKind.PlaceInference }
        // A timeline PlaceInference entry takes precedence, and Finalizing counts as running even
        // if its work is not flagged running.
        if (timelineRow != null) {
            return TurboProgressRow(
                kind = TurboProgressRowKind.PlaceInference,
                phase = timelineRow.work.phase,
                isRunning = timelineRow.work.isRunning ||
                    timelineRow.work.phase == LibraryCapabilityPhase.Finalizing,
            )
        }
        // Without a timeline entry, a Finalizing cities row stands in as running place inference;
        // otherwise null makes build omit the row.
        if (cities?.phase == LibraryCapabilityPhase.Finalizing) {
            return TurboProgressRow(
                kind = TurboProgressRowKind.PlaceInference,
                phase = LibraryCapabilityPhase.Finalizing,
                isRunning = true,
            )
        }
        return null
    }
}
