/*
 * Carries one photographer original-upload request decoded from snake_case JSON through
 * kotlinx.serialization, pairing album, requester, timing and count fields with revoke status.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only request_id must be present when decoding; absent keys take defaults, so missing counts read
 * as 0 and missing photos as null, not an empty list.
 */
@Serializable
data class PhotographerOriginalUploadItemDto(
    @SerialName("request_id") val requestId: String,
    @SerialName("album_id") val albumId: String = "",
    @SerialName("album_name") val albumName: String = "",
    val requester: PhotographerOriginalUploadRequesterDto = PhotographerOriginalUploadRequesterDto(),
    @SerialName("approved_at") val approvedAt: String? = null,
    @SerialName("ttl_expires_at") val ttlExpiresAt: String? = null,
    @SerialName("photo_count") val photoCount: Int = 0,
    @SerialName("uploaded_count") val uploadedCount: Int = 0,
    @SerialName("downloaded_count") val downloadedCount: Int = 0,
    @SerialName("bytes_total") val bytesTotal: Long = 0L,
    @SerialName("can_revoke") val canRevoke: Boolean = false,
    @SerialName("revoke_blocked_reason") val revokeBlockedReason: String? = null,
    val photos: List<PhotographerOriginalUploadPhotoDto>? = null,
)
