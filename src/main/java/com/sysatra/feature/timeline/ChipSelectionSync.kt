/*
 * Moves the chip selection back to Media when it no longer fits the current library counts.
 */
package com.sysatra.feature.timeline

import kotlinx.coroutines.flow.FlowCollector

private class ChipSelectionSync(
    private val vm: TimelineViewModel,
) : FlowCollector<Pair<TimelineLibraryChipCounts, Boolean>> {
    override suspend fun emit(value: Pair<TimelineLibraryChipCounts, Boolean>) {
        val (counts, favoritesAvailable) = value
        // Nothing happens while favorites are unavailable or no content count is present.
        if (!favoritesAvailable || !counts.hasAnyContentCount) return
        val current = vm.chipSelection.value.selected
        val bars = TimelineLibraryChip.barCases(
            thumbnailCount = counts.thumbnails,
            unplacedCount = counts.unplaced,
            notInAlbumCount = counts.notInAlbum,
        )
        // The current chip stays if it is among the chips barCases returns for these counts.
        if (current in bars) return
        vm.selectChip(TimelineLibraryChip.Media)
    }
}
