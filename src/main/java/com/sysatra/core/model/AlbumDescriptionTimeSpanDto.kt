/*
 * Serializable span with optional start, end, segment list and truncated flag, each null when
 * absent.
 */
package com.sysatra.core.model

import kotlinx.serialization.Serializable

@Serializable
data class AlbumDescriptionTimeSpanDto(
    val start: String? = null,
    val end: String? = null,
    val segments: List<AlbumDescriptionTimeSegmentDto>? = null,
    val truncated: Boolean? = null
)
