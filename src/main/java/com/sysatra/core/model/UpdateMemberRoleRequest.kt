/*
 * Serializable body carrying a member's new role as an unchecked string.
 */
package com.sysatra.core.model

import kotlinx.serialization.Serializable

@Serializable
data class UpdateMemberRoleRequest(val role: String)
