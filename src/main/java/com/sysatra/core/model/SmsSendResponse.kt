/*
 * Decodes an SMS send reply; an absent sent field becomes true and an absent retry_after becomes
 * null.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SmsSendResponse(
    val sent: Boolean = true,
    @SerialName("retry_after") val retryAfter: Int? = null,
)
