/*
 * Immutable state of the restore packs screen, combining loaded billing data, remaining 2K and 4K
 * restores, both SKU lists, the current selection and payment state.
 */
package com.sysatra.feature.billing

import com.sysatra.core.model.BillingConfigResponseDto
import com.sysatra.core.model.EntitlementResponseDto

data class RestorePacksUiState(
    val isLoading: Boolean = true,
    val error: BillingError? = null,
    val entitlement: EntitlementResponseDto? = null,
    val config: BillingConfigResponseDto? = null,
    val restore2KLeft: Int = 0,
    val restore4KLeft: Int = 0,
    val restoreDebtLines: List<BillingDebtLine> = emptyList(),
    val skus2K: List<RestorePackSkuUi> = emptyList(),
    val skus4K: List<RestorePackSkuUi> = emptyList(),
    val selectedSkuId: String? = null,
    val payState: BillingPayUiState = BillingPayUiState(),
    val toast: BillingToast? = null,
) {
    val selectedSku: RestorePackSkuUi?
        get() = (skus2K + skus4K).find { it.id == selectedSkuId }

    val selectedPriceLabel: String
        get() = selectedSku?.priceLabel ?: ""
}
