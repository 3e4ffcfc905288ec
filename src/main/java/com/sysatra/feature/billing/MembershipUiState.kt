package com.sysatra.feature.billing

import com.sysatra.core.model.BillingConfigResponseDto
import com.sysatra.core.model.CreditBalanceResponseDto
import com.sysatra.core.model.EntitlementResponseDto
import com.sysatra.core.model.SubscriptionUpgradeQuoteDto
import com.sysatra.feature.common.MembershipCatalog

/** 会员页 UI 状态。 */
data class MembershipUiState(
    val loading: Boolean = true,
    val error: BillingError? = null,
    val entitlement: EntitlementResponseDto? = null,
    val credit: CreditBalanceResponseDto? = null,
    val config: BillingConfigResponseDto? = null,
    val creditSpendableLabel: CreditSpendableSummary? = null,
    val memberMode: Boolean = false,
    /** 已达最高订阅档 */
    val maxTierReached: Boolean = false,
    val multiPeriodSelectable: Boolean = true,
    /** 当前订阅档 */
    val currentTier: String = "free",
    val selectedTier: String = "plus",
    val selectedPeriod: String = "yearly",
    val upgradeTiers: List<String> = MembershipCatalog.PAID_TIERS,
    /** 恢复包入口 */
    val restorePackLinks: List<RestorePackLinkUi> = emptyList(),
    val quote: SubscriptionUpgradeQuoteDto? = null,
    val quoteLoading: Boolean = false,
    val checkout: MembershipCheckoutUi = MembershipCheckoutUi(),
    val payState: BillingPayUiState = BillingPayUiState(),
    val toast: BillingToast? = null,
)
