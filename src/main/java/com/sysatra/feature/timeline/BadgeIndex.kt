/*
 * Maps each burst representative's photo id to its burst group size, used as the badge count.
 * build scans the burst index once per representative. applyDecoration returns a copy in which
 * only the ids named by the delta are recomputed.
 */
package com.sysatra.feature.timeline

data class BadgeIndex(
    val burstCountByRepresentativeId: Map<Long, Int> = emptyMap(),
) {
    fun applyDecoration(
        delta: DecorationDelta,
        burstIndex: BurstGroupIndex,
        photosById: Map<Long, TimelinePhoto>,
    ): BadgeIndex {
        if (delta.isEmpty()) return this
        val next = burstCountByRepresentativeId.toMutableMap()
        delta.badgeUpdatedIds.forEach { id ->
            val photo = photosById[id]
            val count = photo?.let { burstIndex.representativeBurstCount(it) }
            // If the photo is missing or has no count, its entry is removed rather than left
            // stale.
            if (count != null) next[id] = count else next.remove(id)
        }
        return copy(burstCountByRepresentativeId = next)
    }

    companion object {
        fun build(burstIndex: BurstGroupIndex, representativeIds: Set<Long>): BadgeIndex {
            val map = mutableMapOf<Long, Int>()
            for (photoId in representativeIds) {
                // This is a linear search over all groups per id, and the first group holding the
                // id wins. Ids found in no group, or whose memberCount is null, get no badge.
                val groupId = burstIndex.memberIdsByGroupId.entries
                    .firstOrNull { (_, ids) -> photoId in ids }
                    ?.key
                    ?: continue
                val count = burstIndex.memberCount(groupId) ?: continue
                map[photoId] = count
            }
            return BadgeIndex(map)
        }
    }
}
