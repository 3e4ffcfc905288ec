package com.sysatra.feature.billing

/**
 * 会员支付确认的界面状态
 */
data class MembershipCheckoutUi(
    val priceYuan: String = "",
    val period: String = "yearly",
    val selectedTierLabel: String = "",
    val isUpgrade: Boolean = false,
    val priceOnly: String = "",
    val showUpgradeBreakdown: Boolean = false,
    val listPriceYuan: String = "",
    val creditDeductionLabel: String = "",
    val netPayYuan: String = "",
    val showCheckoutHint: Boolean = false,
    val creditHintTier: String? = null,
    val creditHintMonths: Int = 0,
    val creditHintAmountYuan: String = "",
    val dailyYuan: String? = null,
)
