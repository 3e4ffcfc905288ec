/*
 * Serializable entry for one pack file, read from byte_size JSON, url optional.
 */
package com.sysatra.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ModelPackFile(
    val path: String,
    @SerialName("byte_size") val byteSize: Long,
    val sha256: String,
    val url: String = "",
)
