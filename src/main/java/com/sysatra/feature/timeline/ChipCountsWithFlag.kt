/*
 * Pairs chip counts with the favorites-available flag, matching the pair type that
 * ChipSelectionSync consumes.
 */
package com.sysatra.feature.timeline

internal object ChipCountsWithFlag {
    operator fun invoke(
        counts: TimelineLibraryChipCounts,
        favoritesAvailable: Boolean,
    ): Pair<TimelineLibraryChipCounts, Boolean> = counts to favoritesAvailable
}
