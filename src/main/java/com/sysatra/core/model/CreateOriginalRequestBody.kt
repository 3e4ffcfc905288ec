/*
 * Payload for creating an original request, with properties mapped to snake_case JSON keys.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only albumId and scope must be supplied; the other fields have defaults.
 */
@Serializable
data class CreateOriginalRequestBody(
    @SerialName("album_id") val albumId: String,
    val scope: String,
    @SerialName("photo_ids") val photoIds: List<String> = emptyList(),
    @SerialName("photographer_id") val photographerId: String? = null,
    val purpose: String = "download",
)
