/*
 * Decodes a JSON reply with snake_case keys into request, photo and deletion fields.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PhotographerOriginalUploadPhotoRevokeResponseDto(
    @SerialName("request_id") val requestId: String = "",
    @SerialName("photo_id") val photoId: String = "",
    @SerialName("request_status") val requestStatus: String = "",
    @SerialName("deleted_at") val deletedAt: String? = null,
    @SerialName("bytes_freed") val bytesFreed: Long = 0L,
    @SerialName("request_revoked") val requestRevoked: Boolean = false,
)
