/*
 * Holds one page of album photos decoded from JSON; absent keys give an empty item list and a null
 * cursor and member count.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AlbumPhotosPageDto(
    val items: List<AlbumPhotoDto> = emptyList(),
    @SerialName("next_cursor") val nextCursor: String? = null,
    @SerialName("raw_member_count") val rawMemberCount: Int? = null,
)
