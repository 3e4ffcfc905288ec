/*
 * Narrows timeline photos to the selected library chip, then shapes the result for either the grid
 * or the viewer. Both paths share one match step, which under the Duplicates chip also keeps only
 * duplicate members. The grid then collapses scene groups except under Favorites or Duplicates,
 * while the viewer sorts newest first. Either path switches to longest-duration-first ordering
 * when shouldUseDurationDesc allows it.
 */
package com.sysatra.feature.timeline

internal object TimelineLibraryChipFilter {
    fun photosForGrid(
        photos: List<TimelinePhoto>,
        selection: TimelineChipSelection,
        isPublished: (TimelinePhoto) -> Boolean = { false },
        videoSortOrder: TimelineVideoSortOrder = TimelineVideoSortOrder.DEFAULT,
    ): List<TimelinePhoto> {
        val matched = photos.matchedPhotos(selection, isPublished)
        val expanded =
            if (shouldExpandDuplicateMembers(selection)) {
                matched
            } else {
                // Other chips collapse scene groups through TimelinePhotoFilter; the grid
                // otherwise keeps the matched input order.
                TimelinePhotoFilter.collapseSceneGroups(matched)
            }
        return if (shouldUseDurationDesc(selection, videoSortOrder)) {
            expanded.sortDurationDesc()
        } else {
            expanded
        }
    }

    fun photosForViewer(
        photos: List<TimelinePhoto>,
        selection: TimelineChipSelection,
        isPublished: (TimelinePhoto) -> Boolean = { false },
        videoSortOrder: TimelineVideoSortOrder = TimelineVideoSortOrder.DEFAULT,
    ): List<TimelinePhoto> {
        val matched = photos.matchedPhotos(selection, isPublished)
        return if (shouldUseDurationDesc(selection, videoSortOrder)) {
            matched.sortDurationDesc()
        } else {
            // Without duration ordering the viewer sorts by dateTakenMillis, newest first, rather
            // than keeping input order as the grid does.
            matched.sortedByDescending { it.dateTakenMillis }
        }
    }

    private fun List<TimelinePhoto>.matchedPhotos(
        selection: TimelineChipSelection,
        isPublished: (TimelinePhoto) -> Boolean,
    ): List<TimelinePhoto> =
        filter { selection.matches(it, isPublished) }
            .let { matched ->
                if (selection.selected == TimelineLibraryChip.Duplicates) {
                    // Duplicates requires both selection.matches and isDuplicateMember, so a photo
                    // that only matches the chip is dropped.
                    matched.filter { TimelinePhotoFilter.isDuplicateMember(it) }
                } else {
                    matched
                }
            }

    private fun shouldExpandDuplicateMembers(selection: TimelineChipSelection): Boolean =
        selection.selected == TimelineLibraryChip.Favorites ||
            selection.selected == TimelineLibraryChip.Duplicates

    /**
     * Ties on durationMs break by ascending id, so equal-length items get a deterministic order.
     */
    private fun List<TimelinePhoto>.sortDurationDesc(): List<TimelinePhoto> =
        sortedWith(compareByDescending<TimelinePhoto> { it.durationMs }.thenBy { it.id })
}
