package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A member of a shared album; the display name may be absent. */
@Serializable
data class SharedAlbumMemberDto(
    @SerialName("user_id") val userId: String,
    @SerialName("display_name") val displayName: String? = null,
)
