/*
 * Pure functions turn profile data into display strings, counts and subtitle or balance variants,
 * with no Android types, so they can be unit-tested.
 */
package com.sysatra.feature.profile

import java.util.Locale

import kotlin.ranges.coerceAtLeast
import kotlin.text.titlecase

/** 「我的」纯展示 / 计算逻辑（可测试）。 */
object ProfileCopy {

    const val FEEDBACK_MAX_CHARS: Int = 4000

    /** 家庭成员数的默认上限。 */
    const val DEFAULT_MAX_FAMILY_MEMBERS: Int = 6

    /**
     * Trims surrounding whitespace, and null or all-blank input yields null.
     */
    fun displayNameOrNull(raw: String?): String? =
        raw?.trim()?.takeIf { it.isNotBlank() }

    /**
     * Clamped at zero: 4 members with a cap of 6 gives 2, and 8 members gives 0.
     */
    fun remainingInviteSlots(
        memberCount: Int,
        maxMembers: Int = DEFAULT_MAX_FAMILY_MEMBERS,
    ): Int = (maxMembers - memberCount).coerceAtLeast(0)

    /** 福币 slot 展示（可测） */
    fun creditRechargeKind(tierKnown: Boolean, spendableTotal: Int): CreditRechargeKind =
        if (!tierKnown) {
            // An unknown tier hides the balance whatever spendableTotal is.
            CreditRechargeKind.Fallback
        } else {
            CreditRechargeKind.Balance(spendableTotal)
        }

    /** 会员副标题槽位（tier 细分走 [MembershipSubtitleKind.CurrentTier]）。 */
    fun membershipSubtitleKind(
        isCloudFrozen: Boolean,
        tier: String?,
        canCreateShareAlbum: Boolean?,
        sharedAlbumSlotsRemaining: Int,
        maxOwnedSharedAlbums: Int,
        tierDisplayName: String,
    ): MembershipSubtitleKind {
        // A frozen cloud wins over every tier check, and after it a null tier falls back.
        if (isCloudFrozen) return MembershipSubtitleKind.CloudFrozen
        val currentTier = tier ?: return MembershipSubtitleKind.Fallback
        return when {
            // Matches "free" in any letter case. canCreateShareAlbum must be exactly true, so null
            // counts as false, and a cap of 0 also gives FreeAtCap.
            currentTier.equals("free", ignoreCase = true) ->
                if (canCreateShareAlbum == true && maxOwnedSharedAlbums > 0) {
                    MembershipSubtitleKind.FreeWithSlots(sharedAlbumSlotsRemaining, maxOwnedSharedAlbums)
                } else {
                    MembershipSubtitleKind.FreeAtCap
                }
            else -> MembershipSubtitleKind.CurrentTier(tierDisplayName)
        }
    }

    /** 当前语言的展示名（首字母大写）。 */
    fun currentLanguageDisplayName(locale: Locale = Locale.getDefault()): String =
        locale.getDisplayName(locale).replaceFirstChar { ch ->
            if (ch.isLowerCase()) ch.titlecase(locale) else ch.toString()
        }
}
