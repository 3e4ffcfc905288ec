package com.sysatra.feature.shared

/**
 * Decides the dot on the Profile tab from the two pending counts that [InboxPendingCountStore]
 * holds.
 */
object ProfileTabBadgeLogic {

    /**
     * The dot shows while either count is above zero: pending original requests or pending family
     * join requests.
     */
    fun showDot(originalPendingCount: Int, familyPendingJoinCount: Int): Boolean =
        originalPendingCount > 0 || familyPendingJoinCount > 0
}
