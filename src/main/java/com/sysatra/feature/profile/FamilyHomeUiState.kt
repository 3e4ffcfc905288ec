package com.sysatra.feature.profile

import com.sysatra.core.model.FamilyJoinRequestDto
import com.sysatra.core.model.FamilySummary
import com.sysatra.core.model.GroupMemberDto

/**
 * Everything the Family home hub renders.
 */
data class FamilyHomeUiState(
    val family: FamilySummary? = null,
    /** The viewer's id. */
    val currentUserId: String? = null,
    val members: List<GroupMemberDto> = emptyList(),
    /** Pending join requests for the family. */
    val pendingRequests: List<FamilyJoinRequestDto> = emptyList(),
    val isLoading: Boolean = false,
    val actionFailed: Boolean = false,
    val requireApproval: Boolean = true,
    /** 원본 자동 전달 마스터 ON 여부. Defaults to `true`. */
    val autoOriginalConsentEnabled: Boolean = true,
    /** Busy flag for the original-consent toggle. */
    val isOriginalConsentBusy: Boolean = false,
)
