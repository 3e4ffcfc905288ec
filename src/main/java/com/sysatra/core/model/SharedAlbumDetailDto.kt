/*
 * Decodes a shared album's detail from JSON whose keys use snake_case names.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing members, photos or invite_code keys fall back to empty lists or null, while photo_count
 * is read as sent and not counted from photos.
 */
@Serializable
data class SharedAlbumDetailDto(
    val id: String,
    val title: String,
    @SerialName("photo_count")
    val photoCount: Int,
    val members: List<SharedAlbumMemberDto> = emptyList(),
    val photos: List<SharedAlbumPhotoDto> = emptyList(),
    @SerialName("invite_code")
    val inviteCode: String? = null,
    @SerialName("created_at")
    val createdAt: String,
)
