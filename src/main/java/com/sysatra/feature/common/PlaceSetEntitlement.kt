/*
 * Decides whether a membership tier may use place sets by ranking it against the plus tier in
 * MembershipCatalog.TIER_ORDER.
 */
package com.sysatra.feature.common

object PlaceSetEntitlement {
    const val MINIMUM_TIER = "plus"

    enum class Decision {
        Allowed,
        RequiresUpgrade,
        TierUnknown,
    }

    fun decision(tier: String?): Decision = when {
        tier == null -> Decision.TierUnknown
        // The tier is lowercased before lookup, and a name missing from the order gets index -1,
        // which ranks below every listed tier.
        MembershipCatalog.TIER_ORDER.indexOf(tier.lowercase()) >=
            MembershipCatalog.TIER_ORDER.indexOf(MINIMUM_TIER) ->
            Decision.Allowed
        else -> Decision.RequiresUpgrade
    }

    /**
     * An unknown tier is treated as not allowed.
     */
    fun allows(tier: String?): Boolean =
        decision(tier) == Decision.Allowed
}
