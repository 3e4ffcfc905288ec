/*
 * Keeps custom-type groups, ignoring case, whose trimmed owner ID equals the trimmed current user
 * ID.
 */
package com.sysatra.feature.albums

import com.sysatra.core.model.GroupSummaryDto

/** 筛出当前用户创建的自定义组。 */
internal object AlbumGroupAccessVisibility {
    fun ownedCustomGroups(
        groups: List<GroupSummaryDto>,
        currentUserId: String?,
    ): List<GroupSummaryDto> {
        val me = currentUserId?.trim().orEmpty()
        // A null or blank user ID yields no groups.
        if (me.isEmpty()) return emptyList()
        return groups.filter { group ->
            group.groupType.equals("custom", ignoreCase = true) &&
                group.ownerId.trim() == me
        }
    }
}
