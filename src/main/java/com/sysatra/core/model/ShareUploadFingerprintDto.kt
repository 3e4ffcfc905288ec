/*
 * Holds one local asset's identifiers, hash and embedding strings, capture time, location and size
 * as a value that kotlinx.serialization reads and writes under snake_case keys.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only localAssetId has no default, so it is the one key a decoded payload must contain; other
 * fields fall back to empty, null, zero or false.
 */
@Serializable
data class ShareUploadFingerprintDto(
    @SerialName("local_asset_id")
    val localAssetId: String,
    @SerialName("device_id")
    val deviceId: String = "",
    @SerialName("cloud_asset_id")
    val cloudAssetId: String? = null,
    val phash: String? = null,
    @SerialName("exif_hash")
    val exifHash: String? = null,
    @SerialName("feature_print")
    val featurePrint: String? = null,
    @SerialName("embedding_model")
    val embeddingModel: String? = null,
    @SerialName("taken_at")
    val takenAt: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val width: Int = 0,
    val height: Int = 0,
    @SerialName("is_video")
    val isVideo: Boolean = false
)
