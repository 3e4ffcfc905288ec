package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Quote for upgrading a subscription tier. */
@Serializable
data class SubscriptionUpgradeQuoteDto(
    val intent: String = "",
    @SerialName("pay_flow") val payFlow: String = "",
    @SerialName("current_tier") val currentTier: String = "",
    @SerialName("current_period") val currentPeriod: String = "",
    @SerialName("target_tier") val targetTier: String = "",
    @SerialName("target_period") val targetPeriod: String = "",
    @SerialName("list_price_fen") val listPriceFen: Int = 0,
    @SerialName("credit_fen") val creditFen: Int = 0,
    @SerialName("payable_fen") val payableFen: Int = 0,
    @SerialName("credit_months") val creditMonths: Int = 0,
    @SerialName("period_end_after") val periodEndAfter: String? = null,
    @SerialName("current_tier_label") val currentTierLabel: String? = null,
    @SerialName("target_tier_label") val targetTierLabel: String? = null,
)
