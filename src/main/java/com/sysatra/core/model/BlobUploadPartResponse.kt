/*
 * Decodes one upload part's number and URL from snake_case JSON; the ISO expiry may be absent.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BlobUploadPartResponse(
    @SerialName("part_number") val partNumber: Int,
    @SerialName("upload_url") val uploadUrl: String,
    @SerialName("expires_at_iso") val expiresAtIso: String? = null,
)
