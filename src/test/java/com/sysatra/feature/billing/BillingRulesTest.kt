/*
 * Checks the pure billing helpers on hand-built DTOs, with no Android runtime. The spendable
 * credit summary, the pay phases that count as terminal and the debt line builders are each tested
 * against worked numbers.
 */
package com.sysatra.feature.billing

import com.sysatra.core.model.BillingDebtDto
import com.sysatra.core.model.CreditBalanceResponseDto
import com.sysatra.core.model.EntitlementResponseDto
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Rules the membership and recharge screens rest on: the spendable credit breakdown, debt lines and pay phases. */
class BillingRulesTest {

    @Test
    fun spendableSummary_capsMonthlyCreditsPerDayButNotPurchasedOnes() {
        // Inputs: a plus member with 30 monthly credits left and a daily cap of 10, a wallet of 5,
        // and null as the third argument.
        val summary = buildCreditSpendableSummary(
            EntitlementResponseDto(tier = "plus", captionCreditsLeft = 30, captionDailyCap = 10),
            CreditBalanceResponseDto(balanceTotal = 5),
            null,
        )
        assertEquals(5, summary.walletTotal)
        assertEquals(30, summary.monthlyGiftLeft)
        // All spendable credit: 30 monthly + 5 purchased = 35.
        assertEquals(35, summary.spendableTotal)
        // Per day, the monthly credits are capped at 10, but all 5 purchased ones count: 10 + 5 =
        // 15.
        assertEquals(15, summary.dailyAvailable)
        assertEquals(10, summary.dailyCap)
    }

    @Test
    fun unpaidEndsArePayTerminalPhases_inProgressOnesAreNot() {
        // Only Failed and Cancelled are terminal. The phase name is the assertion message, so a
        // failing case names its phase.
        assertTrue(BillingPayUiState(visible = true, phase = BillingPayPhase.Failed).isTerminal)
        assertTrue(BillingPayUiState(visible = true, phase = BillingPayPhase.Cancelled).isTerminal)
        listOf(BillingPayPhase.Checking, BillingPayPhase.Creating, BillingPayPhase.Paying, BillingPayPhase.Confirming)
            .forEach { assertFalse(it.name, BillingPayUiState(visible = true, phase = it).isTerminal) }
    }

    @Test
    fun debtLinesListOnlyOwedAmountsCreditBeforeRestoreWithTheirUnits() {
        // The zero recharge credit debt gets no line. The credit line comes first in Points, then
        // the two restore lines in Photos.
        val debt = BillingDebtDto(rechargeCreditDebt = 0, memberCaptionDebt = 12, rechargeRestore2KDebt = 2, memberRestore4KDebt = 1)
        assertEquals(
            listOf(
                BillingDebtLine(R.string.billing_debt_credit_member, 12, BillingDebtUnit.Points),
                BillingDebtLine(R.string.billing_debt_restore_recharge_2k, 2, BillingDebtUnit.Photos),
                BillingDebtLine(R.string.billing_debt_restore_member_4k, 1, BillingDebtUnit.Photos),
            ),
            buildBillingDebtLines(debt),
        )
        // The credit-only builder gives the first line of the full list. Null debt and an
        // all-default debt both give no lines.
        assertEquals(buildCreditDebtLines(debt), buildBillingDebtLines(debt).take(1))
        assertEquals(emptyList<BillingDebtLine>(), buildBillingDebtLines(null))
        assertEquals(emptyList<BillingDebtLine>(), buildRestoreDebtLines(BillingDebtDto()))
    }
}
