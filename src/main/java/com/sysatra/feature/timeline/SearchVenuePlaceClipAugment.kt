/*
 * Merges place hits and CLIP results with place hits first, keeping each id once at its first
 * position; for example [3,1] and [1,5] give [3,1,5].
 */
package com.sysatra.feature.timeline

/**
 * Pure list merge for venue Place hits + CLIP neighbours.
 */
object SearchVenuePlaceClipAugment {
    fun mergePlaceThenClip(
        primaryIds: List<Long>,
        clipIds: List<Long>,
    ): List<Long> {
        val seen = LinkedHashSet<Long>()
        val out = ArrayList<Long>(primaryIds.size + clipIds.size)
        for (id in primaryIds) {
            if (seen.add(id)) out.add(id)
        }
        for (id in clipIds) {
            if (seen.add(id)) out.add(id)
        }
        return out
    }
}
