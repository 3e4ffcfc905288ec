/*
 * Decides whether to prefetch more tail items once the last visible index comes within 72 items of
 * the end.
 */
package com.sysatra.feature.timeline

import kotlin.ranges.coerceAtLeast

/**
 * 时间线尾部渐进补全预取策略。
 */
object TimelineTailPrefetchPolicy {
    const val LEAD_ITEMS = 72

    fun shouldPrefetch(
        lastVisibleIndex: Int,
        totalItems: Int,
        isFullyHydrated: Boolean,
    ): Boolean {
        if (isFullyHydrated || totalItems <= 0) return false
        // With 100 items the trigger index is 28. With 50 items it is clamped to 0, so any visible
        // index triggers a prefetch.
        val triggerIndex = (totalItems - LEAD_ITEMS).coerceAtLeast(0)
        return lastVisibleIndex >= triggerIndex
    }
}
