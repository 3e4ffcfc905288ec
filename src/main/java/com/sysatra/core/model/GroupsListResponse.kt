/*
 * Wraps the group summaries decoded from a JSON object's groups array.
 */
package com.sysatra.core.model

import kotlinx.serialization.Serializable

@Serializable
data class GroupsListResponse(val groups: List<GroupSummaryDto>)
