/*
 * Serializable request body carrying a base64 JPEG, its hash string, and optional location, note
 * and retry values.
 */
package com.sysatra.feature.socialpublish.service

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only the two image fields get renamed wire keys.
 */
@Serializable
data class PlaceRecognitionRequestBody(
    @SerialName("image_sha256") val imageSha256: String,
    @SerialName("base64_jpeg") val base64Jpeg: String,
    val country: String = "",
    val province: String = "",
    val city: String = "",
    val note: String = "",
    val retry: Boolean = false,
)
