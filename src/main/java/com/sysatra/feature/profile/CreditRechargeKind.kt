/*
 * Recharge variants: a Fallback with no data, or a Balance carrying a spendable total.
 */
package com.sysatra.feature.profile

sealed class CreditRechargeKind {
    data object Fallback : CreditRechargeKind()
    data class Balance(val spendableTotal: Int) : CreditRechargeKind()
}
