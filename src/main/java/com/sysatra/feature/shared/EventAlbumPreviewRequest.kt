package com.sysatra.feature.shared

/**
 * Preview of candidate assets, grouped per event album.
 */
data class EventAlbumPreviewRequest(
    val cohorts: List<EventAlbumPreviewCohort>,
) {
    /**
     * Sorted so the same albums in any order give one id: b,a becomes event-album-preview.a,b.
     */
    val id: String
        get() = "event-album-preview." + cohorts.map { it.albumId }.sorted().joinToString(",")
}
