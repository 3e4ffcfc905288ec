/*
 * Groups the preview assets proposed for one album, with its title.
 */
package com.sysatra.feature.shared

data class EventAlbumPreviewCohort(
    val albumId: String,
    val albumTitle: String,
    val assets: List<EventAlbumPreviewAsset>,
)
