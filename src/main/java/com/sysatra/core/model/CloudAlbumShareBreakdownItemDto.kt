/*
 * Describes one album's row in a cloud share breakdown, mapping snake_case JSON keys onto Kotlin
 * properties.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A key missing from the JSON decodes to an empty string or zero.
 */
@Serializable
data class CloudAlbumShareBreakdownItemDto(
    @SerialName("album_id") val albumId: String = "",
    val title: String = "",
    @SerialName("photo_count") val photoCount: Int = 0,
    @SerialName("share_bytes") val shareBytes: Long = 0,
)
