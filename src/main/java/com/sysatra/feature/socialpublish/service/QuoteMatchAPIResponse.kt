/*
 * Decodes a quote-match JSON response with snake_case credit keys; every field has a default, so
 * absent keys become an empty list or zero.
 */
package com.sysatra.feature.socialpublish.service

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class QuoteMatchAPIResponse(
    val quotes: List<QuoteMatchAPIItem> = emptyList(),
    @SerialName("credits_remaining") val creditsRemaining: Int = 0,
    @SerialName("credits_monthly_available") val creditsMonthlyAvailable: Int = 0,
)
