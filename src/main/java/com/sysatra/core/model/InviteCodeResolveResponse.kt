package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Flat `InviteCodeResolveResponse`.
 *
 * Only `type` and `target_id` are required. `group_type`, `token` and
 * `preview` may be missing and then default to null.
 */
@Serializable
data class InviteCodeResolveResponse(
    val type: String,
    @SerialName("group_type") val groupType: String? = null,
    @SerialName("target_id") val targetId: String,
    val token: String? = null,
    val preview: InviteCodePreviewDto? = null,
)
