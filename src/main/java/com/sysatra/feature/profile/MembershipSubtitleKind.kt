/*
 * Cases a membership subtitle can take; only FreeWithSlots and CurrentTier carry data, a slot
 * count pair or a display name.
 */
package com.sysatra.feature.profile

sealed class MembershipSubtitleKind {
    data class FreeWithSlots(val remaining: Int, val max: Int) : MembershipSubtitleKind()
    data object FreeAtCap : MembershipSubtitleKind()
    data object CloudFrozen : MembershipSubtitleKind()
    data class CurrentTier(val displayName: String) : MembershipSubtitleKind()
    data object Fallback : MembershipSubtitleKind()
}
