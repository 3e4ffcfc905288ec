/*
 * Serializable holder for album participants; a missing participants field decodes as an empty
 * list.
 */
package com.sysatra.core.model

import kotlinx.serialization.Serializable

@Serializable
public data class AlbumParticipantsResponseDto(
    val participants: List<AlbumParticipantDto> = emptyList(),
)
