/*
 * Feedback message whose authorRole and createdAt use the snake_case keys author_role and
 * created_at; all four fields have no default, so each must be present.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FeedbackMessageDto(
    val id: String,
    @SerialName("author_role") val authorRole: String,
    val body: String,
    @SerialName("created_at") val createdAt: String,
)
