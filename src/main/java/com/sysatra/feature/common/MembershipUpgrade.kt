/*
 * Pure helpers that rank tiers by their position in MembershipCatalog.TIER_ORDER and derive
 * upgrade targets, billing periods and plan labels from the tier and entitlement.
 */
package com.sysatra.feature.common

import com.sysatra.core.model.EntitlementResponseDto

object MembershipUpgrade {

    /**
     * The tier is lowercased before lookup, and tiers not in TIER_ORDER rank -1.
     */
    fun tierRank(tier: String): Int =
        MembershipCatalog.TIER_ORDER.indexOf(tier.lowercase()).takeIf { it >= 0 } ?: -1

    fun isActivePaidMember(tier: String, status: String?): Boolean =
        tier.isNotBlank() &&
            !tier.equals("free", ignoreCase = true) &&
            status in setOf("active", "grace")

    fun upgradeTierIds(currentTier: String): List<String> {
        val currentRank = tierRank(currentTier)
        // An unknown current tier gets every paid tier as an upgrade target.
        if (currentRank < 0) return MembershipCatalog.PAID_TIERS
        // Only strictly higher ranks are kept, so a tier of rank 1 sees the paid tiers of rank 2
        // and above.
        return MembershipCatalog.PAID_TIERS.filter { tierRank(it) > currentRank }
    }

    fun resolveBillingPeriod(entitlement: EntitlementResponseDto?): String {
        val subPeriod = entitlement?.subscriptionBillingPeriod
        // Any value other than exactly "yearly", including a null entitlement, resolves to
        // "monthly".
        return if (subPeriod == "yearly") "yearly" else "monthly"
    }

    fun selectableUpgradePeriods(billingPeriod: String): List<String> =
        if (billingPeriod == "yearly") {
            listOf("yearly")
        } else {
            listOf("monthly", "yearly")
        }

    fun billingPeriodLabel(period: String): String =
        if (period == "yearly") "年付" else "月付"

    /**
     * Joins the catalog display name and the period label with " · ".
     */
    fun tierPlanLabel(tier: String, period: String): String =
        "${MembershipCatalog.tierDisplayName(tier)} · ${billingPeriodLabel(period)}"
}
