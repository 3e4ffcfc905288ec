/*
 * Rebuilds a grid core for a new chip selection or video sort order by refiltering the supplied
 * photos. Chip counts and the folded pool count are carried over from the previous core rather
 * than recounted.
 */
package com.sysatra.feature.timeline

/**
 * Library chip switch from a previous grid core.
 */
object TimelineGridCoreFilterSwitcher {
    fun switchOrNull(
        previous: TimelineGridCore,
        photos: List<TimelinePhoto>,
        chipSelection: TimelineChipSelection,
        alwaysHideScreenshots: Boolean,
        videoSortOrder: TimelineVideoSortOrder = TimelineVideoSortOrder.DEFAULT,
    ): TimelineGridCore? {
        // With no media counted there are no counts to reuse, so the result is null.
        if (previous.totalMediaCount == 0) return null
        if (
            previous.chipSelection == chipSelection &&
            previous.videoSortOrder == videoSortOrder
        ) {
            // Same instance is returned, keeping its filterCommitGen, whereas the copy below
            // starts it at 0.
            return previous
        }
        // Grid, viewer and cluster lookup all derive from this one filtered list.
        val filtered = TimelineRecordQuery.filterPhotos(photos, alwaysHideScreenshots)
        val grid = TimelineLibraryChipFilter.photosForGrid(
            filtered,
            chipSelection,
            videoSortOrder = videoSortOrder,
        )
        val viewer = TimelineLibraryChipFilter.photosForViewer(
            filtered,
            chipSelection,
            videoSortOrder = videoSortOrder,
        )
        // Chip counts are reused from the previous core.
        return previous.copy(
            chipSelection = chipSelection,
            videoSortOrder = videoSortOrder,
            displayedPhotoCount = previous.chipCounts.countFor(chipSelection.selected),
            gridPhotos = grid,
            viewerPhotos = viewer,
            clusterLookupPhotos = filtered,
            totalMediaCount = photos.size,
            foldedPoolCount = previous.foldedPoolCount,
        )
    }
}
