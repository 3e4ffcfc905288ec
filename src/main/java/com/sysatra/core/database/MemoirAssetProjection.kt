package com.sysatra.core.database

/**
 * Projection of asset columns used for memoir generation.
 *
 * Carries the cluster signals ([pHash], [burstGroupId], [duplicateGroupId]) and the score signals
 * ([faceCount], [isBlurry], [hasClosedEyes], [isLivePhoto], [userHiddenAtMillis]) of each asset.
 */
data class MemoirAssetProjection(
    val mediaId: Long,
    val uri: String,
    val dateTakenMillis: Long,
    val pHash: String? = null,
    val burstGroupId: String? = null,
    val duplicateGroupId: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val contentKindRaw: String? = null,
    val memoryScore: Double = 0.0,
    val userHiddenAtMillis: Long? = null,
    val faceCount: Int = -1,
    val isBlurry: Boolean = false,
    val hasClosedEyes: Boolean = false,
    val isLivePhoto: Boolean = false,
    val durationMs: Long = 0L,
    val placeName: String? = null,
    val visionTopLabelsJSON: String? = null,
)
