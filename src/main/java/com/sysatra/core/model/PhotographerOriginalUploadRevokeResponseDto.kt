/*
 * Serializable response model binding the request_id, status, deleted_at and bytes_freed JSON keys
 * to Kotlin properties.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys fall back to defaults: empty strings for requestId and status, null for deletedAt
 * and bytesFreed.
 */
@Serializable
data class PhotographerOriginalUploadRevokeResponseDto(
    @SerialName("request_id") val requestId: String = "",
    val status: String = "",
    @SerialName("deleted_at") val deletedAt: String? = null,
    @SerialName("bytes_freed") val bytesFreed: Long? = null,
)
