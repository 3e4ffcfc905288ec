package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One row of the shared-album list. Missing counts decode as 0.
 */
@Serializable
data class SharedAlbumListItemDto(
    val id: String,
    val title: String,
    @SerialName("photo_count") val photoCount: Int = 0,
    @SerialName("member_count") val memberCount: Int = 0,
)
