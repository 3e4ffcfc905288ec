package com.sysatra.feature.timeline

/**
 * Boot merge policy: combines the timestamp head page with the photos already shown,
 * dropping rows known to be gone from MediaStore.
 */
object TimelineHeadWindowMerge {
    /**
     * Keeps every [head] photo and adds [current] photos the head page did not return,
     * unless their id is in [missingIds]. Result is sorted newest first, ties by id descending.
     */
    fun merge(
        current: List<TimelinePhoto>,
        head: List<TimelinePhoto>,
        missingIds: Set<Long>,
    ): List<TimelinePhoto> {
        // With nothing shown yet, head is returned as given, neither re-sorted nor deduplicated.
        if (current.isEmpty()) return head
        val byId = LinkedHashMap<Long, TimelinePhoto>(current.size + head.size)
        // Head goes in first, so its copy wins when an id is in both lists.
        head.forEach { byId[it.id] = it }
        current.forEach { photo ->
            if (photo.id !in byId && photo.id !in missingIds) byId[photo.id] = photo
        }
        return byId.values.sortedWith(
            compareByDescending<TimelinePhoto> { it.dateTakenMillis }
                .thenByDescending { it.id },
        )
    }

    /**
     * Items currently shown in the grid that were missing from the timestamp head page.
     */
    fun idsAbsentFromHead(
        current: List<TimelinePhoto>,
        head: List<TimelinePhoto>,
    ): List<Long> {
        if (current.isEmpty()) return emptyList()
        val headIds = HashSet<Long>(head.size)
        head.forEach { headIds.add(it.id) }
        // Keeps the order of current; a repeated id in current is reported twice.
        return current.mapNotNull { photo -> photo.id.takeIf { it !in headIds } }
    }

    /**
     * Returns the [probedIds] that are not in [presentIds]; empty when [presentIds] is unknown.
     */
    fun missingIds(probedIds: Collection<Long>, presentIds: Set<Long>?): Set<Long> {
        // Unknown presence drops nothing, so an unanswered probe never removes shown rows.
        if (presentIds == null || probedIds.isEmpty()) return emptySet()
        return probedIds.filterNotTo(HashSet()) { it in presentIds }
    }
}
