/*
 * Carries a detached id, the other ids, member snapshots and updated asset entities as one value.
 */
package com.sysatra.feature.timeline

import com.sysatra.core.database.LocalAssetEntity

data class DuplicateDissolveResult(
    val detachedId: Long,
    val otherIds: List<Long>,
    val originalSnapshots: List<DuplicateMemberSnapshot>,
    val updatedEntities: List<LocalAssetEntity>,
)
