package com.sysatra.feature.socialpublish.memoir.domain

import kotlin.math.max

object MemoirGenerationSpec {
    const val MIN_PHOTOS: Int = 1
    const val MAX_PHOTOS: Int = 12
    const val FREE_PHOTO_CAP: Int = 12

    // Preset-only length options.
    val LENGTH_PRESETS: List<Int> = listOf(1500, 2500, 3500)

    // Photo-count "tiers": growing jumps straight to the next discrete tier.
    val PHOTO_TIER_CAPS: List<Int> = listOf(12, 24, 36)

    /**
     * Only an exact cap counts, so 13 yields null; the last cap, 36, also yields null.
     */
    fun nextPhotoTierCap(after: Int): Int? {
        val index = PHOTO_TIER_CAPS.indexOf(after)
        if (index < 0) return null
        return if (index + 1 < PHOTO_TIER_CAPS.size) PHOTO_TIER_CAPS[index + 1] else null
    }

    // Soft coupling between the photo-count tier and the length tier: the length index
    // follows the tier index but is never lowered.
    fun softCoupledLengthIndex(expandingTo: Int, currentLengthIndex: Int): Int {
        val tierIndex = PHOTO_TIER_CAPS.indexOf(expandingTo)
        // A cap without a matching length preset keeps the current length.
        if (tierIndex < 0 || tierIndex >= LENGTH_PRESETS.size) return currentLengthIndex
        // Expanding to 24 lifts index 0 to 1; expanding to 12 leaves index 2 unchanged.
        return max(currentLengthIndex, tierIndex)
    }
}
