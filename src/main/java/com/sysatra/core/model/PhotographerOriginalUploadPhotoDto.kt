/*
 * Holds one photo's id and byte count; a missing bytes key decodes as 0.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PhotographerOriginalUploadPhotoDto(
    @SerialName("photo_id") val photoId: String,
    val bytes: Long = 0L,
)
