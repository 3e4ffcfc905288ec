/*
 * Family record mapped by kotlinx.serialization, with snake_case JSON keys renamed to camelCase
 * properties.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Owner and approval fields become null when their keys are missing.
 */
@Serializable
data class FamilyDto(
    val id: String,
    val name: String,
    @SerialName("invite_code") val inviteCode: String,
    @SerialName("member_count") val memberCount: Int,
    @SerialName("owner_id") val ownerId: String? = null,
    @SerialName("require_approval") val requireApproval: Boolean? = null,
)
