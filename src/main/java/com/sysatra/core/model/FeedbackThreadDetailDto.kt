package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One feedback report with its messages in chronological order; a missing messages key decodes
 * as an empty list.
 */
@Serializable
data class FeedbackThreadDetailDto(
    val id: String,
    val body: String,
    @SerialName("created_at") val createdAt: String,
    val messages: List<FeedbackMessageDto> = emptyList(),
)
