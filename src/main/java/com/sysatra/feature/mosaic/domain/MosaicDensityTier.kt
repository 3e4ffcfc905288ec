package com.sysatra.feature.mosaic.domain

/**
 * The density tier — how many photos to place.
 */
enum class MosaicDensityTier {
    LOW,
    MEDIUM,
    FULL,
    ;

    /** 0 = Low, 1 = Medium, 2 = Full. */
    val orderIndex: Int get() = when (this) {
        // Indices are fixed per entry, so reordering entries leaves them unchanged.
        LOW -> 0
        MEDIUM -> 1
        FULL -> 2
    }
}
