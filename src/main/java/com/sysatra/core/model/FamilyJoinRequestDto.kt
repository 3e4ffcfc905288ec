/*
 * Family join request mapped by kotlinx.serialization, with snake_case JSON keys renamed to
 * camelCase properties.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * status and createdAt stay raw strings; message and displayName become null when absent.
 */
@Serializable
data class FamilyJoinRequestDto(
    val id: String,
    @SerialName("user_id") val userId: String,
    // Optional intro the requester wrote when they applied.
    val message: String? = null,
    val status: String,
    @SerialName("created_at") val createdAt: String,
    @SerialName("display_name") val displayName: String? = null,
)
