/*
 * Serializable record of one subscription SKU's tier, period and amount.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys fall back to defaults; amountFen maps from JSON key amount_fen.
 */
@Serializable
data class SubscriptionSkuConfigDto(
    val tier: String = "",
    val period: String = "",
    @SerialName("amount_fen") val amountFen: Int = 0,
)
