/*
 * Serializable body for changing a group's name, approval rule and invite-code settings, with
 * snake_case JSON keys.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so any subset may be set.
 */
@Serializable
data class UpdateGroupRequest(
    val name: String? = null,
    @SerialName("require_approval") val requireApproval: Boolean? = null,
    @SerialName("invite_code_enabled") val inviteCodeEnabled: Boolean? = null,
    @SerialName("invite_code_expires_in_days") val inviteCodeExpiresInDays: Int? = null,
)
