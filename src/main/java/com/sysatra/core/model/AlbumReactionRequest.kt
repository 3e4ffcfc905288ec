/*
 * Request body for reacting to an album, serialized with the snake_case keys fingerprint_id and
 * preset_code.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AlbumReactionRequest(
    @SerialName("fingerprint_id") val fingerprintId: String,
    @SerialName("preset_code") val presetCode: String,
)
