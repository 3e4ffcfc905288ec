package com.sysatra.app.indexing

/** Visual and attribute gates for duplicate grouping. */
object DuplicateGrouperThresholds {
    /**
     * Hamming limits count differing hash bits; a match on aHash alone must be closer (3) than on
     * pHash (6).
     */
    const val PHASH_HAMMING_MAX = 6
    const val AHASH_ONLY_HAMMING_MAX = 3
    const val COSINE_MIN = 0.9f

    /** Allowed relative aspect-ratio difference between duplicates. */
    const val ASPECT_RATIO_RELATIVE_TOLERANCE = 0.01
    /**
     * A group needs at least two photos, so a lone photo is never reported as a duplicate.
     */
    const val MIN_DUPLICATE_GROUP_SIZE = 2

    /** Stricter pHash limit for screenshots. */
    const val SCREENSHOT_PHASH_HAMMING_MAX = 2
}
