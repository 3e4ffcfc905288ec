/*
 * Serializable reply with the same shape as SetParticipantRoleRequest: a single role String field.
 */
package com.sysatra.core.model

import kotlinx.serialization.Serializable

@Serializable
data class SetParticipantRoleResponse(
    val role: String,
)
