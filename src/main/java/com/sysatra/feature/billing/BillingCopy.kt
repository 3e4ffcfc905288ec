/*
 * Turns membership and billing state into Android string resource ids and formatted text for the
 * membership, recharge and debt screens. BillingCopy returns ids for fixed copy, picks ids from
 * period and subscription status strings, and fills format strings through a Resources passed in
 * by the caller. The top-level functions turn a BillingDebtDto into ordered BillingDebtLine lists
 * and render them as a joined hint. They also combine entitlement, credit balance and tier quota
 * into a CreditSpendableSummary. The composable overloads only read resources from LocalContext
 * and delegate to the Resources versions, so both paths format identically; no state is kept.
 */
package com.sysatra.feature.billing

import android.content.res.Resources
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.sysatra.core.model.BillingConfigResponseDto
import com.sysatra.core.model.BillingDebtDto
import com.sysatra.core.model.CreditBalanceResponseDto
import com.sysatra.core.model.EntitlementResponseDto
import com.sysatra.feature.common.MembershipCatalog
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** Localized billing copy. */
object BillingCopy {
    fun rechargePacksHeaderRes(): Int = R.string.membership_recharge_packs_header

    fun rechargeMembershipUpsellRes(): Int = R.string.membership_recharge_membership_upsell

    fun rechargeNoteRes(): Int = R.string.membership_recharge_note

    fun rechargePriceNoteRes(): Int = R.string.membership_recharge_price_note

    fun rechargeBalanceCaptionRes(): Int = R.string.membership_caption_balance

    fun membershipTitleRes(): Int = R.string.membership_title

    fun membershipSubtitleRes(): Int = R.string.membership_subtitle

    fun membershipSectionUsageRes(): Int = R.string.membership_section_current_usage

    fun membershipSectionPlansRes(): Int = R.string.membership_section_plans

    fun membershipSectionCompareRes(): Int = R.string.membership_section_compare_tiers

    fun membershipSectionBillingRulesRes(): Int = R.string.membership_section_billing_rules

    fun membershipSectionRestorePacksRes(): Int = R.string.membership_section_restore_packs

    fun membershipCurrentPlanRes(): Int = R.string.membership_current_plan_badge

    fun membershipRecommendedRes(): Int = R.string.membership_recommended

    fun membershipNewcomerBadgeRes(): Int = R.string.membership_newcomer_experience_badge

    fun membershipCloudFrozenRes(): Int = R.string.membership_cloud_frozen_hint

    fun membershipManageCloudRes(): Int = R.string.membership_manage_cloud_storage

    fun membershipUsageCloudRes(): Int = R.string.membership_usage_cloud_storage

    fun membershipUsageCaptionRes(): Int = R.string.membership_usage_caption

    fun membershipUsageRestoreRes(): Int = R.string.membership_usage_restore

    fun membershipRechargeTitleRes(): Int = R.string.membership_recharge_title

    fun membershipRechargeSubtitleRes(): Int = R.string.membership_link_recharge_subtitle

    fun membershipShowAllPlansRes(): Int = R.string.membership_show_all_plans

    fun membershipShowCompactRes(): Int = R.string.membership_compare_show_compact

    fun membershipComparePriceRes(): Int = R.string.membership_compare_price

    fun membershipComparePriceFreeRes(): Int = R.string.membership_compare_price_free

    fun membershipLegalAgreementRes(): Int = R.string.membership_legal_agreement

    fun membershipLegalTermsRes(): Int = R.string.membership_legal_terms

    fun membershipLegalPrivacyRes(): Int = R.string.membership_legal_privacy

    fun membershipFamilyEntitlementNoteRes(): Int = R.string.membership_tier_family_entitlement_note

    fun membershipRestorePackNoteRes(): Int = R.string.membership_restore_pack_note

    fun membershipLegalAutoRenewRes(): Int = R.string.membership_legal_auto_renew

    fun membershipCompareRestoreFootnoteRes(): Int = R.string.membership_compare_restore2k_newcomer_footnote

    fun membershipCompareSharedFootnoteRes(): Int = R.string.membership_compare_shared_album_footnote

    fun membershipCompareFriendsFootnoteRes(): Int = R.string.membership_compare_friends_invite_footnote

    fun cdBackRes(): Int = R.string.membership_cd_back

    fun loadFailedRes(): Int = R.string.membership_load_failed

