package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BlobUploadInitResponse(
    @SerialName("oss_key") val ossKey: String,
    @SerialName("upload_url") val uploadUrl: String? = null,
    @SerialName("upload_token") val uploadToken: String? = null,
    @SerialName("expires_at_iso") val expiresAtIso: String,
    val headers: Map<String, String>? = null,
    @SerialName("upload_mode") val uploadMode: String? = null,
    // Multipart upload fields
    @SerialName("upload_id") val uploadId: String? = null,
    @SerialName("part_size") val partSize: Long? = null,
    @SerialName("part_count") val partCount: Int? = null,
    val status: String? = null,
    @SerialName("skip_put") val skipPut: Boolean? = null,
    @SerialName("share_image_etag") val shareImageEtag: String? = null,
    @SerialName("fingerprint_id") val fingerprintId: String? = null,
) {
    // Not private: the serialization plugin puts serializer() on this companion.
    companion object {
        @Deprecated("Use shouldSkipPut instead.")
        private const val ALREADY_PRESENT = "already_present"
    }

    /** True when the server already has this blob and no PUT is required. */
    @Suppress("DEPRECATION")
    val shouldSkipPut: Boolean get() = skipPut == true || status == ALREADY_PRESENT
}
