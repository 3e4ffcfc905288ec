/*
 * Carries one base64 JPEG string with its index and asset reference; kotlinx serialization writes
 * them under snake_case keys asset_ref and base64_jpeg.
 */
package com.sysatra.feature.socialpublish.service

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VisionDigestImageInput(
    val index: Int,
    @SerialName("asset_ref") val assetRef: String,
    @SerialName("base64_jpeg") val base64JPEG: String,
)
