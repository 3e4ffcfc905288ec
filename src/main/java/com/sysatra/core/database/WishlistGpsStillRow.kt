package com.sysatra.core.database

/**
 * 供心愿地点建议计算与匹配用的照片投影行。
 */
data class WishlistGpsStillRow(
    val mediaId: Long,
    val uri: String,
    val dateTakenMillis: Long,
    val latitude: Double?,
    val longitude: Double?,
    val isVideo: Boolean = false,
    val durationMs: Long = 0L,
    val burstGroupId: String? = null,
    val duplicateGroupId: String? = null,
    val isBurstRepresentative: Boolean = true,
    val isDuplicateRepresentative: Boolean = false,
    val burstDetached: Boolean = false,
)
