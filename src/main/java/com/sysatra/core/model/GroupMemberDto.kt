package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A member of a family or custom group. role is a raw string ("owner", "admin", "member"); only the
 * display name may be absent.
 */
@Serializable
data class GroupMemberDto(
    @SerialName("user_id") val userId: String,
    @SerialName("display_name") val displayName: String? = null,
    val role: String,
)
