package com.sysatra.feature.billing

import com.sysatra.core.model.CreditBalanceResponseDto
import com.sysatra.core.model.EntitlementResponseDto
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Rules the membership and recharge screens rest on: the spendable credit breakdown and pay phases. */
class BillingRulesTest {

    @Test
    fun spendableSummary_capsMonthlyCreditsPerDayButNotPurchasedOnes() {
        val summary = buildCreditSpendableSummary(
            EntitlementResponseDto(tier = "plus", captionCreditsLeft = 30, captionDailyCap = 10),
            CreditBalanceResponseDto(balanceTotal = 5),
            null,
        )
        assertEquals(5, summary.walletTotal)
        assertEquals(30, summary.monthlyGiftLeft)
        assertEquals(35, summary.spendableTotal)
        assertEquals(15, summary.dailyAvailable)
        assertEquals(10, summary.dailyCap)
    }

    @Test
    fun unpaidEndsArePayTerminalPhases_inProgressOnesAreNot() {
        assertTrue(BillingPayUiState(visible = true, phase = BillingPayPhase.Failed).isTerminal)
        assertTrue(BillingPayUiState(visible = true, phase = BillingPayPhase.Cancelled).isTerminal)
        listOf(BillingPayPhase.Checking, BillingPayPhase.Creating, BillingPayPhase.Paying, BillingPayPhase.Confirming)
            .forEach { assertFalse(it.name, BillingPayUiState(visible = true, phase = it).isTerminal) }
    }
}
