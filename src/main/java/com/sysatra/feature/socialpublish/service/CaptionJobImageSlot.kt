/*
 * Describes one image entry of a caption job, serialized with snake_case JSON keys.
 */
package com.sysatra.feature.socialpublish.service

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CaptionJobImageSlot(
    @SerialName("asset_ref") val assetRef: String,
    val index: Int,
    @SerialName("image_sha256") val imageSHA256: String,
    @SerialName("base64_jpeg") val base64JPEG: String = "",
)
