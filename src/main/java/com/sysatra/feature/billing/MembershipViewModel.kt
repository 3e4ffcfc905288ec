/*
 * Runs a membership purchase screen. It loads the entitlement, credit balance and billing config,
 * works out which tiers and billing periods can be chosen, and publishes the result as one
 * immutable MembershipUiState through a StateFlow. Each tier or period choice goes one of two
 * ways: active paid members below the top tier get a server upgrade quote, and everyone else gets
 * a price read from the config SKUs. Both ways end in syncCheckout, which rebuilds the checkout
 * card. Purchases go through BillingPayCoordinator, whose phase callbacks drive the pay sheet;
 * refresh must run first, because selections read config, memberMode and currentTier from the
 * state it fills.
 */
package com.sysatra.feature.billing

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.model.SubscriptionUpgradeQuoteDto
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.feature.common.BillingEntitlementCache
import com.sysatra.feature.common.MembershipCatalog
import com.sysatra.feature.common.MembershipUpgrade
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

@HiltViewModel
class MembershipViewModel @Inject constructor(
    private val repository: SysaTraRepository,
    private val entitlementCache: BillingEntitlementCache,
    private val payCoordinator: BillingPayCoordinator,
) : ViewModel() {
    /**
     * Single source of truth for the screen. Every change goes through update, so coroutines that
     * finish in any order apply their read-modify-write atomically.
     */
    private val _uiState = MutableStateFlow(MembershipUiState())
    val uiState: StateFlow<MembershipUiState> = _uiState.asStateFlow()

    fun refresh() {
        viewModelScope.launch {
            // Clearing error here lets a retry from a failed load show the spinner instead of the
            // old message.
            _uiState.update { it.copy(loading = true, error = null) }
            // The three fetches run one after another. An exception from any of them or from the
            // cache calls skips everything in onSuccess and lands in onFailure.
            runCatching {
                val entitlement = repository.fetchEntitlement()
                val credit = repository.fetchCreditBalance()
                val config = repository.fetchBillingConfig()
                // Pushes the freshly fetched entitlement into the shared cache first, then forces
                // that cache to reload entitlement, config and credit itself.
                entitlementCache.apply(entitlement)
                entitlementCache.refresh(
                    force = true,
                    alsoRefreshConfig = true,
                    alsoRefreshCredit = true,
                )
                Triple(entitlement, credit, config)
            }.onSuccess { (entitlement, credit, config) ->
                val currentTier = entitlement.tier.lowercase().ifBlank { "free" }
                // The tier is already lowercased, and a blank tier has become "free", so catalog
                // lookups below always get a non-empty lowercase id.
                val memberMode = MembershipUpgrade.isActivePaidMember(currentTier, entitlement.subscriptionStatus)
                // Non-members always start on the yearly period. Members start on the period
                // resolved from their entitlement.
                val currentPeriod = if (memberMode) {
                    MembershipUpgrade.resolveBillingPeriod(entitlement)
                } else {
                    "yearly"
                }
                val upgradeTiers = MembershipCatalog.selectableUpgradeTierIds(currentTier)
                // An empty upgrade list means the user is on the highest tier. The selection then
                // stays on the current tier and no quote is ever requested.
                val maxTierReached = upgradeTiers.isEmpty()
                val periods = if (memberMode) {
                    // Members only get the periods allowed from their current one. If that list
                    // has one entry, multiPeriodSelectable below becomes false.
                    MembershipUpgrade.selectableUpgradePeriods(currentPeriod)
                } else {
                    listOf("monthly", "yearly")
                }
                val initialTier = if (maxTierReached) {
                    currentTier
                } else {
                    MembershipCatalog.preferredCarouselTierId(currentTier)
                }
                // Keep the current period when it is still selectable, otherwise fall back to the first option.
                val initialPeriod = periods.firstOrNull { it == currentPeriod } ?: periods.first()
                // Each restore pack keeps its SKU id as the key, and its fen amount is formatted
                // as a yuan label.
                val restorePackLinks = MembershipCatalog.sortedRestorePackSkus(config).map { sku ->
                    RestorePackLinkUi(
                        skuKey = sku.id,
                        packName = MembershipCatalog.restorePackTitle(sku),
                        priceLabel = MembershipCatalog.formatYuan(sku.amountFen),
                    )
                }
                // Resetting quote to null matters because syncCheckout reads the quote from state
                // by default. Without it, a quote left over from an earlier load would price the
                // new selection.
                _uiState.update {
                    it.copy(
                        loading = false,
                        entitlement = entitlement,
                        credit = credit,
                        config = config,
                        creditSpendableLabel = buildCreditSpendableSummary(entitlement, credit, config),
                        memberMode = memberMode,
                        maxTierReached = maxTierReached,
                        multiPeriodSelectable = periods.size > 1 && !maxTierReached,
                        currentTier = currentTier,
                        selectedTier = initialTier,
                        selectedPeriod = initialPeriod,
                        upgradeTiers = upgradeTiers,
                        restorePackLinks = restorePackLinks,
                        quote = null,
                    )
                }
                // This must run after the update above, since both refreshQuote and syncCheckout
                // read _uiState.value rather than the local values.
                if (memberMode && !maxTierReached) {
                    refreshQuote()
                } else {
                    syncCheckout()
                }
            }.onFailure {
                _uiState.update {
                    it.copy(
                        loading = false,
                        error = BillingError.Res(R.string.membership_load_failed),
                    )
                }
            }
        }
    }

    /**
     * Lowercasing keeps SKU keys consistent. For example, "Pro" with period "yearly" becomes the
     * lookup key "pro_yearly".
     */
    fun selectTier(tier: String) {
        _uiState.update { it.copy(selectedTier = tier.lowercase()) }
        if (_uiState.value.memberMode && !_uiState.value.maxTierReached) {
            refreshQuote()
        } else {
            syncCheckout()
        }
    }

    /**
     * Unlike the tier, the period is stored as given, so callers must pass the exact key part used
     * in subscriptionSkus.
     */
    fun selectPeriod(period: String) {
        _uiState.update { it.copy(selectedPeriod = period) }
        if (_uiState.value.memberMode && !_uiState.value.maxTierReached) {
            refreshQuote()
        } else {
            syncCheckout()
        }
    }

    private fun refreshQuote() {
        // This snapshot fixes which tier and period the request is for. It is compared with the
        // live state when the response arrives.
        val state = _uiState.value
        if (!state.memberMode || state.maxTierReached) return
        viewModelScope.launch {
            _uiState.update { it.copy(quoteLoading = true) }
            runCatching {
                repository.fetchSubscriptionUpgradeQuote(state.selectedTier, state.selectedPeriod)
            }.onSuccess { quote ->
                if (_uiState.value.selectedTier != state.selectedTier || _uiState.value.selectedPeriod != state.selectedPeriod) return@launch
                _uiState.update { it.copy(quoteLoading = false, quote = quote) }
                syncCheckout(quote)
            }.onFailure {
                if (_uiState.value.selectedTier != state.selectedTier || _uiState.value.selectedPeriod != state.selectedPeriod) return@launch
                _uiState.update { it.copy(quoteLoading = false, quote = null) }
                syncCheckout()
            }
        }
    }

    /**
     * The default argument is evaluated at each call, so a bare syncCheckout() uses whatever quote
     * is currently in state, possibly null.
     */
    private fun syncCheckout(quote: SubscriptionUpgradeQuoteDto? = _uiState.value.quote) {
        val state = _uiState.value
        val config = state.config
        val tier = state.selectedTier
        val period = state.selectedPeriod
        // Builds the config SKU key from tier and period. For example, "max" and "monthly" give
        // "max_monthly".
        val sku = "${tier}_${period}"
        val payAmount = config?.subscriptionSkus?.get(sku)?.amountFen
        val isUpgrade = MembershipCatalog.isUpgradePurchase(state.currentTier, tier)
        val yuanLabel = { fen: Int -> MembershipCatalog.formatYuan(fen) }
        val tierName = MembershipCatalog.tierDisplayName(tier)
        val base = MembershipCheckoutUi(period = period, tierLabel = tierName, isUpgrade = isUpgrade)
        // Three cases, in priority order: a member with a quote gets server-computed credit
        // pricing, then a config SKU price, then a catalog placeholder.
        val checkout = when {
            state.memberMode && quote != null -> {
                // All quote amounts are in fen and go through formatYuan. Display, after-credit
                // and payable labels all show the payable amount.
                val payable = yuanLabel(quote.payableFen)
                base.copy(
                    displayPriceYuan = payable,
                    afterCreditPriceYuan = payable,
                    hasCredit = quote.creditFen > 0,
                    originalPriceYuan = MembershipCatalog.formatYuan(quote.listPriceFen),
                    creditDeductionLabel = "−${MembershipCatalog.formatYuan(quote.creditFen)}",
                    payableYuan = payable,
                    usingPaylido = true,
                    creditFromTierLabel = if (quote.creditFen > 0) {
                        // The quote's own label wins. Without it, the name comes from the catalog
                        // using quote.currentTier.
                        quote.currentTierLabel ?: MembershipCatalog.tierDisplayName(quote.currentTier)
                    } else {
                        null
                    },
                    creditCoveredMonths = quote.creditMonths,
                    creditValueYuan = MembershipCatalog.formatYuan(quote.creditFen),
                )
            }
            payAmount != null -> {
                val label = yuanLabel(payAmount)
                // Any period other than "yearly" counts as 30 days. For example, 36500 fen yearly
                // gives 365.0 yuan / 365 days, formatted "1.0".
                val days = if (period == "yearly") 365 else 30
                val yuanPerDay = "%.1f".format((payAmount / 100.0) / days)
                base.copy(
                    displayPriceYuan = label,
                    afterCreditPriceYuan = label,
                    yuanPerDay = yuanPerDay,
                )
            }
            else -> {
                // Everything from the first "/" in the placeholder is dropped. A placeholder
                // without "/" is kept whole.
                val placeholder = MembershipCatalog.placeholderPriceLabel(tier, period).substringBefore("/")
                base.copy(
                    displayPriceYuan = placeholder,
                    afterCreditPriceYuan = placeholder,
                )
            }
        }
        _uiState.update { it.copy(checkout = checkout) }
    }

    fun purchaseSelectedSubscription() {
        val state = _uiState.value
        // Ignores taps while a pay sheet is open or when no higher tier exists, so only one
        // purchase flow runs at a time.
        if (state.payState.visible || state.maxTierReached) return
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    payState = BillingPayUiState(
                        visible = true,
                        phase = BillingPayPhase.Checking,
                    ),
                )
            }
            // Tier and period come from the snapshot taken at tap time, so changing the selection
            // while paying does not change what is bought.
            val result = runCatching {
                payCoordinator.purchaseSubscription(
                    tier = state.selectedTier,
                    period = state.selectedPeriod,
                ) { phase, detail ->
                    _uiState.update {
                        // Each phase reported by the coordinator updates the visible sheet in
                        // place, keeping its other fields.
                        it.copy(
                            payState = it.payState.copy(
                                phase = phase,
                                message = detail,
                            ),
                        )
                    }
                }
            }
            result.onSuccess {
                // The cache refresh is awaited before refresh() is launched.
                entitlementCache.refresh(
                    force = true,
                    alsoRefreshConfig = true,
                    alsoRefreshCredit = true,
                )
                // refresh() starts its own coroutine and returns at once, so the success sheet and
                // toast below are set before the reload finishes.
                refresh()
                _uiState.update {
                    it.copy(
                        payState = BillingPayUiState(
                            visible = true,
                            phase = BillingPayPhase.Success,
                        ),
                        toast = BillingToast.Res(R.string.membership_toast_active),
                    )
                }
            }
            // A processing exception shows the Failed sheet. If a callback already moved the sheet
            // to Cancelled, that sheet is left as is; any other error also shows Failed.
            result.onFailure { error ->
                if (error is BillingPayProcessingException) {
                    _uiState.update {
                        it.copy(
                            payState = BillingPayUiState(
                                visible = true,
                                phase = BillingPayPhase.Failed,
                            ),
                        )
                    }
                } else if (_uiState.value.payState.phase == BillingPayPhase.Cancelled) {
                    // keep cancelled sheet
                } else {
                    _uiState.update {
                        it.copy(
                            payState = BillingPayUiState(
                                visible = true,
                                phase = BillingPayPhase.Failed,
                            ),
                        )
                    }
                }
            }
        }
    }

    fun dismissPaySheet() {
        // Resets to the default pay state. Once that state is no longer visible,
        // purchaseSelectedSubscription accepts a new tap.
        _uiState.update { it.copy(payState = BillingPayUiState()) }
    }

    fun cancelPayWaiting() {
        // Cancellation is only forwarded during the Paying phase. The resulting phase change
        // reaches the sheet through the coordinator's callback.
        if (_uiState.value.payState.phase != BillingPayPhase.Paying) return
        payCoordinator.cancelPendingWeChatPay()
    }

    fun clearToast() {
        _uiState.update { it.copy(toast = null) }
    }

    /**
     * Uses the same SKU lookup and placeholder fallback as syncCheckout, but for any tier and
     * period. No lowercasing is done here, so keys must already match the config.
     */
    fun tierPriceYuan(tier: String, period: String): String {
        val sku = "${tier}_${period}"
        val fen = _uiState.value.config?.subscriptionSkus?.get(sku)?.amountFen
        return fen?.let { MembershipCatalog.formatYuan(it) }
            ?: MembershipCatalog.placeholderPriceLabel(tier, period).substringBefore("/")
    }
}
