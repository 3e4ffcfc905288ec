package com.sysatra.feature.timeline

/**
 * Member photo ids of each burst group, keyed by group id. Only groups with at least two members
 * are kept.
 */
data class BurstGroupIndex(
    val memberIdsByGroupId: Map<String, List<Long>> = emptyMap(),
) {

    /**
     * Returns a copy with the patch applied: removed groups are dropped, updated groups replace
     * their member list, and updated groups with fewer than two members are dropped.
     */
    fun apply(patch: BurstGroupIndexPatch): BurstGroupIndex {
        val updated = memberIdsByGroupId.toMutableMap()
        patch.removeGroupIds.forEach(updated::remove)
        // Updates run after removals, so an id in both sets ends with the update's list when it
        // has two or more members.
        patch.updateGroups.forEach { (groupId, memberIds) ->
            if (memberIds.size >= 2) {
                updated[groupId] = memberIds
            } else {
                updated.remove(groupId)
            }
        }
        return copy(memberIdsByGroupId = updated)
    }

    fun memberCount(groupId: String): Int? {
        // Constructor input is not filtered, so a group under two members also reads as null here.
        return memberIdsByGroupId[groupId]?.size?.takeIf { it >= 2 }
    }

    fun representativeBurstCount(photo: TimelinePhoto): Int? {
        if (!photo.isBurstRepresentative) {
            return null
        }
        val groupId = photo.burstGroupId ?: return null
        return memberCount(groupId)
    }

    companion object {
        fun materialize(photos: List<TimelinePhoto>): BurstGroupIndex {
            // Groups keep first-seen order; members keep photo order.
            val memberIdsByGroupId = linkedMapOf<String, MutableList<Long>>()
            photos.forEach { photo ->
                val groupId = photo.burstGroupId?.takeIf { it.isNotEmpty() } ?: return@forEach
                memberIdsByGroupId.getOrPut(groupId) { mutableListOf() }.add(photo.id)
            }
            return BurstGroupIndex(
                memberIdsByGroupId = memberIdsByGroupId
                    .mapValues { it.value }
                    .filterValues { it.size >= 2 },
            )
        }
    }
}
