package com.sysatra.feature.people

/**
 * Pure helpers for confirmed bulk removal on person detail.
 */
object PersonDetailBulkRemove {

    /**
     * Result keeps gallery order. Selected ids with no matching photo are ignored.
     */
    fun candidates(
        photos: List<PersonPhotoItem>,
        selectedIds: Set<Long>
    ): List<PersonPhotoItem> = photos.filter { it.mediaId in selectedIds }

    fun remaining(
        photos: List<PersonPhotoItem>,
        confirmedIds: Set<Long>
    ): List<PersonPhotoItem> = photos.filterNot { it.mediaId in confirmedIds }
}
