/*
 * Serializes an invite code under the "invite_code" key, with an optional message that defaults to
 * null.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApplyJoinFamilyRequest(
    @SerialName("invite_code") val inviteCode: String,
    val message: String? = null,
)
