/*
 * Serializable response pairing a group ID, read from group_id, with its role string.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SetAlbumGroupAccessResponseDto(
    @SerialName("group_id") val groupId: String,
    val role: String,
)
