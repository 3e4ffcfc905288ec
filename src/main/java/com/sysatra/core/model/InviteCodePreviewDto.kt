package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Preview of the family, group or album an invite code leads to. Every field may be absent and
 * then decodes as null.
 */
@Serializable
data class InviteCodePreviewDto(
    val name: String? = null,
    @SerialName("owner_name") val ownerName: String? = null,
    @SerialName("member_count") val memberCount: Int? = null,
    @SerialName("require_approval") val requireApproval: Boolean? = null,
    @SerialName("resolved_group_id") val resolvedGroupId: String? = null,
    @SerialName("album_id") val albumId: String? = null,
    @SerialName("album_title") val albumTitle: String? = null,
    @SerialName("album_type") val albumType: String? = null,
    @SerialName("is_member") val isMember: Boolean? = null,
)
