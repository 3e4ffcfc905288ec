package com.sysatra.feature.socialpublish.memoir.domain

/**
 * Up to four ordered live ids shown inline on a Timeline row; the remaining ids follow as
 * further candidates.
 */
object MemoryTimelineFirstScreen {
    val capacity: Int get() = 4

    data class Split(
        val firstScreen: List<String>,
        val more: List<String>,
    ) {
        val orderedDisplay: List<String> get() = firstScreen + more
    }

    /**
     * Fill the first screen from a row's live pool.
     *
     * Ids from [preferredPrefix] that are still live and not excluded come first. Remaining
     * live candidates keep their pool order.
     */
    fun split(
        pool: List<String>,
        preferredPrefix: List<String>,
        excludedFromFirstScreen: Set<String> = emptySet(),
    ): Split {
        val live = pool.filterNot(excludedFromFirstScreen::contains)
        val seen = LinkedHashSet<String>()
        val firstScreen = buildList {
            for (id in preferredPrefix) {
                // Skips preferred ids that left the pool, were excluded, or already appeared.
                if (id !in live || !seen.add(id)) continue
                add(id)
                // Returning from buildList stops filling once four ids are chosen.
                if (size == capacity) return@buildList
            }
            for (id in live) {
                if (!seen.add(id)) continue
                add(id)
                if (size == capacity) return@buildList
            }
        }
        val firstSet = firstScreen.toSet()
        // more keeps pool order and still holds excluded ids, so they show after the first screen
        // instead of vanishing.
        val more = pool.filterNot(firstSet::contains)
        return Split(firstScreen, more)
    }

    /** Pin a candidate at the front of the first-screen order, keeping the remaining live order. */
    fun pinning(
        photoId: String,
        onto: List<String>,
        pool: List<String>,
    ): List<String> {
        // An id outside the pool pins nothing. Only stale ids are dropped, and no capacity trim
        // applies.
        if (photoId !in pool) return onto.filter(pool::contains)
        val head = onto
            .filter { it != photoId && it in pool }
            .toMutableList()
        head.add(0, photoId)
        // Pinning onto a full screen drops the last id, e.g. [a, b, c, d] pinning e gives [e, a,
        // b, c].
        return if (head.size > capacity) head.take(capacity) else head
    }

    /**
     * Remove an id from the preferred order and mark it as excluded from the first screen,
     * dropping ids that are no longer in the pool.
     */
    fun demoting(
        photoId: String,
        from: List<String>,
        excluded: Set<String>,
        pool: List<String>,
    ): Pair<List<String>, Set<String>> {
        val live = pool.toSet()
        val newOrder = from.filter { it != photoId && it in live }
        // Exclusions for ids no longer in the pool are dropped, so the set stays within the pool.
        val newExcluded = (excluded intersect live).toMutableSet().apply {
            if (photoId in live) add(photoId)
        }
        return newOrder to newExcluded
    }

    fun applyingPreferences(
        rows: List<MemoryTimelineAxisRow>,
        preferredByRowId: Map<String, List<String>>,
        excludedByRowId: Map<String, Set<String>>,
        preferredLanguages: List<String>,
    ): List<MemoryTimelineAxisRow> {
        return rows.map { row ->
            val pool = row.photoRefs
            val split = split(
                pool = pool,
                preferredPrefix = preferredByRowId[row.id].orEmpty(),
                excludedFromFirstScreen = excludedByRowId[row.id].orEmpty(),
            )
            row.copy(
                displayPhotoRefs = split.orderedDisplay,
            ).sealed(preferredLanguages)
        }
    }
}
