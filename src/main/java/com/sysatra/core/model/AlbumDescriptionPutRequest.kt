/*
 * Serializable body with required text; the snapshot maps to JSON key generation_snapshot and
 * stays null when omitted.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AlbumDescriptionPutRequest(
    val text: String,
    @SerialName("generation_snapshot") val generationSnapshot: AlbumDescriptionGenerationSnapshotDto? = null,
)
