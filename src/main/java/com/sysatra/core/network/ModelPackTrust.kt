/*
 * Supplies the default signature trust set: one fixed key id mapped to a built-in public key.
 */
package com.sysatra.core.network

object ModelPackTrust {
    const val KEY_ID: String = "sysatra-model-pack-android-2026-11"
    private const val PUBLIC_KEY_HEX =
        "0f060b8a358c7ea3b4180043df0d928042665d857c4599cba2c579acc8bc5027"

    /**
     * Each pair of hex digits becomes one byte, giving the 32 bytes verify expects.
     */
    val publicKey: ByteArray = PUBLIC_KEY_HEX
        .chunked(2)
        .map { it.toInt(16).toByte() }
        .toByteArray()

    fun trustedKeys(): Map<String, ByteArray> = mapOf(KEY_ID to publicKey)
}