    /**
     * Indexes the nine-entry list from billingRulesLineIds, so any index outside 0..8 throws
     * IndexOutOfBoundsException.
     */
    fun billingRulesLineRes(index: Int): Int = billingRulesLineIds()[index]

    /**
     * The list order is the order the rule lines are shown in, and billingRulesLineRes relies on
     * the same indices.
     */
    fun billingRulesLineIds(): List<Int> = listOf(
        R.string.membership_billing_intro,
        R.string.membership_billing_usage,
        R.string.membership_billing_restore,
        R.string.membership_billing_priority,
        R.string.membership_legal_cloud_scope,
        R.string.membership_legal_cloud_freeze,
        R.string.membership_legal_cloud_original,
        R.string.membership_legal_cloud_export,
        R.string.membership_legal_cloud_pipl,
    )

    /**
     * Only the exact lowercase "yearly" picks the yearly id; any other value, such as "Yearly" or
     * "monthly", gets the monthly id, and the next two functions follow the same rule.
     */
    fun periodLabelRes(period: String): Int =
        if (period == "yearly") R.string.membership_billing_period_yearly else R.string.membership_billing_period_monthly

    fun comparePeriodRes(period: String): Int =
        if (period == "yearly") R.string.membership_compare_period_year else R.string.membership_compare_period_month

    fun pricePeriodRes(period: String): Int =
        if (period == "yearly") R.string.membership_price_period_year else R.string.membership_price_period_month

    /**
     * Matching is case-sensitive, and a null or unrecognised status maps to the "none" string.
     */
    fun subscriptionStatusRes(status: String?): Int = when (status) {
        "active" -> R.string.membership_status_active
        "grace" -> R.string.membership_status_grace
        "expired" -> R.string.membership_status_expired
        "canceled" -> R.string.membership_status_canceled
        else -> R.string.membership_status_none
    }

    fun rechargeSkuPointsLabel(res: android.content.res.Resources, points: Int): String =
        res.getString(R.string.membership_recharge_sku_points, points)

    /**
     * Uses the same points format string as a recharge pack label, so the total balance reads like
     * a pack's point count.
     */
    fun rechargeBalanceTotal(res: android.content.res.Resources, total: Int): String =
        res.getString(R.string.membership_recharge_sku_points, total)

    /**
     * The wallet amount is passed first and the monthly gift second, matching the format
     * arguments.
     */
    fun rechargeBalanceBreakdown(
        res: android.content.res.Resources,
        wallet: Int,
        monthlyGift: Int,
    ): String =
        res.getString(R.string.membership_recharge_balance_breakdown, wallet, monthlyGift)

    fun rechargeBonusTagRes(isBestValue: Boolean): Int =
        if (isBestValue) R.string.membership_recharge_best_value_tag else R.string.membership_recharge_bonus_tag

    /**
     * Returns null when bonus is zero or negative so the caller can omit the tag; otherwise bonus
     * fills the best-value or plain bonus format.
     */
    fun rechargeBonusTag(
        res: android.content.res.Resources,
        bonus: Int,
        isBestValue: Boolean,
    ): String? =
        if (bonus > 0) res.getString(rechargeBonusTagRes(isBestValue), bonus) else null

    /**
     * A value of 10_000 or more returns null and shows no footnote; for a lower value such as
     * 8_500, the cell text from MembershipCatalog.creditDiscountCompareCell fills the footnote
     * format.
     */
    fun rechargeTierDiscountFootnote(
        res: android.content.res.Resources,
        discountBps: Int,
    ): String? {
        if (discountBps >= 10_000) return null
        // Passes the first locale of the resource configuration, so the discount text follows the
        // primary UI locale.
        val discount = com.sysatra.feature.common.MembershipCatalog.creditDiscountCompareCell(
            discountBps,
            res.configuration.locales[0],
        )
        return res.getString(R.string.membership_recharge_tier_discount_footnote, discount)
    }

    fun pendingTierHint(res: android.content.res.Resources, tierDisplayName: String): String =
        res.getString(R.string.membership_pending_tier_hint, tierDisplayName)

    fun captionUsageMonthly(res: android.content.res.Resources, left: Int, cap: Int): String =
        res.getString(R.string.membership_usage_caption_monthly, left, cap)

    fun captionUsageSimple(res: android.content.res.Resources, generations: Int): String =
        res.getString(R.string.membership_usage_caption_simple, generations)

