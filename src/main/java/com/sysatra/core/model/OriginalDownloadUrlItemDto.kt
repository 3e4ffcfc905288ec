package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Per-photo item of an original-download-URL response.
 *
 * Live Photo rows may also carry the companion-motion fields below
 * (`live_motion_*`). The motion artifact has its own wrapped key, nonce and
 * tag, separate from those of the still.
 */
@Serializable
data class OriginalDownloadUrlItemDto(
    @SerialName("photo_id") val photoId: String,
    @SerialName("signed_url") val signedUrl: String? = null,
    @SerialName("download_token") val downloadToken: String? = null,
    @SerialName("expires_at_iso") val expiresAtIso: String = "",
    @SerialName("dek_wrapped") val dekWrapped: String? = null,
    @SerialName("nonce") val nonce: String? = null,
    @SerialName("tag") val tag: String? = null,
    @SerialName("ciphertext_size_bytes") val ciphertextSizeBytes: Long? = null,
    // Live Photo companion-motion fields; null when absent.
    @SerialName("live_motion_download_token")
    val liveMotionDownloadToken: String? = null,
    @SerialName("live_motion_ciphertext_size_bytes")
    val liveMotionCiphertextSizeBytes: Long? = null,
    @SerialName("live_motion_dek_wrapped")
    val liveMotionDekWrapped: String? = null,
    @SerialName("live_motion_nonce")
    val liveMotionNonce: String? = null,
    @SerialName("live_motion_tag")
    val liveMotionTag: String? = null,
) {
    /**
     * True when the companion-motion block is usable: the motion download
     * token and its wrapped key, nonce and tag are all non-blank.
     */
    val hasLiveMotionAvailable: Boolean
        get() = !liveMotionDownloadToken.isNullOrBlank() &&
            !liveMotionDekWrapped.isNullOrBlank() &&
            !liveMotionNonce.isNullOrBlank() &&
            !liveMotionTag.isNullOrBlank()
}
