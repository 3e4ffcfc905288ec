/*
 * Holds a credit balance response, decoded with kotlinx.serialization, with snake_case JSON keys
 * mapped onto camelCase properties.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys missing from the JSON default to zero balances and no billing debt.
 */
@Serializable
data class CreditBalanceResponseDto(
    @SerialName("balance_paid") val balancePaid: Int = 0,
    @SerialName("balance_bonus") val balanceBonus: Int = 0,
    @SerialName("balance_total") val balanceTotal: Int = 0,
    @SerialName("billing_debt") val billingDebt: BillingDebtDto? = null,
)
