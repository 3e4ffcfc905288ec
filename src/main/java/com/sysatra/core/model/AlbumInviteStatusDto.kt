/*
 * Invite status; missing keys give an inactive invite with no expiry.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AlbumInviteStatusDto(
    val active: Boolean = false,
    @SerialName("expires_at") val expiresAt: String? = null,
)
