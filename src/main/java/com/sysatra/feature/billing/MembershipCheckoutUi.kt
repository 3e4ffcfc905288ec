package com.sysatra.feature.billing

/**
 * 会员支付确认的界面状态
 */
data class MembershipCheckoutUi(
    val period: String = "yearly",
    val tierLabel: String = "",
    val isUpgrade: Boolean = false,
    val displayPriceYuan: String = "",
    val afterCreditPriceYuan: String = "",
    val hasCredit: Boolean = false,
    val originalPriceYuan: String = "",
    val creditDeductionLabel: String = "",
    val payableYuan: String = "",
    val usingPaylido: Boolean = false,
    val creditFromTierLabel: String? = null,
    val creditCoveredMonths: Int = 0,
    val creditValueYuan: String = "",
    val yuanPerDay: String? = null,
)
