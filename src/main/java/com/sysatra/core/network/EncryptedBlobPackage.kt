/*
 * Bundles ciphertext, nonce and tag with the wrapped key, plaintext size and MIME type.
 */
package com.sysatra.core.network

data class EncryptedBlobPackage(
    val ciphertext: ByteArray,
    val nonce: ByteArray,
    val tag: ByteArray,
    val dekWrappedBase64: String,
    val plaintextSizeBytes: Int,
    val mimeType: String,
)
