/*
 * Builds filter chip bar state from TimelineUiState and folds newly loaded library counts into it,
 * with count visibility decided by TimelineHydrationPolicy.
 */
package com.sysatra.feature.timeline

/**
 * Defaults come from the state; a non-null override replaces the stored video sort order only for
 * this bar.
 */
internal fun TimelineUiState.toLibraryChipBarState(
    selected: TimelineChipSelection = chipSelection,
    videoSortOrderOverride: TimelineVideoSortOrder? = null,
): TimelineLibraryChipBarState = TimelineLibraryChipBarState(
    selection = selected,
    counts = chipCounts,
    showCounts = TimelineHydrationPolicy.showChipCounts(
        isFullyHydrated = isFullyHydrated,
        chipCounts = chipCounts,
        totalMediaCount = totalMediaCount,
        libraryCountsReady = libraryCountsReady,
        isTailHydrating = isTailHydrating,
    ),
    videoSortOrder = videoSortOrderOverride ?: videoSortOrder,
)

/**
 * A zero count is never appended: title Videos with count 3 gives "Videos 3", with count 0 just
 * "Videos".
 */
internal fun timelineFilterChipLabel(title: String, count: Int, showCounts: Boolean): String =
    if (showCounts && count > 0) "$title $count" else title

internal fun TimelineUiState.withLibraryChipCounts(
    libraryCounts: TimelineLibraryChipCounts,
    libraryCountsReady: Boolean = true,
): TimelineUiState = when {
    // Input that is not ready only clears the flag and leaves counts and totals untouched.
    !libraryCountsReady -> copy(libraryCountsReady = false)
    // Counts with no content reset the chips to empty defaults.
    !libraryCounts.hasAnyContentCount -> copy(
        chipCounts = TimelineLibraryChipCounts(),
        libraryCountsReady = true,
    )
    // Library totals behind the loaded snapshot: keep the current counts.
    libraryCounts.all < chipCounts.all -> copy(libraryCountsReady = true)
    else -> copy(
        chipCounts = libraryCounts.overlayCrossCutFrom(chipCounts),
        totalMediaCount = maxOf(totalMediaCount, libraryCounts.all),
        libraryCountsReady = true,
    )
}
