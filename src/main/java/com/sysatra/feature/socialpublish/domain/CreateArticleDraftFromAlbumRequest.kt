/*
 * Serializable request for building an article draft from a photo album.
 */
package com.sysatra.feature.socialpublish.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only topic and title may be omitted when decoding; the six other fields are required, some under
 * snake_case keys.
 */
@Serializable
data class CreateArticleDraftFromAlbumRequest(
    @SerialName("album_id") val albumId: String,
    val topic: String? = null,
    val title: String? = null,
    @SerialName("target_text_length") val targetTextLength: Int,
    @SerialName("target_preset") val targetPreset: String,
    val template: String,
    @SerialName("max_photos") val maxPhotos: Int,
    @SerialName("auto_generate") val autoGenerate: Boolean,
)
