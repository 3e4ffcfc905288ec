/*
 * Holds an album's sharing state as decoded data: its participants, an optional invite, invite
 * permission, and the friend invite limit and count.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding still succeeds when any key is absent; snake_case keys
 * are mapped by SerialName.
 */
@Serializable
data class AlbumSharingStatusDto(
    val participants: List<AlbumParticipantDto> = emptyList(),
    val invite: AlbumInviteStatusDto? = null,
    @SerialName("can_create_invite")
    val canCreateInvite: Boolean = false,
    @SerialName("friends_invite_limit")
    val friendsInviteLimit: Int = 0,
    @SerialName("friends_invited_count")
    val friendsInvitedCount: Int = 0
)
