/*
 * Holds the recharge screen's state in one StateFlow. refresh loads entitlement, credit balance
 * and billing config, then builds discounted, sorted recharge options with one flagged as best
 * value. selectSku changes only the choice. purchaseSelected runs a payment through the pay
 * coordinator and streams its phases into payState. On success it forces the shared entitlement
 * cache to reload, then calls refresh again. While the pay sheet is visible, purchaseSelected
 * returns early, so dismissPaySheet must reset the sheet before another purchase.
 */
package com.sysatra.feature.billing

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.model.BillingConfigResponseDto
import com.sysatra.core.model.CreditBalanceResponseDto
import com.sysatra.core.model.EntitlementResponseDto
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.feature.common.BillingEntitlementCache
import com.sysatra.feature.common.MembershipCatalog
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class RechargeViewModel
    @Inject
    constructor(
        private val repository: SysaTraRepository,
        private val entitlementCache: BillingEntitlementCache,
        private val payCoordinator: BillingPayCoordinator,
    ) : ViewModel() {
        private val _uiState = MutableStateFlow(RechargeUiState())
        val uiState: StateFlow<RechargeUiState> = _uiState.asStateFlow()

        fun refresh() {
            viewModelScope.launch {
                // Clears any earlier error so a retry hides the old message while loading.
                _uiState.update { it.copy(isLoading = true, error = null) }
                val result =
                    runCatching {
                        val ent = repository.fetchEntitlement()
                        val balance = repository.fetchCreditBalance()
                        val config = repository.fetchBillingConfig()
                        Triple<EntitlementResponseDto, CreditBalanceResponseDto, BillingConfigResponseDto>(ent, balance, config)
                    }
                result.onSuccess { (ent, balance, config) ->
                    val tierCode = ent.tier.ifBlank { "free" }
                    val discount = MembershipCatalog.quota(tierCode, config).creditDiscountBps
                    val rechargeSkus = MembershipCatalog.sortedRechargeSkus(config, discount)
                    val bestId = MembershipCatalog.rechargeBestValueSkuId(rechargeSkus)
                    val skuUis =
                        rechargeSkus.map { sku ->
                            RechargeSkuUi(
                                id = sku.id,
                                priceLabel = MembershipCatalog.formatYuan(sku.amountFen),
                                totalPoints = sku.totalPoints,
                                bonusPoints = sku.bonusPoints,
                                isBestValue = sku.id == bestId,
                            )
                        }
                    // Debt from the balance response wins, and the entitlement's debt is used only
                    // when the balance reports null.
                    val debtFen = balance.billingDebt ?: ent.billingDebt
                    // A selection already made survives reloads, even if that id is no longer
                    // listed. Otherwise it defaults to the last sku in sorted order, or null when
                    // the list is empty.
                    _uiState.update { current ->
                        current.copy(
                            isLoading = false,
                            entitlement = ent,
                            credit = balance,
                            config = config,
                            creditSummary = buildCreditSpendableSummary(ent, balance, config),
                            creditDebtLines = buildCreditDebtLines(debtFen),
                            skus = skuUis,
                            selectedSkuId = current.selectedSkuId ?: skuUis.lastOrNull()?.id,
                            showMembershipUpsell = tierCode.equals("free", ignoreCase = true),
                            discountBps = discount,
                        )
                    }
                }
                result.onFailure {
                    _uiState.update { current ->
                        current.copy(
                            isLoading = false,
                            error = BillingError.Res(R.string.membership_load_failed),
                        )
                    }
                }
            }
        }

        fun selectSku(id: String) {
            _uiState.update { it.copy(selectedSkuId = id) }
        }

        fun purchaseSelected() {
            // Without a selection nothing is launched.
            val id = _uiState.value.selectedSkuId ?: return
            // Success and failure both leave the sheet visible, so a second tap is ignored until
            // dismissPaySheet runs.
            if (_uiState.value.payState.visible) return
            viewModelScope.launch {
                _uiState.update { it.copy(payState = BillingPayUiState(visible = true, phase = BillingPayPhase.Checking)) }
                runCatching {
                    // Each callback replaces only phase and message, so visible stays true while
                    // payment progresses.
                    payCoordinator.purchaseRecharge(id) { phase, msg ->
                        _uiState.update { it.copy(payState = it.payState.copy(phase = phase, message = msg)) }
                    }
                }.onSuccess {
                    // The shared cache reloads credit too, and refresh() only launches a new
                    // coroutine, so Success is set without waiting for that reload.
                    entitlementCache.refresh(force = true, alsoRefreshCredit = true)
                    refresh()
                    _uiState.update {
                        it.copy(
                            payState = BillingPayUiState(visible = true, phase = BillingPayPhase.Success),
                            toast = BillingToast.Res(R.string.membership_recharge_toast_done),
                        )
                    }
                }.onFailure { e ->
                    if (e is BillingPayProcessingException) {
                        // A processing exception always ends in Failed, whatever phase was
                        // reached.
                        _uiState.update { it.copy(payState = BillingPayUiState(visible = true, phase = BillingPayPhase.Failed)) }
                    } else if (_uiState.value.payState.phase != BillingPayPhase.Cancelled) {
                        // Other errors show Failed unless the phase is already Cancelled, so a
                        // user cancel keeps its Cancelled state.
                        _uiState.update { it.copy(payState = BillingPayUiState(visible = true, phase = BillingPayPhase.Failed)) }
                    }
                }
            }
        }

        fun dismissPaySheet() {
            // The default pay state hides the sheet and unblocks purchaseSelected.
            _uiState.update { it.copy(payState = BillingPayUiState()) }
        }

        fun cancelPayWaiting() {
            val phase = _uiState.value.payState.phase
            // Cancelling applies only while waiting in the Paying phase, and other phases are
            // ignored.
            if (phase != BillingPayPhase.Paying) return
            payCoordinator.cancelPendingWeChatPay()
        }

        fun clearToast() {
            _uiState.update { it.copy(toast = null) }
        }
    }
