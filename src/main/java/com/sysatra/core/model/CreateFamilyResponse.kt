/*
 * Family-creation reply, where SerialName maps the snake_case JSON keys invite_code and
 * member_count onto camelCase properties.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CreateFamilyResponse(
    val id: String,
    @SerialName("invite_code") val inviteCode: String,
    @SerialName("member_count") val memberCount: Int,
)
