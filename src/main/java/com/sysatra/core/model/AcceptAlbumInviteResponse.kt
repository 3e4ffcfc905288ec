/*
 * Maps a JSON object with snake_case id keys, a title and an optional type into an immutable
 * Kotlin value.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The server may omit type, which then decodes as null.
 */
@Serializable
data class AcceptAlbumInviteResponse(
    @SerialName("album_id") val albumId: String,
    @SerialName("owner_user_id") val ownerUserId: String,
    val title: String,
    val type: String? = null
)
