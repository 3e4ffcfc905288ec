/*
 * Immutable value naming one media item by id, with an optional fingerprint and a video flag.
 */
package com.sysatra.feature.albums

data class TimelineAddToAlbumTarget(
    val mediaId: Long,
    val fingerprintId: String?,
    val isVideo: Boolean,
)
