package com.sysatra.feature.mosaic.domain

/**
 * Why a composition was degraded.
 */
enum class MosaicDegradeReason {
    /**
     * GUIDE uses this reason. It is the fallback with no photo cells.
     */
    POOL_BELOW_MINIMUM,

    FULL_MOSAIC_UNAVAILABLE,
}
