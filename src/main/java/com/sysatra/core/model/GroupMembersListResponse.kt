/*
 * Wraps a list of group members as a kotlinx-serializable response body.
 */
package com.sysatra.core.model

import kotlinx.serialization.Serializable

@Serializable
data class GroupMembersListResponse(
  val members: List<GroupMemberDto>
)
