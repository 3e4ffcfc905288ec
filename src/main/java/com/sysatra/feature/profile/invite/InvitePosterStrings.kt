package com.sysatra.feature.profile.invite

/**
 * Logic-only helpers for the invite QR poster.
 */
object InvitePosterStrings {
    /**
     * With the default cap, 4 members leave 2 slots and 8 members leave 0.
     */
    const val DEFAULT_MAX_FAMILY_MEMBERS = 6

    /** Remaining open invite slots, never below 0. */
    fun remainingInviteSlots(memberCount: Int, maxMembers: Int = DEFAULT_MAX_FAMILY_MEMBERS): Int =
        (maxMembers - memberCount).coerceAtLeast(0)
}
