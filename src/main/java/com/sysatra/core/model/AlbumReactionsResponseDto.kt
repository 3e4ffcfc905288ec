/*
 * Response wrapper for album reactions; a missing reactions key decodes to an empty list.
 */
package com.sysatra.core.model

import kotlinx.serialization.Serializable

@Serializable
data class AlbumReactionsResponseDto(
    val reactions: List<AlbumReactionDto> = emptyList(),
)
