package com.sysatra.feature.socialpublish.service

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 额度查询结果：剩余额度与每日额度 */
@Serializable
data class QuotaAPIResult(
    @SerialName("credits_remaining") val creditsRemaining: Int,
    @SerialName("credits_daily") val creditsDaily: Int = 10,
    /** 月度可用额度，可能缺省 */
    @SerialName("credits_monthly_available") val creditsMonthlyAvailable: Int? = null,
) {
    /** 月度可用额度，缺省时回退为剩余额度 */
    val resolvedMonthlyAvailable: Int
        get() = creditsMonthlyAvailable ?: creditsRemaining
}
