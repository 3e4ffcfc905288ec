/*
 * Request body that sends an invite code under the invite_code key.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ResolveInviteCodeRequest(
    @SerialName("invite_code")
    val inviteCode: String,
)
