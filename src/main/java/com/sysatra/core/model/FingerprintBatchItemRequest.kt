/*
 * Holds one image asset's fingerprint data for a batch request, serialized with
 * kotlinx.serialization, with several properties mapped to snake_case keys.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When decoding, localAssetId, phash, featurePrint, width and height must be present, while the
 * other keys may be missing and take their defaults.
 */
@Serializable
data class FingerprintBatchItemRequest(
    @SerialName("local_asset_id") val localAssetId: String,
    @SerialName("cloud_asset_id") val cloudAssetId: String? = null,
    val phash: String,
    @SerialName("exif_hash") val exifHash: String = "",
    @SerialName("feature_print") val featurePrint: String,
    @SerialName("taken_at") val takenAt: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val width: Int,
    val height: Int,
)
