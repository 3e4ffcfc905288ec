/*
 * Maps a flat lazy-list index to the day timestamp of the section containing it, counting one
 * header row per titled section plus one row per photo.
 */
package com.sysatra.feature.timeline

internal object TimeScrubberViewport {
    fun dayMillis(sections: List<TimelineSection>, lazyIndex: Int): Long? {
        if (sections.isEmpty() || lazyIndex < 0) return null
        var current = 0
        for (section in sections) {
            val itemsInBlock = (if (section.title.isNotEmpty()) 1 else 0) + section.photos.size
            if (lazyIndex in current until (current + itemsInBlock)) {
                // If the section has no anchor, the first photo with a positive timestamp is used;
                // an index past every section yields the last anchor.
                return section.anchorDayMillis
                    ?: section.photos.firstOrNull { it.dateTakenMillis > 0L }?.dateTakenMillis
            }
            current += itemsInBlock
        }
        return sections.lastOrNull()?.anchorDayMillis
    }
}
