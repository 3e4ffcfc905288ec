/*
 * Sets how many times one photo may fill cells, and tracks per-photo usage counts in maps returned
 * as new copies.
 */
package com.sysatra.feature.mosaic.domain

import kotlin.math.max

object MosaicReusePolicy {
    val maxReuse: Int get() = MosaicSpec.MAX_REUSE_PER_PHOTO

    val maxReuseHardCap: Int
        get() {
            val maxCells = MosaicTemplate.BIG_TEXT.cellCount(MosaicDensityTier.MEDIUM)
                ?: MosaicSpec.FALLBACK_MIN_FULL_MOSAIC_CELL_COUNT
            // BIG_TEXT MEDIUM has 120 cells, so the cap is (120 + 8) / 9 = 14.
            return (maxCells + MosaicPoolPolicy.curationOpenThreshold - 1) / MosaicPoolPolicy.curationOpenThreshold
        }

    fun effectiveMaxReuse(poolCount: Int, cellCount: Int): Int {
        if (poolCount <= 0 || cellCount <= 0) return maxReuse
        val required = (cellCount + poolCount - 1) / poolCount
        // Per-photo reuse needed to fill every cell, clamped between maxReuse and the hard cap:
        // 875 cells over 50 photos needs 18, which becomes 14.
        return required.coerceAtLeast(maxReuse).coerceAtMost(maxReuseHardCap)
    }

    fun reuseCapForPreferredTemplate(
        template: MosaicTemplate,
        poolCount: Int,
        allowsElevatedReuse: Boolean,
    ): Int {
        val floor = if (allowsElevatedReuse) maxReuseHardCap else maxReuse
        if (poolCount <= 0) return floor
        val tier = MosaicDensityTier.entries.reversed().firstOrNull { template.cellCount(it) != null }
            ?: return floor
        val cells = template.cellCount(tier) ?: return floor
        // Uses the first tier with a cell count in reversed tier order and, unlike
        // effectiveMaxReuse, is not held to the hard cap: 635 cells over 100 photos gives max(3,
        // 7) = 7.
        return max(floor, (cells + poolCount - 1) / poolCount)
    }

    fun canUse(localIdentifier: String, currentUsageCounts: Map<String, Int>, maxReuse: Int = MosaicReusePolicy.maxReuse): Boolean {
        return (currentUsageCounts[localIdentifier] ?: 0) < maxReuse
    }

    fun recordingUse(localIdentifier: String, usageCounts: Map<String, Int>): Map<String, Int> {
        val next = usageCounts.toMutableMap()
        val current = next[localIdentifier] ?: 0
        next[localIdentifier] = current + 1
        return next
    }
}
