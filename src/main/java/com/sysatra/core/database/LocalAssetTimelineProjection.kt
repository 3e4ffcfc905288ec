package com.sysatra.core.database

/**
 * Narrow row for photos-timeline queries.
 */
data class LocalAssetTimelineProjection(
    val mediaId: Long,
    val dateTakenMillis: Long,
    val duplicateGroupId: String? = null,
    val duplicateRepresentative: Boolean = false,
    val burstGroupId: String? = null,
    val burstRepresentative: Boolean = true,
    val shouldFold: Boolean = false,
    val contentKindRaw: String? = null,
    val userContentKindLocked: Boolean = false,
    val userMarkedAsPhoto: Boolean = false,
    val userOverrideRaw: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val foldReasonsJSON: String? = null,
    val userHiddenAtMillis: Long? = null,
    val serverFingerprintId: String? = null,
    val printedAtMillis: Long? = null,
    val isBlurry: Boolean = false,
    val hasClosedEyes: Boolean = false,
    val indexedAt: Long? = null,
    val width: Int = 0,
    val height: Int = 0,
    val visionTopLabelsJSON: String? = null,
    val faceCount: Int = -1,
    val isFavorite: Boolean = false,
    val isLivePhoto: Boolean = false,
)
