package com.sysatra.feature.mosaic.domain

/**
 * A resolved grid composition: mode, optional template and density tier, grid size,
 * the placed photo cells and an optional degrade reason.
 */
data class MosaicComposition(
    val mode: MosaicSingleMode,
    val template: MosaicTemplate?,
    val tier: MosaicDensityTier?,
    /** Grid side length, or 1 for the photo guide. */
    val gridPerSide: Int,
    val cells: List<MosaicGridCell>,
    val degradeReason: MosaicDegradeReason?,
) {
    /**
     * GUIDE always carries POOL_BELOW_MINIMUM as its degrade reason, so the guide counts as
     * degraded. It is one shared value used for every guide result.
     */
    companion object {
        /** The photo guide: no template, no tier, a 1-cell grid without photo cells. */
        val GUIDE = MosaicComposition(
            mode = MosaicSingleMode.GUIDE,
            template = null,
            tier = null,
            gridPerSide = 1,
            cells = emptyList(),
            degradeReason = MosaicDegradeReason.POOL_BELOW_MINIMUM,
        )
    }
}
