/*
 * Carries one album participant through kotlinx.serialization JSON, mapping snake_case keys to
 * properties.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding needs user_id and display_name; an absent role becomes "member".
 */
@Serializable
data class AlbumParticipantDto(
    @SerialName("user_id") val userId: String,
    @SerialName("display_name") val displayName: String,
    val role: String = "member",
    @SerialName("granted_via") val grantedVia: String? = null,
    @SerialName("joined_at") val joinedAt: String? = null,
)
