package com.sysatra.core.database

/**
 * Only mediaId is required; coordinates may be null independently, and width and height default to
 * zero.
 */
data class LocalAssetGpsSlot(
    val mediaId: Long,
    val latitude: Double?,
    val longitude: Double?,
    val placeMetadataFingerprint: String? = null,
    val placeMetadataConfirmedAt: Long? = null,
    val width: Int = 0,
    val height: Int = 0,
    val indexedAt: Long? = null,
)
