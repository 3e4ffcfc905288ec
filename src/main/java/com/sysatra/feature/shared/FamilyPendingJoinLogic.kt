/*
 * Role and count rules for a family group: owner, manage and leave checks, member role alignment,
 * creator badge and pending request count. A non-blank family ownerId always wins over member role
 * strings, which serve only as a fallback; canManage and canLeave build on isOwner.
 */
package com.sysatra.feature.shared

import com.sysatra.core.model.FamilyJoinRequestDto
import com.sysatra.core.model.FamilySummary
import com.sysatra.core.model.GroupMemberDto

object FamilyPendingJoinLogic {

    private const val ROLE_OWNER = "owner"
    private const val ROLE_ADMIN = "admin"
    private const val ROLE_MEMBER = "member"
    private const val STATUS_PENDING = "pending"

    fun isOwner(
        userId: String?,
        family: FamilySummary?,
        members: List<GroupMemberDto>,
    ): Boolean {
        if (userId.isNullOrBlank()) return false
        val ownerId = family?.ownerId
        // A non-blank ownerId decides alone, even if a member row marks someone else "owner".
        if (!ownerId.isNullOrBlank()) return ownerId == userId
        return members.any { it.userId == userId && it.role == ROLE_OWNER }
    }

    fun canManage(
        userId: String?,
        family: FamilySummary?,
        members: List<GroupMemberDto>,
    ): Boolean {
        if (isOwner(userId, family, members)) return true
        if (userId.isNullOrBlank()) return false
        return members.any { it.userId == userId && it.role == ROLE_ADMIN }
    }

    fun canLeave(
        userId: String?,
        family: FamilySummary?,
        members: List<GroupMemberDto>,
    ): Boolean {
        if (userId.isNullOrBlank()) return false
        return !isOwner(userId, family, members)
    }

    fun alignedMembers(
        members: List<GroupMemberDto>,
        ownerId: String?,
    ): List<GroupMemberDto> {
        // Without an owner id, roles stay untouched, so zero or several "owner" rows may remain.
        if (ownerId.isNullOrBlank()) return members
        return members.map { member ->
            when {
                // Example: ownerId "a" turns rows a/member and b/owner into a/owner and b/member.
                member.userId == ownerId && member.role != ROLE_OWNER ->
                    member.copy(role = ROLE_OWNER)
                member.userId != ownerId && member.role == ROLE_OWNER ->
                    member.copy(role = ROLE_MEMBER)
                else -> member
            }
        }
    }

    fun isCreatorBadge(
        memberUserId: String,
        ownerId: String?,
        memberRole: String,
    ): Boolean {
        if (!ownerId.isNullOrBlank()) return memberUserId == ownerId
        return memberRole == ROLE_OWNER
    }

    fun pendingCount(requests: List<FamilyJoinRequestDto>): Int =
        requests.count { it.status.equals(STATUS_PENDING, ignoreCase = true) }
}
