/*
 * Serializable request holding one role as a plain String; this class checks no allowed values.
 */
package com.sysatra.core.model

import kotlinx.serialization.Serializable

@Serializable
data class SetParticipantRoleRequest(
    val role: String,
)
