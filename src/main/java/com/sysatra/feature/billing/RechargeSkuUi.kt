/*
 * One recharge option's display data: price label, points and best-value flag.
 */
package com.sysatra.feature.billing

data class RechargeSkuUi(
    val id: String,
    val priceLabel: String,
    val totalPoints: Int,
    val bonusPoints: Int,
    val isBestValue: Boolean,
)
