package com.sysatra.feature.timeline

/** Picks the timeline header row nearest to a calendar day; tie-breaks toward newer dates. */
internal object TimelineDateJumpLanding {

    fun nearestSection(
        targetDateMillis: Long,
        sections: List<TimelineSection>,
    ): TimelineDateJumpAnchor? {
        val anchors = sections.mapIndexedNotNull { index, section ->
            section.resolvedAnchorDayMillis()?.let { anchor ->
                TimelineDateJumpAnchor(sectionIndex = index, anchorDayMillis = anchor)
            }
        }
        return nearestAmong(targetDateMillis, anchors)
    }

    fun nearestAmong(
        targetDateMillis: Long,
        anchors: List<TimelineDateJumpAnchor>,
    ): TimelineDateJumpAnchor? {
        if (anchors.isEmpty()) return null
        val target = TimelineDateJumpCalendar.startOfDay(targetDateMillis)
        // An exact day match wins at once, taking the first in list order.
        anchors.firstOrNull { it.anchorDayMillis == target }?.let { return it }
        // Otherwise the nearest by whole days wins, with ties going to the later day. For example,
        // target the 10th with anchors on the 8th and 12th, and the 12th wins.
        return anchors.minWithOrNull(
            compareBy<TimelineDateJumpAnchor> {
                TimelineDateJumpCalendar.daysBetweenAbs(target, it.anchorDayMillis)
            }.thenByDescending { it.anchorDayMillis },
        )
    }

    /**
     * Maps [sectionIndex] to the lazy item index of its header, counting one item for each
     * titled section header and one for each photo before it.
     */
    fun headerLazyIndex(
        sections: List<TimelineSection>,
        sectionIndex: Int,
    ): Int {
        var lazyIndex = 0
        // For example, a titled section with 3 photos followed by an untitled one with 2 puts
        // section 2's header at 1 + 3 + 2 = 6.
        for (i in 0 until sectionIndex) {
            if (sections[i].title.isNotEmpty()) lazyIndex++
            lazyIndex += sections[i].photos.size
        }
        return lazyIndex
    }

    /** Flat photo list: lazy index of the photo nearest the target day, ties going to the newest photo. */
    fun nearestPhotoLazyIndex(
        targetDateMillis: Long,
        sections: List<TimelineSection>,
    ): Int? {
        val target = TimelineDateJumpCalendar.startOfDay(targetDateMillis)
        var bestDistance = Int.MAX_VALUE
        var bestTaken = Long.MIN_VALUE
        var bestLazy: Int? = null
        var lazyIndex = 0
        for (section in sections) {
            // A titled section's header takes one lazy item ahead of its photos, matching
            // headerLazyIndex.
            if (section.title.isNotEmpty()) lazyIndex++
            for (photo in section.photos) {
                val day = TimelineDateJumpCalendar.startOfDay(photo.dateTakenMillis)
                val distance = TimelineDateJumpCalendar.daysBetweenAbs(target, day)
                val newer = photo.dateTakenMillis > bestTaken
                // Ties on day distance go to the later capture time, compared in millis rather
                // than days.
                if (distance < bestDistance || (distance == bestDistance && newer)) {
                    bestDistance = distance
                    bestTaken = photo.dateTakenMillis
                    bestLazy = lazyIndex
                }
                lazyIndex++
            }
        }
        // Null when no section has any photos.
        return bestLazy
    }

    /** Lazy index to scroll to for the current sections and decision, or null if there is none. */
    fun resolveLazyIndex(
        targetDateMillis: Long,
        sections: List<TimelineSection>,
        decision: TimelineDateJumpDecision,
        isFlatDateList: Boolean,
    ): Int? {
        if (sections.isEmpty()) return null
        // A flat list lands on a photo whatever the decision. Otherwise only SeekToSection and
        // FallbackToNearest yield a header index.
        if (isFlatDateList) {
            return nearestPhotoLazyIndex(targetDateMillis, sections)
        }
        val anchor = when (decision) {
            TimelineDateJumpDecision.SeekToSection ->
                TimelineDateJumpEvaluator.targetSection(targetDateMillis, sections)
            TimelineDateJumpDecision.FallbackToNearest ->
                nearestSection(targetDateMillis, sections)
            else -> null
        } ?: return null
        return headerLazyIndex(sections, anchor.sectionIndex)
    }
}
