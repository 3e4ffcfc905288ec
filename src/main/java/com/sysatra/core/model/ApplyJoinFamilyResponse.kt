/*
 * Holds a required status string plus an optional group, "join_request" and "group_preview", each
 * null when its key is missing.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApplyJoinFamilyResponse(
    val status: String,
    val group: FamilyDto? = null,
    @SerialName("join_request") val joinRequest: FamilyJoinRequestDto? = null,
    @SerialName("group_preview") val groupPreview: InviteCodePreviewDto? = null,
)
