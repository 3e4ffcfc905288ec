package com.sysatra.core.network

import com.sysatra.core.model.CreateCustomGroupRequest
import com.sysatra.core.model.FamilyJoinRequestDto
import com.sysatra.core.model.GroupMemberDto
import com.sysatra.core.model.GroupSummaryDto
import com.sysatra.core.model.UpdateGroupRequest
import javax.inject.Inject
import javax.inject.Singleton

// Group listing, creation, membership, join requests and invite codes, each sent through
// the API with the caller's auth token.
@Singleton
class SysaTraRepository @Inject constructor(
    private val api: SysaTraApi,
) {

    /**
     * Each list call returns only the one list field of its response wrapper; any other wrapper
     * fields are dropped.
     */
    suspend fun listMyGroups(): List<GroupSummaryDto> =
        withAuth { token -> api.listMyGroups(bearer(token)).groups }

    suspend fun listGroupMembers(groupId: String): List<GroupMemberDto> =
        withAuth { token -> api.listGroupMembers(bearer(token), groupId).members }

    suspend fun listJoinRequests(groupId: String): List<FamilyJoinRequestDto> =
        withAuth { token -> api.listJoinRequests(bearer(token), groupId).joinRequests }

    /**
     * This and the other membership actions pass no response data back to callers.
     */
    suspend fun approveJoinRequest(groupId: String, requestId: String): Unit =
        withAuth { token -> api.approveJoinRequest(bearer(token), groupId, requestId) }

    suspend fun rejectJoinRequest(groupId: String, requestId: String): Unit =
        withAuth { token -> api.rejectJoinRequest(bearer(token), groupId, requestId) }

    suspend fun leaveGroup(groupId: String): Unit =
        withAuth { token -> api.leaveGroup(bearer(token), groupId) }

    suspend fun removeGroupMember(groupId: String, userId: String): Unit =
        withAuth { token -> api.removeGroupMember(bearer(token), groupId, userId) }

    /**
     * Returns the group summary sent back after the reset, so callers can read the current invite
     * code without listing groups again.
     */
    suspend fun resetGroupInviteCode(groupId: String): GroupSummaryDto =
        withAuth { token -> api.resetGroupInviteCode(bearer(token), groupId) }

    /**
     * The name goes into the request unchecked, so an empty or blank name is not rejected here and
     * reaches the server as given.
     */
    suspend fun createCustomGroup(name: String): GroupSummaryDto =
        withAuth { token -> api.createCustomGroup(bearer(token), CreateCustomGroupRequest(name)) }

    suspend fun updateGroupName(groupId: String, name: String): GroupSummaryDto =
        withAuth { token -> api.updateGroup(bearer(token), groupId, UpdateGroupRequest(name)) }
}
