/*
 * Holds one immutable snapshot of the recharge screen: load and error status, fetched billing
 * data, the SKU list with the chosen id, payment progress and a pending toast, from which the
 * selected SKU and its price are derived.
 */
package com.sysatra.feature.billing

import com.sysatra.core.model.BillingConfigResponseDto
import com.sysatra.core.model.CreditBalanceResponseDto
import com.sysatra.core.model.EntitlementResponseDto

/**
 * Defaults describe the state before any fetch: loading is on and every data field is null or
 * empty.
 */
data class RechargeUiState(
    val isLoading: Boolean = true,
    val error: BillingError? = null,
    val entitlement: EntitlementResponseDto? = null,
    val credit: CreditBalanceResponseDto? = null,
    val config: BillingConfigResponseDto? = null,
    val creditSummary: CreditSpendableSummary? = null,
    val creditDebtLines: List<BillingDebtLine> = emptyList(),
    val skus: List<RechargeSkuUi> = emptyList(),
    val selectedSkuId: String? = null,
    val showMembershipUpsell: Boolean = false,
    val discountBps: Int = 10000,
    val payState: BillingPayUiState = BillingPayUiState(),
    val toast: BillingToast? = null,
) {
    /**
     * Looks the id up on each read, so this is null when no id is chosen or skus holds no matching
     * entry.
     */
    val selectedSku: RechargeSkuUi? get() = skus.firstOrNull { it.id == selectedSkuId }
    /**
     * Falls back to an empty string whenever selectedSku is null.
     */
    val selectedPriceLabel: String get() = selectedSku?.priceLabel ?: ""
}
