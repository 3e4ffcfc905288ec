/*
 * Prepares generation start: fetches the quota total, derives the credit-spend confirmation cost,
 * then sets generating alongside both in one state update.
 */
package com.sysatra.feature.socialpublish.memoir.ui

import com.sysatra.feature.socialpublish.memoir.domain.MemoirJobBillingDecider
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.update

internal suspend fun MemoirGenerationViewModel.runStartGeneration(current: MemoirGenerationUiState) {
    // 配额预取失败时记为 null。
    val quotaTotal: Int? = try {
        val token = tokenStore.getAccessToken()
        captionClient.fetchQuota(token ?: "")
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine still stops; every other failure just becomes
        // a null quota.
        throw e
    } catch (e: Throwable) {
        null
    }
    // 按照片上限与已选张数算积分花费确认成本，无则为 0。
    val creditSpendConfirmCost = MemoirJobBillingDecider.creditSpendConfirmCost(
        current.billingMode,
        current.photoCap,
        12,
        current.selectedRefs.size,
    ) ?: 0
    // 合并写入：generating + 配额预取 + 积分花费确认成本。
    _state.update { latest ->
        latest.copy(
            generating = true,
            preConfirmQuotaTotalDays = quotaTotal,
            creditSpendCost = creditSpendConfirmCost,
        )
    }
}
