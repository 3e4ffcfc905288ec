/*
 * Immutable groups hub screen state whose defaults describe an empty, idle screen; join feedback
 * has its own albums toast field.
 */
package com.sysatra.feature.profile

import com.sysatra.core.model.GroupSummaryDto
import com.sysatra.feature.albums.AlbumsToast

data class GroupsHubUiState(
    val groups: List<GroupSummaryDto> = emptyList(),
    val isLoading: Boolean = false,
    val notice: GroupsHubNotice? = null,
    val joinNotice: AlbumsToast? = null,
    val showMembershipUpgrade: Boolean = false,
)
