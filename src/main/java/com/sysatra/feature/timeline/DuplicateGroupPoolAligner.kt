/*
 * Turns seed photo ids into one ordered id list that also holds every other member of each seed's
 * duplicate group. Group members come either from an in-memory photo list or from lookup
 * callbacks. Both paths collect into a LinkedHashSet, so each id appears once, in first-seen
 * order.
 */
package com.sysatra.feature.timeline

/**
 * Expands seed ids to every member of their duplicate groups, keeping seed order
 * and skipping groups with fewer than [MIN_GROUP_SIZE] members.
 */
object DuplicateGroupPoolAligner {

    fun expandFromPhotos(
        seedIds: Collection<Long>,
        photos: List<TimelinePhoto>
    ): List<Long> {
        if (seedIds.isEmpty()) return emptyList()
        val byId = photos.associateBy { it.id }
        // Null or blank group ids are dropped here, so they never merge into one shared group, and
        // the !! cannot fail after this filter.
        val groupMembers = photos
            .filter { it.duplicateGroupId.isNullOrBlank().not() }
            .groupBy { it.duplicateGroupId!! }

        val expanded = LinkedHashSet<Long>()
        for (seedId in seedIds) {
            expanded.add(seedId)
            val photo = byId[seedId]?.duplicateGroupId?.takeIf { it.isNotBlank() } ?: continue
            val members = groupMembers[photo].orEmpty()
            // A one-member group holds only the seed and is skipped. For example, seeds [5, 9]
            // with 5 grouped with 7 give [5, 7, 9].
            if (members.size < MIN_GROUP_SIZE) continue
            for (member in members) {
                expanded.add(member.id)
            }
        }
        return expanded.toList()
    }

    fun expandFromGroupLookup(
        seedIds: Collection<Long>,
        duplicateGroupIdFor: (Long) -> String?,
        membersForGroup: (String) -> List<Long>
    ): List<Long> {
        if (seedIds.isEmpty()) return emptyList()
        val expanded = LinkedHashSet<Long>()
        val resolvedGroups = LinkedHashSet<String>()
        for (seedId in seedIds) {
            expanded.add(seedId)
            val duplicateGroupId = duplicateGroupIdFor(seedId)?.takeIf { it.isNotBlank() } ?: continue
            // Each group is looked up at most once. Later seeds from an already resolved group add
            // only themselves.
            if (!resolvedGroups.add(duplicateGroupId)) continue
            val members = membersForGroup(duplicateGroupId)
            if (members.size >= MIN_GROUP_SIZE) {
                expanded.addAll(members)
            }
        }
        return expanded.toList()
    }

    const val MIN_GROUP_SIZE = 2
}
