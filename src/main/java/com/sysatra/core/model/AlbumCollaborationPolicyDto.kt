package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The collaboration-related part of an album's security settings.
 * Both fields are optional and default to null when absent.
 */
@Serializable
data class AlbumCollaborationPolicyDto(
    // Role a member gets when joining via invite.
    @SerialName("default_member_role") val defaultMemberRole: String? = null,
    // Whether regular members may invite others.
    @SerialName("members_can_invite") val membersCanInvite: Boolean? = null,
    // Whether viewers may propose photos while viewer upload is off.
    @SerialName("allow_propose_when_viewer_upload_off") val allowProposeWhenViewerUploadOff: Boolean? = null,
)
