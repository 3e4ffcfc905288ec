/*
 * Decodes a result through kotlinx.serialization from snake_case keys; only added is required, and
 * absent fields fall back to zero or empty lists.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AddAlbumPhotosResponse(
    val added: Int,
    @SerialName("already_in_album") val alreadyInAlbum: Int = 0,
    @SerialName("already_in_album_items") val alreadyInAlbumItems: List<AlreadyInAlbumItem> = emptyList(),
    @SerialName("unready_video_fingerprint_ids") val unreadyVideoFingerprintIds: List<String> = emptyList(),
)
