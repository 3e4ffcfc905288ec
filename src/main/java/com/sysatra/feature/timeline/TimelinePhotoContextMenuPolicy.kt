/*
 * Builds the context-menu actions for a timeline cell and decides whether reclassify is offered,
 * for one photo or for a selection. actions() always starts with a Favorite toggle and Hide, then
 * adds one Reclassify per correctable chip unless the cell's coverage chip is Video.
 * showsSelectionReclassify applies the same Video test to each selected photo.
 */
package com.sysatra.feature.timeline

/**
 * Context menu actions for timeline grid cells.
 * Video-library cells skip reclassify.
 */
object TimelinePhotoContextMenuPolicy {

    sealed class Action {
        data object Hide : Action()
        data class Favorite(val isFavorite: Boolean) : Action()

        data class Reclassify(
            val chip: TimelineLibraryChip,
        ) : Action()
    }

    fun showsReclassify(currentCoverageChip: TimelineLibraryChip): Boolean =
        currentCoverageChip != TimelineLibraryChip.Video

    fun showsSelectionReclassify(
        selectedIds: Collection<Long>,
        photos: List<TimelinePhoto>,
    ): Boolean {
        if (selectedIds.isEmpty()) return false
        val byId = photos.associateBy { it.id }
        // A selected id that is not in photos counts as eligible, so selecting id 5 when photo 5
        // is absent still returns true.
        return selectedIds.any { id ->
            val photo = byId[id] ?: return@any true
            showsReclassify(TimelineLibraryChip.coverageBucket(photo))
        }
    }

    fun actions(
        currentCoverageChip: TimelineLibraryChip,
        isFavorite: Boolean = false,
        duplicateCount: Int? = null,
    ): List<Action> {
        val actions = mutableListOf<Action>()
        // Favorite carries the state to switch to, so a photo with isFavorite true gets
        // Favorite(false).
        actions += Action.Favorite(!isFavorite)
        actions += Action.Hide
        if (showsReclassify(currentCoverageChip)) {
            // The chip the photo already has is left out, so the menu never offers reclassifying
            // into its current bucket.
            PhotoContentKindCorrection.correctableChips
                .filter { it != currentCoverageChip }
                .forEach { chip -> actions += Action.Reclassify(chip) }
        }
        return actions
    }
}
