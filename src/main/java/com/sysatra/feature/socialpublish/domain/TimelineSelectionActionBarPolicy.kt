/*
 * Decides which action-bar entries a timeline selection offers: mosaic and longform are fixed
 * flags, while set-place depends on the selected items.
 */
package com.sysatra.feature.socialpublish.domain

object TimelineSelectionActionBarPolicy {
    const val SHOWS_MOSAIC_ENTRY: Boolean = true

    const val SHOWS_LONGFORM_ENTRY: Boolean = false

    /**
     * Keeps non-video items that lack a confirmed place, in selection order.
     */
    fun writableMediaIds(selected: List<TimelineSetPlaceCandidate>): List<Long> = selected
        .filter { selectedMedia -> !selectedMedia.isVideo && !selectedMedia.hasConfirmedPlace }
        .map { it.id }

    fun showsSetPlaceEntry(selected: List<TimelineSetPlaceCandidate>): Boolean =
        writableMediaIds(selected).isNotEmpty()
}
