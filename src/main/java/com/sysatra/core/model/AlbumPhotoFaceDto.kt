/*
 * Holds one face found in an album photo, decoded from snake_case JSON keys; each field defaults
 * to null, so absent keys still decode.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AlbumPhotoFaceDto(
    @SerialName("face_id") val faceId: String? = null,
    @SerialName("person_id") val personId: String? = null,
    @SerialName("display_name") val displayName: String? = null,
    val bbox: FaceBBoxDto? = null,
)
