/*
 * Decodes a feedback list; a missing items field in the input yields an empty list.
 */
package com.sysatra.core.model

import kotlinx.serialization.Serializable

@Serializable
data class FeedbackListResponse(
    val items: List<FeedbackListItemDto> = emptyList(),
)
