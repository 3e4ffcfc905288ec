/*
 * Request body that reports the ciphertext's size in bytes, serialized under the key
 * ciphertext_size_bytes.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BlobUploadInitRequest(
    @SerialName("ciphertext_size_bytes")
    val ciphertextSizeBytes: Int,
)
