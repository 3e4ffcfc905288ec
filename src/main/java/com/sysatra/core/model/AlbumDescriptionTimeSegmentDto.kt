/*
 * Serializable pair of optional start and end strings, null when absent.
 */
package com.sysatra.core.model

import kotlinx.serialization.Serializable

@Serializable
data class AlbumDescriptionTimeSegmentDto(
    val start: String? = null,
    val end: String? = null
)
