/*
 * Wraps the album breakdown rows; a missing items key decodes as an empty list.
 */
package com.sysatra.core.model

import kotlinx.serialization.Serializable

@Serializable
data class CloudShareAlbumBreakdownResponseDto(
    val items: List<CloudAlbumShareBreakdownItemDto> = emptyList(),
)
