package com.sysatra.feature.socialpublish.memoir.domain

// Moments poster export rows: skipped rows are dropped; the rest show their first-screen split order, or no display photos when the first screen is empty.
object TimelinePosterExportRowFilter {
    fun eligibleRows(
        rows: List<MemoryTimelineAxisRow>,
        preferredByRowId: Map<String, List<String>>,
        excludedByRowId: Map<String, Set<String>>,
        skippedRowIds: Set<String>,
        preferredLanguages: List<String>
    ): List<MemoryTimelineAxisRow> = rows.mapNotNull { row ->
        if (row.id in skippedRowIds) return@mapNotNull null
        // Rows with no preferred or excluded entry are still split, using empty defaults, so a
        // missing map entry never drops a row.
        val split = MemoryTimelineFirstScreen.split(
            row.photoRefs,
            preferredByRowId[row.id] ?: emptyList(),
            excludedByRowId[row.id] ?: emptySet()
        )
        // An empty first screen clears the display photos but keeps the row, so it renders with no
        // photo band.
        val displayRefs = if (split.firstScreen.isEmpty()) emptyList() else split.orderedDisplay
        row.copy(
            displayPhotoRefs = displayRefs
        ).sealed(preferredLanguages)
    }
}
