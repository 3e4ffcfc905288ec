/*
 * Maps a family DTO to its summary, copying fields directly and treating a null approval
 * requirement as true.
 */
package com.sysatra.core.network

import com.sysatra.core.model.FamilyDto
import com.sysatra.core.model.FamilySummary

internal fun FamilyDto.toSummary(): FamilySummary =
    FamilySummary(
        id = id,
        name = name,
        inviteCode = inviteCode,
        memberCount = memberCount,
        ownerId = ownerId,
        requireApproval = requireApproval ?: true,
    )

private const val PoiCommunityBatchMax = 200
