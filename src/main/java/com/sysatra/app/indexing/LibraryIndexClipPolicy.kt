package com.sysatra.app.indexing

/** CLIP skip rules for library indexing. */
object LibraryIndexClipPolicy {
    /** Thermal status at or above this level skips index-time CLIP embedding. */
    const val THERMAL_SKIP_AT: Int = 4

    fun shouldSkipIndexEmbedding(
        isLowPowerMode: Boolean,
        thermalStatus: Int,
        modelLoaded: Boolean,
    ): Boolean {
        // Any one condition skips embedding; thermal status 4 skips, 3 does not.
        if (!modelLoaded) return true
        if (isLowPowerMode) return true
        return thermalStatus >= THERMAL_SKIP_AT
    }
}
