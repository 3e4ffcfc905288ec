package com.sysatra.feature.people

/**
 * Pure helpers for person detail photo-taken sort.
 */
object PersonDetailPhotoSort {

    /**
     * Both sorts are stable, so photos with equal taken times keep their input order.
     */
    fun apply(
        photos: List<PersonPhotoItem>,
        direction: PhotoTakenSortDirection
    ): List<PersonPhotoItem> = when (direction) {
        PhotoTakenSortDirection.NewestFirst -> photos.sortedByDescending { it.dateTakenMillis }
        PhotoTakenSortDirection.OldestFirst -> photos.sortedBy { it.dateTakenMillis }
    }

    /**
     * After removing [removedId] from a person gallery, pick the next media id to focus,
     * preferring the neighbor that slides into the removed slot.
     */
    fun neighborAfterRemoval(photos: List<PersonPhotoItem>, removedId: Long): Long? {
        // [photos] still includes the removed item, so one item or fewer leaves nothing to focus.
        if (photos.size <= 1) return null
        val index = photos.indexOfFirst { it.mediaId == removedId }
        if (index < 0) return photos.first().mediaId
        return when {
            // Removing the last photo focuses its predecessor instead.
            index + 1 < photos.size -> photos[index + 1].mediaId
            else -> photos[index - 1].mediaId
        }
    }
}
