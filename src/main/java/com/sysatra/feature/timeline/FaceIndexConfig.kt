package com.sysatra.feature.timeline

import com.sysatra.core.database.LocalAssetEntity

/**
 * Thresholds and version gates for local face indexing.
 */
object FaceIndexConfig {
    const val FACE_DECODE_MAX_EDGE = 2048
    const val HIRES_DECODE_MAX_EDGE = 4_096
    /** Decoded face shorter side in [LOWER_BOUND, SHORTER_SIDE) gets one high-res re-embed. */
    const val HIRES_REEMBED_LOWER_BOUND_PX = 200.0f
    const val HIRES_REEMBED_SHORTER_SIDE_PX = 400.0f
    const val HIRES_REEMBED_BBOX_PADDING = 0.40f

    const val CURRENT_VERSION = 7

    /**
     * Minimum face index version whose rows are reused; rows below it are always re-indexed.
     */
    const val MIN_FULL_REINDEX_VERSION = 6

    const val CLUSTER_ASSIGN_THRESHOLD = 0.30f
    const val CLUSTER_ASSIGN_MARGIN = 0.06f
    const val REVIEW_MERGE_THRESHOLD = 0.25f

    const val CLUSTERING_MIN_AREA_RATIO = 0.0030f
    const val CLUSTERING_MIN_BBOX_PX = 32
    const val CLUSTERING_MIN_QUALITY = 0.02f
    /** Face area ratio at which the size factor saturates at 1. */
    const val AREA_QUALITY_REF_RATIO = 0.25f
    /** Angle (degrees) at which yaw / roll attenuation reaches zero. */
    const val FRONTAL_YAW_SOFT_DEG = 30f
    const val FRONTAL_ROLL_SOFT_DEG = 30f

    const val SEED_CONFIDENCE_THRESHOLD = 0.45f

    const val LOW_QUALITY_REPRESENTATIVE = 0.12f

    const val MINIMUM_WEAKEST_MEMBER_SIM = 0.18f

    const val AUTO_BIND_MIN_TOP_AVERAGE = 0.5f

    const val AUTO_BIND_MARGIN = 0.10f

    const val FAMILY_HINT_TIGHTENING_DELTA = 0.05f

    /**
     * Returns true when scan should persist face index metadata for [cached].
     *
     * Re-run is required when:
     * - No cache row yet, or a negative face count
     * - Cache predates [MIN_FULL_REINDEX_VERSION]
     * - Version is in [MIN_FULL_REINDEX_VERSION, CURRENT_VERSION) and cached faceCount is 0
     *
     * Non-zero faceCount rows at or above [MIN_FULL_REINDEX_VERSION] are skipped.
     */
    fun needsFaceIndex(cached: LocalAssetEntity?): Boolean {
        // A missing row has never been indexed, so it always needs a pass.
        if (cached == null) return true
        // A negative faceCount is treated like a missing row and indexed again.
        if (cached.faceCount < 0) return true
        if (cached.faceIndexVersion < MIN_FULL_REINDEX_VERSION) return true
        // Rows with faces at version 6 are kept, while zero-face rows at version 6 are retried.
        // For example, version 6 with 3 faces returns false, version 6 with 0 faces returns true,
        // and version 5 returns true.
        if (cached.faceIndexVersion < CURRENT_VERSION && cached.faceCount == 0) return true
        return false
    }

    /**
     * Zero-face rows in [MIN_FULL_REINDEX_VERSION, CURRENT_VERSION) whose retry prior does not ask
     * for a retry; their version can be bumped without running detection.
     */
    fun canBumpZeroFaceVersionWithoutDetect(cached: LocalAssetEntity?): Boolean {
        // These guards match the zero-face window in the third branch of needsFaceIndex.
        if (cached == null) return false
        if (cached.faceCount != 0) return false
        if (cached.faceIndexVersion < MIN_FULL_REINDEX_VERSION) return false
        if (cached.faceIndexVersion >= CURRENT_VERSION) return false
        return FaceAccurateRetryPrior.decision(
            shouldFold = cached.shouldFold,
            contentKindRaw = cached.contentKindRaw,
            visionTopLabelsJson = cached.visionTopLabelsJSON,
        ) != FaceAccurateRetryPrior.Decision.Retry
    }

    /**
     * Pixels are needed only for rows that need indexing and cannot take the metadata-only
     * version bump.
     */
    fun needsFacePixels(cached: LocalAssetEntity?): Boolean {
        // Example: a version 6 row with zero faces and a prior other than Retry needs indexing but
        // can be bumped, so it needs no pixels.
        return needsFaceIndex(cached) && !canBumpZeroFaceVersionWithoutDetect(cached)
    }

    /**
     * Zero-face rows in [MIN_FULL_REINDEX_VERSION, CURRENT_VERSION) whose retry prior asks for an
     * accurate retry.
     */
    fun shouldPreferAccurateForZeroFaceRetry(cached: LocalAssetEntity?): Boolean {
        if (cached == null) return false
        if (cached.faceCount != 0) return false
        if (cached.faceIndexVersion < MIN_FULL_REINDEX_VERSION) return false
        if (cached.faceIndexVersion >= CURRENT_VERSION) return false
        // This uses the same guards and prior as canBumpZeroFaceVersionWithoutDetect, with the
        // opposite test. A zero-face row in the window therefore takes exactly one of the two
        // paths.
        return FaceAccurateRetryPrior.decision(
            shouldFold = cached.shouldFold,
            contentKindRaw = cached.contentKindRaw,
            visionTopLabelsJson = cached.visionTopLabelsJSON,
        ) == FaceAccurateRetryPrior.Decision.Retry
    }

    fun shouldHiResReembed(shorterSidePx: Float): Boolean {
        // The range is half-open. 200 and 399.9 return true, while 199.9 and 400 return false.
        return shorterSidePx >= HIRES_REEMBED_LOWER_BOUND_PX && shorterSidePx < HIRES_REEMBED_SHORTER_SIDE_PX
    }
}
