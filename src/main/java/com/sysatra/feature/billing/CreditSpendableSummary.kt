package com.sysatra.feature.billing

/**
 * 可用积分汇总
 *
 * - walletTotal：钱包积分合计
 * - monthlyGiftLeft：月度赠送剩余额度
 * - spendableTotal：可用积分合计
 * - dailyAvailable / monthlyGiftCap / dailyCap：每日可用量与额度上限
 */
data class CreditSpendableSummary(
    val walletTotal: Int,
    val monthlyGiftLeft: Int,
    val spendableTotal: Int,
    val dailyAvailable: Int?,
    val monthlyGiftCap: Int,
    val dailyCap: Int
)
