/*
 * Holds one shared-album photo as decoded by kotlinx.serialization, with snake_case JSON keys
 * mapped to camelCase properties. The fields id, fingerprintId, photographerId, contributorId and
 * addedAt are required, and the rest fall back to null, false or "share_only" when absent.
 * originalState stays a raw string and is read as an enum through originalStateEnum.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SharedAlbumPhotoDto(
    val id: String,
    @SerialName("fingerprint_id") val fingerprintId: String,
    @SerialName("share_image_url") val shareImageUrl: String? = null,
    @SerialName("thumb_url") val thumbUrl: String? = null,
    @SerialName("share_crypto") val shareCrypto: BlobCryptoDto? = null,
    @SerialName("photographer_id") val photographerId: String,
    @SerialName("photographer_name") val photographerName: String? = null,
    @SerialName("original_state") val originalState: String = "share_only",
    @SerialName("contributor_id") val contributorId: String,
    @SerialName("added_at") val addedAt: String,
    @SerialName("taken_at") val takenAt: String? = null,
    @SerialName("is_new") val isNew: Boolean = false
) {
    fun originalStateEnum(): SharedPhotoOriginalState {
        // Any string other than the three listed values maps to SHARE_ONLY, so a default
        // "share_only" gives SHARE_ONLY, and so does an unknown value such as "original_ready".
        return when (originalState) {
            "original_available" -> SharedPhotoOriginalState.ORIGINAL_AVAILABLE
            "original_pending" -> SharedPhotoOriginalState.ORIGINAL_PENDING
            "original_expired" -> SharedPhotoOriginalState.ORIGINAL_EXPIRED
            else -> SharedPhotoOriginalState.SHARE_ONLY
        }
    }
}