    fun restoreUsageDetail(res: android.content.res.Resources, restore2K: Int, restore4K: Int): String =
        res.getString(R.string.membership_usage_restore_detail, restore2K, restore4K)

    fun yearlyUpsellHint(res: android.content.res.Resources, price: String, percent: Int): String =
        res.getString(R.string.membership_billing_period_yearly_hint, price, percent)

    fun subscribeButtonLabel(res: android.content.res.Resources, periodLabel: String, price: String): String =
        res.getString(R.string.membership_subscribe_button, periodLabel, price)

    fun upgradeButtonLabel(res: android.content.res.Resources, periodLabel: String, price: String): String =
        res.getString(R.string.membership_upgrade_button, periodLabel, price)

    fun comparePriceValue(res: android.content.res.Resources, price: String, periodLabel: String): String =
        res.getString(R.string.membership_compare_price_value, price, periodLabel)

    /**
     * The period string picks the suffix format through pricePeriodRes, and yuan is the only value
     * put into it; "yearly" gives the per-year form and anything else the per-month form.
     */
    fun priceWithPeriod(res: android.content.res.Resources, yuan: String, period: String): String {
        val suffixRes = pricePeriodRes(period)
        return res.getString(suffixRes, yuan)
    }

    /**
     * Null or blank input returns an empty result, which the callers test with isNotBlank to skip
     * date-based copy. A string that Instant.parse accepts is formatted as yyyy-MM-dd in the
     * device's default time zone, so near midnight the day can differ from the UTC day. When
     * parsing throws, the first ten characters of the raw input are returned, so a plain date
     * string passes through unchanged.
     */
    fun formatPeriodEnd(iso: String?): String {
        if (iso.isNullOrBlank()) return ""
        return runCatching {
            val instant = Instant.parse(iso)
            DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneId.systemDefault()).format(instant)
        }
            .getOrElse { iso.take(10) }
    }

    /**
     * Branches are tested in order, the tier check ignores case and the status check does not. An
     * active paid tier shows its expiry, or "unsubscribed" when no end date can be formatted.
     * Grace without an end date falls through to "unsubscribed" rather than a grace message.
     * Expired shows the date or a generic expired label. Canceled, null, unknown statuses and an
     * active free tier all end in "unsubscribed".
     */
    fun membershipStatusCardSubtitle(
        res: android.content.res.Resources,
        tier: String,
        subscriptionStatus: String?,
        periodEnd: String?,
    ): String {
        val end = formatPeriodEnd(periodEnd)
        return when {
            subscriptionStatus == "active" && !tier.equals("free", ignoreCase = true) -> {
                if (end.isNotBlank()) res.getString(R.string.membership_status_card_expires, end)
                else res.getString(R.string.membership_status_card_unsubscribed)
            }
            subscriptionStatus == "grace" && end.isNotBlank() ->
                res.getString(R.string.membership_status_card_grace, end)
            subscriptionStatus == "expired" ->
                if (end.isNotBlank()) res.getString(R.string.membership_status_card_expired_on, end)
                else res.getString(R.string.membership_status_expired)
            else -> res.getString(R.string.membership_status_card_unsubscribed)
        }
    }

    /**
     * Grace is tested before active here, and each message except the expired ones names the plan.
     * The fourth branch catches a paid tier with any other non-blank status except canceled. An
     * active paid tier with no end date therefore shows only the plan name, and an unrecognised
     * status with an end date gets the generic period message. Free tiers, canceled, null or blank
     * statuses end in "unsubscribed".
     */
    fun profileMembershipSubtitle(
        res: android.content.res.Resources,
        tier: String,
        subscriptionStatus: String?,
        periodEnd: String?,
    ): String {
        // The plan name is looked up for every call, even on branches that don't use it.
        val plan = com.sysatra.feature.common.MembershipCatalog.tierDisplayName(tier)
        val end = formatPeriodEnd(periodEnd)
        return when {
            subscriptionStatus == "grace" && end.isNotBlank() ->
                res.getString(R.string.membership_profile_subtitle_grace, plan, end)
            subscriptionStatus == "active" && !tier.equals("free", ignoreCase = true) && end.isNotBlank() ->
                res.getString(R.string.membership_profile_subtitle_active, plan, end)
            subscriptionStatus == "expired" -> {
                if (end.isNotBlank()) res.getString(R.string.membership_profile_subtitle_expired_on, end)
                else res.getString(R.string.membership_status_expired)
            }
            !tier.equals("free", ignoreCase = true) &&
                !subscriptionStatus.isNullOrBlank() && subscriptionStatus != "canceled" -> {
                if (end.isNotBlank()) res.getString(R.string.membership_profile_subtitle_period, plan, end)
                else plan
            }
            else -> res.getString(R.string.membership_status_card_unsubscribed)
        }
    }
}

