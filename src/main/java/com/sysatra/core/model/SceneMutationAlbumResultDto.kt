/*
 * Holds a decoded album result as a kotlinx.serialization record whose properties map to
 * snake_case JSON keys.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * albumId and presentationUpdated are required when decoding, while familyId and
 * presentationGroupId default to null if their keys are absent.
 */
@Serializable
data class SceneMutationAlbumResultDto(
    @SerialName("album_id") val albumId: String,
    @SerialName("family_id") val familyId: String? = null,
    @SerialName("presentation_updated") val presentationUpdated: Boolean,
    @SerialName("presentation_group_id") val presentationGroupId: Long? = null,
)
