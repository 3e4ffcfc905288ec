package com.sysatra.feature.timeline

/**
 * Stable keys for the content dimensions.
 */
internal object DimensionId {
    /**
     * These are stable keys rather than display text, so keep the string values unchanged.
     */
    const val FOOD = "food"
    const val SCENERY = "scenery"
    const val PET = "pet"
    const val PARTY = "party"
    const val SEASIDE = "seaside"
    const val FLOWER = "flower"
    const val BABY = "baby"
}
