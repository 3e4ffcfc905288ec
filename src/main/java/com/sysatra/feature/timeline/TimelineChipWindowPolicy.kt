/*
 * Merges a head window of photos into the already loaded list and decides whether more pages
 * remain to load. Merging dedupes by id and sorts newest first. The paging check compares the
 * merged list against a total count and a per-chip count.
 */
package com.sysatra.feature.timeline

/**
 * 合并头窗口与已加载窗口：按 id 去重（同 id 以头窗口为准），
 * 按拍摄时间、id 降序排列。
 */
object TimelineChipWindowPolicy {

    fun mergeWindows(
        head: List<TimelinePhoto>,
        existing: List<TimelinePhoto>,
    ): List<TimelinePhoto> {
        // If either list is empty, the other is returned as is, with no dedupe or sort, so it
        // keeps the order it came in.
        if (existing.isEmpty()) return head
        if (head.isEmpty()) return existing
        val map = LinkedHashMap<Long, TimelinePhoto>(existing.size + head.size)
        existing.forEach { map[it.id] = it }
        // Head is written second, so its entry replaces an existing photo with the same id.
        head.forEach { map[it.id] = it }
        return map.values.sortedWith(
            compareByDescending<TimelinePhoto> { it.dateTakenMillis }
                .thenByDescending { it.id },
        )
    }

    fun hasMore(
        chip: TimelineLibraryChip,
        merged: List<TimelinePhoto>,
        expectedTotal: Int,
        expectedForChip: Int,
    ): Boolean {
        if (merged.isEmpty()) return false
        if (expectedTotal > 0 && merged.size >= expectedTotal) return false
        if (expectedForChip > 0) {
            // With no total limit hit, a positive chip count decides the result: 120 matching
            // photos against 150 expected means more.
            val n = merged.count { TimelineChipSelection.matchesChip(chip, it) }
            return n < expectedForChip
        }
        return true
    }
}
