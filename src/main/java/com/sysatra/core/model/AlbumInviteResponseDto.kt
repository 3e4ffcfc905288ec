/*
 * Carries an album invite's token, invite URL and album id for kotlinx.serialization.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both mp fields become null when their keys are absent.
 */
@Serializable
data class AlbumInviteResponseDto(
    val token: String,
    @SerialName("invite_url") val inviteUrl: String,
    @SerialName("album_id") val albumId: String,
    @SerialName("mp_url_link") val mpUrlLink: String? = null,
    @SerialName("mp_wxacode_base64") val mpWxacodeBase64: String? = null,
)
