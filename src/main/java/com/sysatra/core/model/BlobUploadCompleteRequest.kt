/*
 * Holds the body that reports a finished blob upload: its storage key, wrapped key, nonce, tag,
 * plaintext size and MIME type, plus optional multipart, fingerprint and duration fields,
 * serialized under the snake_case names given by SerialName.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Nullable fields default to null, so input without them still decodes, and a default Json
 * instance leaves them out when writing.
 */
@Serializable
data class BlobUploadCompleteRequest(
    @SerialName("oss_key")
    val ossKey: String,
    @SerialName("upload_token")
    val uploadToken: String? = null,
    @SerialName("dek_wrapped")
    val dekWrapped: String,
    val nonce: String,
    val tag: String,
    @SerialName("plaintext_size_bytes")
    val plaintextSizeBytes: Int,
    @SerialName("mime_type")
    val mimeType: String,
    @SerialName("upload_mode")
    val uploadMode: String? = null,
    @SerialName("upload_id")
    val uploadId: String? = null,
    val parts: List<BlobUploadPartETagDto>? = null,
    @SerialName("oss_etag")
    val ossEtag: String? = null,
    val fingerprint: ShareUploadFingerprintDto? = null,
    @SerialName("duration_ms")
    val durationMs: Long? = null,
)
