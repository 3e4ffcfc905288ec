/*
 * Holds a blob's encryption parameters for JSON: a wrapped key, nonce and tag, with the mime type
 * defaulting to image/jpeg and the plaintext size optional.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BlobCryptoDto(
    @SerialName("dek_wrapped") val dekWrapped: String,
    val nonce: String,
    val tag: String,
    @SerialName("mime_type") val mimeType: String = "image/jpeg",
    @SerialName("plaintext_size_bytes") val plaintextSizeBytes: Int? = null,
)
