/*
 * Upload reply decoded from snake_case JSON; expires_at may be missing or null, leaving expiresAt
 * null.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OriginalUploadResponseDto(
    @SerialName("photo_id") val photoId: String,
    val status: String,
    @SerialName("expires_at") val expiresAt: String? = null,
)
