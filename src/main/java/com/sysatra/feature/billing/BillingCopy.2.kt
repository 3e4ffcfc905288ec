package com.sysatra.feature.billing

import android.content.res.Resources
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.sysatra.core.model.BillingConfigResponseDto
import com.sysatra.core.model.BillingDebtDto
import com.sysatra.core.model.CreditBalanceResponseDto
import com.sysatra.core.model.EntitlementResponseDto
import com.sysatra.feature.common.MembershipCatalog

/**
 * A null debt counts as no debt, and only amounts above zero count, so zero or negative fields are
 * ignored.
 */
fun hasCreditDebt(debt: BillingDebtDto?): Boolean {
    if (debt == null) return false
    return debt.rechargeCreditDebt > 0 || debt.memberCaptionDebt > 0
}

fun hasRestoreDebt(debt: BillingDebtDto?): Boolean {
    if (debt == null) return false
    return debt.rechargeRestore2KDebt > 0 ||
        debt.rechargeRestore4KDebt > 0 ||
        debt.memberRestore2KDebt > 0 ||
        debt.memberRestore4KDebt > 0
}

/**
 * Returns an empty list for null, and skips any amount that is not above zero. Recharge comes
 * before member.
 */
fun buildCreditDebtLines(debt: BillingDebtDto?): List<BillingDebtLine> {
    if (debt == null) return emptyList()
    val lines = mutableListOf<BillingDebtLine>()
    fun push(labelRes: Int, amount: Int) {
        if (amount > 0) lines += BillingDebtLine(labelRes, amount, BillingDebtUnit.Points)
    }
    push(R.string.billing_debt_credit_recharge, debt.rechargeCreditDebt)
    push(R.string.billing_debt_credit_member, debt.memberCaptionDebt)
    return lines
}

fun buildRestoreDebtLines(debt: BillingDebtDto?): List<BillingDebtLine> {
    if (debt == null) return emptyList()
    val lines = mutableListOf<BillingDebtLine>()
    fun push(labelRes: Int, amount: Int) {
        if (amount > 0) lines += BillingDebtLine(labelRes, amount, BillingDebtUnit.Photos)
    }
    push(R.string.billing_debt_restore_recharge_2k, debt.rechargeRestore2KDebt)
    push(R.string.billing_debt_restore_recharge_4k, debt.rechargeRestore4KDebt)
    push(R.string.billing_debt_restore_member_2k, debt.memberRestore2KDebt)
    push(R.string.billing_debt_restore_member_4k, debt.memberRestore4KDebt)
    return lines
}

/**
 * Credit lines always come before restore lines, and the hint text keeps this order.
 */
fun buildBillingDebtLines(debt: BillingDebtDto?): List<BillingDebtLine> =
    buildCreditDebtLines(debt) + buildRestoreDebtLines(debt)

fun restore2KDisplayNameRes(): Int = R.string.restore_packs_label_2k

fun restore4KDisplayNameRes(): Int = R.string.restore_packs_label_4k

fun restore2KShortLabelRes(): Int = R.string.restore_packs_short_2k

fun restore4KShortLabelRes(): Int = R.string.restore_packs_short_4k

fun billingDebtHasAny(debt: BillingDebtDto?): Boolean =
    hasCreditDebt(debt) || hasRestoreDebt(debt)

fun buildCreditSpendableSummary(
    entitlement: EntitlementResponseDto,
    credit: CreditBalanceResponseDto,
    config: BillingConfigResponseDto?,
): CreditSpendableSummary {
    val purchased = credit.balanceTotal
    val monthly = entitlement.captionCreditsLeft
    val spendable = monthly + purchased
    val quota = MembershipCatalog.quota(entitlement.tier, config)
    val allowance = quota.captionCreditsPerMonth
    // A non-positive cap on the entitlement falls back to the tier's cap
    val cap = entitlement.captionDailyCap.takeIf { it > 0 }
        ?: quota.captionDailyCap
    // Uses the cap after the fallback above. If it is still zero or less, the per-day figure is
    // null. Example: 30 monthly left, cap 10 and 5 purchased give 15 after the cap, against 35
    // spendable.
    val spendableAfterCap = if (cap > 0) {
        minOf(monthly, cap) + purchased
    } else {
        null
    }
    return CreditSpendableSummary(
        purchasedCredits = purchased,
        monthlyLeft = monthly,
        spendableCaptionPhotos = spendable,
        spendableAfterDailyCap = spendableAfterCap,
        monthlyAllowance = allowance,
        dailyCap = cap,
    )
}

/**
 * The unit picks the format string, and the amount fills it in.
 */
fun billingDebtLineValue(res: Resources, line: BillingDebtLine): String {
    val unitRes = when (line.unit) {
        BillingDebtUnit.Points -> R.string.billing_debt_points_value
        BillingDebtUnit.Photos -> R.string.billing_debt_photos_value
    }
    return res.getString(unitRes, line.amount)
}

/**
 * Reads Resources from LocalContext, so it can only be called from composition.
 */
@Composable
fun billingDebtLineValue(line: BillingDebtLine): String {
    val res = LocalContext.current.resources
    return billingDebtLineValue(res, line)
}

/**
 * Each item combines a label and a value, and the items are joined with the localized separator.
 * An empty list still returns the wrapper text around an empty string.
 */
fun billingDebtHintLine(res: Resources, lines: List<BillingDebtLine>): String {
    val sep = res.getString(R.string.billing_debt_hint_sep)
    val joined = lines.joinToString(sep) { line ->
        res.getString(
            R.string.billing_debt_hint_item,
            res.getString(line.labelRes),
            billingDebtLineValue(res, line),
        )
    }
    return res.getString(R.string.billing_debt_credit_hint_line, joined)
}

@Composable
fun billingDebtHintLine(lines: List<BillingDebtLine>): String {
    val res = LocalContext.current.resources
    return billingDebtHintLine(res, lines)
}
