package com.sysatra.feature.profile

import com.sysatra.core.model.FamilyJoinRequestDto
import com.sysatra.core.model.GroupMemberDto
import com.sysatra.core.model.GroupSummaryDto

/**
 * Immutable screen state. Every field has a default, so CustomGroupDetailUiState() is the starting
 * value: no group, no members, no notice, and approval required.
 */
data class CustomGroupDetailUiState(
    val group: GroupSummaryDto? = null,
    val currentUserId: String? = null,
    val currentDisplayName: String? = null,
    val members: List<GroupMemberDto> = emptyList(),
    /** True once the member list has been loaded. */
    val membersLoaded: Boolean = false,
    /** Pending join requests for the group. */
    val pendingRequests: List<FamilyJoinRequestDto> = emptyList(),
    val isLoading: Boolean = false,
    val notice: CustomGroupNotice? = null,
    val requireApproval: Boolean = true,
    /** Set when the screen should pop back. */
    val shouldNavigateBack: Boolean = false,
)
