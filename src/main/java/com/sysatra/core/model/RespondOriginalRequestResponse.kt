/*
 * Serializable response holding a request id, a status string and approved and rejected counts
 * under snake_case keys.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Counts default to zero when the JSON omits those keys.
 */
@Serializable
data class RespondOriginalRequestResponse(
    @SerialName("request_id") val requestId: String,
    val status: String,
    @SerialName("approved_count") val approvedCount: Int = 0,
    @SerialName("rejected_count") val rejectedCount: Int = 0,
)
