/*
 * Decoded reply carrying the new request's id; status becomes pending when the JSON omits it.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CreateOriginalRequestResponse(
    @SerialName("request_id") val requestId: String,
    val status: String = "pending",
)
