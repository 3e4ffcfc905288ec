/*
 * Derives the burst badge fields of a TimelinePhoto from a BurstGroupIndex. One helper recomputes
 * only the count from the photo's current group. The other first overwrites the group id and
 * representative flag from snapshot mutations.
 */
package com.sysatra.feature.timeline

internal fun TimelinePhoto.withBurstBadgeFrom(burstIndex: BurstGroupIndex): TimelinePhoto {
    // A blank group id is treated like no group and clears the badge.
    val groupId = burstGroupId?.takeIf { it.isNotBlank() }
    if (groupId == null) return copy(burstCountInGroup = null)
    val memberCount = burstIndex.memberCount(groupId)
    // Only the representative shows a count. For example, the rep of a 4-member group gets 4,
    // while non-representatives and groups the index does not know get null.
    val size = if (memberCount != null && isBurstRepresentative) memberCount else null
    return copy(burstCountInGroup = size)
}

/**
 * 按 [mutations] 把 burstGroupId / isBurstRepresentative 写回对应的 photo，
 * 成员数不少于 2 时同时写入 burstGroupSize；其余字段保持原值。
 */
internal fun applySnapshotMutations(
    photos: List<TimelinePhoto>,
    mutations: List<SceneSnapshotMutation>,
    burstIndex: BurstGroupIndex,
): List<TimelinePhoto> {
    if (mutations.isEmpty()) return photos
    val byId = mutations.associateBy { it.id }
    return photos.map { photo ->
        val mutation = byId[photo.id] ?: return@map photo
        val groupId = mutation.burstGroupId
        // Counts below 2 become null, and unlike withBurstBadgeFrom the representative flag is not
        // checked. A null groupId also clears the count.
        val size = groupId?.let { burstIndex.memberCount(it) }?.takeIf { it >= 2 }
        photo.copy(
            burstGroupId = groupId,
            burstCountInGroup = size,
            isBurstRepresentative = mutation.burstRepresentative,
        )
    }
}
