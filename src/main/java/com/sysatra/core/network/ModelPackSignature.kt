package com.sysatra.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 签名块：可信 key id 与 Base64 编码的 Ed25519 签名。 */
@Serializable
data class ModelPackSignature(
    @SerialName("key_id") val keyId: String = "",
    val value: String = "",
)
