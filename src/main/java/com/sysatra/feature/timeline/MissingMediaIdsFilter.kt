/*
 * Reports which of the given media ids are absent from the full MediaStore id listing, keeping
 * input order and duplicates. An empty input returns at once without loading the listing.
 */
package com.sysatra.feature.timeline

internal class MissingMediaIdsFilter(
    private val mediaIds: List<Long>,
    private val repository: TimelineRepository
) {
    fun filter(): List<Long> {
        if (mediaIds.isEmpty()) return emptyList()
        val existingIds = repository.mediaStoreRepository.loadAllMediaIds()
        // Example: ids 4, 9, 4 checked against a listing that holds 9 give 4, 4.
        return mediaIds.filterNot(existingIds::contains)
    }
}
