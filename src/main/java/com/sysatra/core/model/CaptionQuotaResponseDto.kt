/*
 * Decodes caption credit quota JSON; missing counts default to zero, while a missing monthly
 * figure stays null.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CaptionQuotaResponseDto(
    @SerialName("credits_remaining") val creditsRemaining: Int = 0,
    @SerialName("credits_daily") val creditsDaily: Int = 0,
    @SerialName("credits_monthly_available") val creditsMonthlyAvailable: Int? = null,
)