/**
 * A null debt counts as no debt, and only strictly positive amounts count, so negative values are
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
 * Emits only positive amounts, recharge before member, each tagged as Points; null or all-zero
 * debt gives an empty list.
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

/**
 * Same positive-only rule as the credit lines, tagged as Photos and ordered recharge 2K, recharge
 * 4K, member 2K, member 4K.
 */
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
 * Credit lines come first, then restore lines; for example rechargeCreditDebt 5 and
 * memberRestore4KDebt 2 give two lines, points then photos.
 */
fun buildBillingDebtLines(debt: BillingDebtDto?): List<BillingDebtLine> =
    buildCreditDebtLines(debt) + buildRestoreDebtLines(debt)

fun restore2KDisplayNameRes(): Int = R.string.restore_packs_label_2k

fun restore4KDisplayNameRes(): Int = R.string.restore_packs_label_4k

fun restore2KShortLabelRes(): Int = R.string.restore_packs_short_2k

fun restore4KShortLabelRes(): Int = R.string.restore_packs_short_4k

/**
 * True exactly when buildBillingDebtLines returns a non-empty list, since both test the same six
 * fields with the same positive check.
 */
fun billingDebtHasAny(debt: BillingDebtDto?): Boolean =
    hasCreditDebt(debt) || hasRestoreDebt(debt)

/**
 * The daily cap limits only the monthly gift credits, and purchased credits are always added in
 * full. For example, monthly 30, purchased 100 and cap 10 give spendableTotal 130 and
 * dailyAvailable 40. When both the entitlement cap and the tier quota cap are zero or negative,
 * that value is kept as dailyCap and dailyAvailable is null.
 */
fun buildCreditSpendableSummary(
    entitlement: EntitlementResponseDto,
    credit: CreditBalanceResponseDto,
    config: BillingConfigResponseDto?,
): CreditSpendableSummary {
    val purchased = credit.balanceTotal
    val monthly = entitlement.captionCreditsLeft
    val spendable = monthly + purchased
    // The tier quota is resolved with the optional config, and its monthly allowance is reported
    // as monthlyGiftCap without being checked against the credits left.
    val quota = MembershipCatalog.quota(entitlement.tier, config)
    val allowance = quota.captionCreditsPerMonth
    // A non-positive cap on the entitlement falls back to the tier's cap
    val cap = entitlement.captionDailyCap.takeIf { it > 0 }
        ?: quota.captionDailyCap
    val spendableAfterCap = if (cap > 0) {
        minOf(monthly, cap) + purchased
    } else {
        null
    }
    return CreditSpendableSummary(
        walletTotal = purchased,
        monthlyGiftLeft = monthly,
        spendableTotal = spendable,
        dailyAvailable = spendableAfterCap,
        monthlyGiftCap = allowance,
        dailyCap = cap,
    )
}

/**
 * The when is an expression over the enum, so a new BillingDebtUnit value fails to compile until
 * it gets its own format string.
 */
fun billingDebtLineValue(res: Resources, line: BillingDebtLine): String {
    val unitRes = when (line.unit) {
        BillingDebtUnit.Points -> R.string.billing_debt_points_value
        BillingDebtUnit.Photos -> R.string.billing_debt_photos_value
    }
    return res.getString(unitRes, line.amount)
}

/**
 * Reads resources from the composition's LocalContext and formats exactly like the Resources
 * overload.
 */
@Composable
fun billingDebtLineValue(line: BillingDebtLine): String {
    val res = LocalContext.current.resources
    return billingDebtLineValue(res, line)
}

/**
 * Each line becomes its label plus formatted value through the item format, and the items are
 * joined with the localized separator. The joined text is then wrapped in the credit hint format,
 * so an empty list still returns the wrapper text with nothing inserted.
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

/**
 * Composable overload that takes resources from LocalContext and delegates to the Resources
 * version.
 */
@Composable
fun billingDebtHintLine(lines: List<BillingDebtLine>): String {
    val res = LocalContext.current.resources
    return billingDebtHintLine(res, lines)
}
