package com.sysatra.core.database

/**
 * Only mediaId, uri and dateTakenMillis are required. The defaults differ: burstRepresentative
 * starts true, but duplicateRepresentative starts false.
 */
data class LocalAssetGridProjection(
    val mediaId: Long,
    val uri: String,
    val dateTakenMillis: Long,
    val serverFingerprintId: String? = null,
    val burstGroupId: String? = null,
    val burstRepresentative: Boolean = true,
    val duplicateGroupId: String? = null,
    val duplicateRepresentative: Boolean = false,
    val userHiddenAtMillis: Long? = null,
    val printedAtMillis: Long? = null,
    val printSourceRaw: String? = null,
    val contentKindRaw: String? = null,
    val isLivePhoto: Boolean = false,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val durationMs: Long = 0L,
)
