/*
 * Serializable feedback list entry with snake_case JSON keys; unread, the latest preview and the
 * staff timestamp have defaults, so JSON missing those keys still decodes.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FeedbackListItemDto(
    val id: String,
    val body: String,
    @SerialName("created_at") val createdAt: String,
    val unread: Boolean = false,
    @SerialName("latest_preview") val latestPreview: String = "",
    @SerialName("latest_staff_at") val latestStaffAt: String? = null,
)
