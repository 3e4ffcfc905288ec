package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Outstanding credit and restore-photo debts; absent amounts decode as zero.
 */
@Serializable
data class BillingDebtDto(
    @SerialName("recharge_credit_debt") val rechargeCreditDebt: Int = 0,
    @SerialName("member_caption_debt") val memberCaptionDebt: Int = 0,
    @SerialName("recharge_restore_2k_debt") val rechargeRestore2KDebt: Int = 0,
    @SerialName("recharge_restore_4k_debt") val rechargeRestore4KDebt: Int = 0,
    @SerialName("member_restore_2k_debt") val memberRestore2KDebt: Int = 0,
    @SerialName("member_restore_4k_debt") val memberRestore4KDebt: Int = 0,
)
