/*
 * Serializable record of one album reaction with snake_case JSON keys; only reactorName may be
 * absent, decoding to null.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Timestamps and identifiers stay raw strings, with no parsing or validation here.
 */
@Serializable
data class AlbumReactionDto(
    @SerialName("fingerprint_id") val fingerprintId: String,
    @SerialName("reactor_id") val reactorId: String,
    @SerialName("reactor_name") val reactorName: String? = null,
    @SerialName("preset_code") val presetCode: String,
    @SerialName("created_at") val createdAt: String
)
