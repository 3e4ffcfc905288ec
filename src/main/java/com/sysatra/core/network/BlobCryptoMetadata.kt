/*
 * Holds encryption fields for a blob, with JPEG as the default type.
 */
package com.sysatra.core.network

data class BlobCryptoMetadata(
    val dekWrapped: String,
    val nonce: String,
    val tag: String,
    val mimeType: String = "image/jpeg",
    val plaintextSizeBytes: Int? = null,
)
