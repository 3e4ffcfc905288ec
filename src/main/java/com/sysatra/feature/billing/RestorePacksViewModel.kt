/*
 * Loads the user's restore allowances and the purchasable restore packs, shows them as 2K and 4K
 * lists, and runs the purchase of the selected pack. refresh() fetches the entitlement and then
 * the billing config, sorts the configured packs into the two lists and keeps a valid selection.
 * purchaseSelected() passes the selected id to BillingPayCoordinator and mirrors each progress
 * callback into payState. After a successful purchase it force-refreshes the entitlement cache and
 * calls refresh() again. All screen state lives in one RestorePacksUiState flow, and every change
 * is made through update { copy(...) }.
 */
package com.sysatra.feature.billing

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.model.RestorePackSkuConfigDto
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
class RestorePacksViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    private val repository: SysaTraRepository,
    private val entitlementCache: BillingEntitlementCache,
    private val payCoordinator: BillingPayCoordinator,
) : ViewModel() {

    /**
     * A blank or missing "skuId" argument becomes null. The value seeds the first selection and is
     * also the second choice in resolveSelectedSkuId.
     */
    private val initialSkuId = savedStateHandle.get<String>("skuId")?.takeIf { it.isNotBlank() }

    private val _uiState = MutableStateFlow(RestorePacksUiState(selectedSkuId = initialSkuId))
    val uiState: StateFlow<RestorePacksUiState> = _uiState.asStateFlow()

    fun refresh() {
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isLoading = true,
                    error = null,
                )
            }
            // Both fetches run one after the other inside one runCatching, so a throw from either
            // one reaches onFailure. onFailure changes only isLoading and error, so any lists from
            // an earlier load stay on screen.
            runCatching {
                val entitlement = repository.fetchEntitlement()
                val config = repository.fetchBillingConfig()
                entitlement to config
            }.onSuccess { (entitlement, config) ->
                val for2K = mutableListOf<RestorePackSkuUi>()
                val for4K = mutableListOf<RestorePackSkuUi>()
                // Packs appear in the fixed catalog order. An id with no entry in the config is
                // skipped, and configured packs missing from the order list are never shown.
                MembershipCatalog.RESTORE_PACK_SKU_ORDER.forEach { skuId ->
                    val sku = config.restorePackSkus[skuId] ?: return@forEach
                    val ui = sku.toUi(skuId)
                    // Mixed packs that include 2K restores are listed with the 2K offers.
                    when {
                        // Pure 2K packs go to the 2K list and pure 4K packs to the 4K list. A
                        // mixed pack such as 3×2K plus 1×4K falls to the third branch and joins
                        // the 2K list. A pack with both counts at zero falls to else and joins the
                        // 4K list.
                        sku.count2K > 0 && sku.count4K == 0 -> for2K += ui
                        sku.count4K > 0 && sku.count2K == 0 -> for4K += ui
                        sku.count2K > 0 -> for2K += ui
                        else -> for4K += ui
                    }
                }
                // Each total adds the plan allowance to the pack allowance, for example 2 + 5 = 7.
                val count2K = entitlement.restore2KLeft + entitlement.restore2KPackLeft
                val count4K = entitlement.restore4KLeft + entitlement.restore4KPackLeft
                val debtLines = buildRestoreDebtLines(entitlement.billingDebt)
                val flatSkus = for2K + for4K
                // The choice is read from the current state, so a selection still on offer
                // survives a reload.
                val selected =
                    resolveSelectedSkuId(
                        current = _uiState.value.selectedSkuId,
                        allSkus = flatSkus,
                        fallback2K = for2K.firstOrNull()?.id,
                        fallback4K = for4K.firstOrNull()?.id,
                    )
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        entitlement = entitlement,
                        config = config,
                        restore2KLeft = count2K,
                        restore4KLeft = count4K,
                        restoreDebtLines = debtLines,
                        skus2K = for2K,
                        skus4K = for4K,
                        selectedSkuId = selected,
                    )
                }
            }.onFailure {
                _uiState.update {
                    it.copy(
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
        val skuId = _uiState.value.selectedSkuId ?: return
        // A second purchase cannot start while the pay sheet is visible.
        if (_uiState.value.payState.visible) return
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    payState =
                        BillingPayUiState(
                            visible = true,
                            phase = BillingPayPhase.Checking,
                        ),
                )
            }
            runCatching {
                // Every callback overwrites message with the latest detail, including null.
                payCoordinator.purchaseRestorePack(skuId) { phase, detail ->
                    _uiState.update { state ->
                        state.copy(
                            payState =
                                state.payState.copy(
                                    phase = phase,
                                    message = detail,
                                ),
                        )
                    }
                }
            }.onSuccess {
                // refresh() launches its own coroutine and does not wait for it. The Success
                // update below can therefore land before the lists are reloaded.
                entitlementCache.refresh(force = true)
                refresh()
                _uiState.update {
                    it.copy(
                        payState =
                            BillingPayUiState(
                                visible = true,
                                phase = BillingPayPhase.Success,
                            ),
                        toast =
                            BillingToast.Res(
                                R.string.restore_packs_toast_done,
                            ),
                    )
                }
            }.onFailure { err ->
                when (err) {
                    is BillingPayProcessingException -> {
                        // A processing failure always shows Failed, even after a Cancelled
                        // callback.
                        _uiState.update {
                            it.copy(
                                payState =
                                    BillingPayUiState(
                                        visible = true,
                                        phase = BillingPayPhase.Failed,
                                    ),
                            )
                        }
                    }

                    else -> {
                        // If the coordinator already reported Cancelled through the callback, that
                        // phase is kept. Any other error replaces payState with Failed and drops
                        // the last message.
                        if (_uiState.value.payState.phase != BillingPayPhase.Cancelled) {
                            _uiState.update {
                                it.copy(
                                    payState =
                                        BillingPayUiState(
                                            visible = true,
                                            phase = BillingPayPhase.Failed,
                                        ),
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    fun dismissPaySheet() {
        // The pay state is replaced by a default BillingPayUiState, which clears the phase and
        // message.
        _uiState.update { it.copy(payState = BillingPayUiState()) }
    }

    fun cancelPayWaiting() {
        // Cancelling only goes through while the phase is Paying. In every other phase the call
        // does nothing.
        if (_uiState.value.payState.phase != BillingPayPhase.Paying) return
        payCoordinator.cancelPendingWeChatPay()
    }

    fun clearToast() {
        _uiState.update { it.copy(toast = null) }
    }

    private fun resolveSelectedSkuId(
        current: String?,
        allSkus: List<RestorePackSkuUi>,
        fallback2K: String?,
        fallback4K: String?,
    ): String? {
        // Priority runs: the current selection, then the screen argument, then the first 2K pack,
        // then the first 4K pack. Stale ids are ignored. If both lists are empty, the result is
        // null.
        val validIds = allSkus.map { it.id }.toSet()
        return when {
            current != null && current in validIds -> current
            initialSkuId != null && initialSkuId in validIds -> initialSkuId
            fallback2K != null -> fallback2K
            else -> fallback4K
        }
    }

    private fun RestorePackSkuConfigDto.toUi(id: String): RestorePackSkuUi {
        val is2KSku = count2K > 0 && count4K == 0
        val is4KSku = count4K > 0 && count2K == 0
        // Mixed packs count as 2K rows, matching their place in refresh's 2K list.
        val is2KOrderRow = is2KSku || !is4KSku
        val displayCount =
            when {
                // Only pure 4K packs show their 4K count. Every other pack shows its 2K count, so
                // a mixed 3×2K plus 1×4K pack shows 3.
                is4KSku -> count4K
                else -> count2K
            }
        // A unit price is only shown for packs of more than one restore.
        val unitFen =
            if (displayCount > 1) {
                // Integer division truncates, so 1000 fen over 3 restores gives 333 fen per
                // restore.
                amountFen / displayCount
            } else {
                null
            }
        return RestorePackSkuUi(
            id = id,
            spec = this,
            count = displayCount,
            priceLabel = MembershipCatalog.formatYuan(amountFen),
            unitPriceYuan = unitFen?.let { MembershipCatalog.formatYuan(it) },
            is2K = is2KOrderRow,
        )
    }
}
