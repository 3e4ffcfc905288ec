package com.sysatra.core.design.components

/**
 * Text rules for [UnseenCountBadge], the same as the people and shared-album badges.
 */
object UnseenBadgeLogic {
    /** Counts above this show as "99+". */
    const val UNSEEN_BADGE_CAP: Int = 99

    /** "" for none (the badge then draws nothing), "+N", or "99+" above [UNSEEN_BADGE_CAP]. */
    fun badgeText(count: Int): String = when {
        count <= 0 -> ""
        count > UNSEEN_BADGE_CAP -> "$UNSEEN_BADGE_CAP+"
        else -> "+$count"
    }
}
