/*
 * Decides which template tiers and modes a pool of a given photo count can open. Every check rests
 * on openThreshold, the fewest photos that cover a tier's cells when each photo may be reused up
 * to a cap; highestFullMosaicTier and recommendedMode search over it.
 */
package com.sysatra.feature.mosaic.domain

/** Pool-depth thresholds for opening mosaic templates and modes. */
object MosaicPoolPolicy {
    const val CURATION_CLUSTER_COUNT = 9

    val maxReuse: Int get() = MosaicSpec.MAX_REUSE_PER_PHOTO
    val curationOpenThreshold: Int get() = CURATION_CLUSTER_COUNT

    fun openThreshold(
        template: MosaicTemplate,
        tier: MosaicDensityTier,
        maxReuse: Int = MosaicPoolPolicy.maxReuse,
    ): Int {
        // A tier without a cell count returns Int.MAX_VALUE, so no pool can open it; a
        // non-positive reuse cap does the same.
        val cells = template.cellCount(tier) ?: return Int.MAX_VALUE
        // Ceiling of cells over reuse: HEART at 1625 cells with reuse 3 needs (1625 + 2) / 3 = 542
        // photos.
        return when {
            maxReuse <= 0 -> Int.MAX_VALUE
            else -> (cells + maxReuse - 1) / maxReuse
        }
    }

    fun highestFullMosaicTier(
        poolCount: Int,
        availableTemplates: List<MosaicTemplate> = MosaicTemplate.entries,
        maxReuseCap: Int = maxReuse,
    ): Pair<MosaicTemplate, MosaicDensityTier>? {
        var best: Pair<MosaicTemplate, MosaicDensityTier>? = null
        for (template in availableTemplates) {
            for (tier in MosaicDensityTier.entries.reversed()) {
                if (template.cellCount(tier) == null) continue
                if (poolCount < openThreshold(template, tier, maxReuseCap)) continue
                val current = best
                val currentCells = current?.let { (t, d) -> t.cellCount(d) } ?: 0
                // Keeps the open pair with the most cells; strict greater-than keeps the earlier
                // pair on ties.
                if (current == null || template.cellCount(tier)!! > currentCells) {
                    best = template to tier
                }
            }
        }
        return best
    }

    fun recommendedMode(
        poolCount: Int,
        availableTemplates: List<MosaicTemplate> = MosaicTemplate.entries,
        maxReuseCap: Int = maxReuse,
    ): MosaicSingleMode = when {
        highestFullMosaicTier(poolCount, availableTemplates, maxReuseCap) != null ->
            MosaicSingleMode.FULL_MOSAIC
        // Failing that, nine or more photos allow curation, and fewer give guide.
        poolCount >= curationOpenThreshold -> MosaicSingleMode.CURATION
        else -> MosaicSingleMode.GUIDE
    }

    fun isOpen(
        template: MosaicTemplate,
        tier: MosaicDensityTier,
        poolCount: Int,
        maxReuse: Int = MosaicPoolPolicy.maxReuse,
    ): Boolean = poolCount >= openThreshold(template, tier, maxReuse)
}
