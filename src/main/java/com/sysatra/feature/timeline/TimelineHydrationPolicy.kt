package com.sysatra.feature.timeline

/**
 * Boot / narrow-filter rules for chip counts, grid skeletons and indexing hints.
 */
object TimelineHydrationPolicy {
    fun showChipCounts(
        isFullyHydrated: Boolean,
        chipCounts: TimelineLibraryChipCounts = TimelineLibraryChipCounts(),
        totalMediaCount: Int = 0,
        libraryCountsReady: Boolean = true,
        isTailHydrating: Boolean = false,
    ): Boolean {
        // Media exists but no chip has a count yet.
        if (totalMediaCount > 0 && !chipCounts.hasAnyContentCount) return false
        if (!libraryCountsReady) return false
        if (!isCountTrustworthy(chipCounts.all, isFullyHydrated, isTailHydrating)) return false
        return chipCounts.hasAnyContentCount
    }

    /**
     * Grid spinner: broad chips show a skeleton while hydration is pending and nothing is loaded;
     * narrow chips do not.
     */
    fun shouldShowGridSkeleton(
        totalMediaCount: Int,
        sectionCount: Int,
        scanRunning: Boolean,
        chip: TimelineLibraryChip,
        tailIndexingIncomplete: Boolean,
        activeChipCount: Int,
        isFullyHydrated: Boolean,
        isTailHydrating: Boolean,
        awaitingFirstLoad: Boolean = false,
    ): Boolean {
        // Checked before the narrow-chip rules, so a narrow chip still shows the skeleton while
        // the first load is pending.
        if (awaitingFirstLoad && sectionCount == 0) return true
        // Applies even when sections are already loaded.
        if (isTailHydrating && TimelineChipCountPolicy.isNarrowChip(chip)) return false
        if (sectionCount == 0 && (scanRunning || tailIndexingIncomplete || isTailHydrating || !isFullyHydrated)) {
            if (TimelineChipCountPolicy.isNarrowChip(chip)) return false
            if (chip == TimelineLibraryChip.Photos ||
                chip == TimelineLibraryChip.All ||
                chip == TimelineLibraryChip.Media
            ) {
                return true
            }
        }
        // Other chips fall through here, with tail hydration counted as incomplete indexing.
        return shouldShowTimelineGridSkeleton(
            totalMediaCount = totalMediaCount,
            sectionCount = sectionCount,
            scanRunning = scanRunning,
            chip = chip,
            tailIndexingIncomplete = tailIndexingIncomplete || isTailHydrating,
            activeChipCount = activeChipCount,
        )
    }

    fun shouldShowLibraryChipBar(
        awaitingFirstLoad: Boolean,
        scanRunning: Boolean,
    ): Boolean = scanRunning || !awaitingFirstLoad

    fun shouldShowNarrowFilterHint(
        sectionCount: Int,
        scanRunning: Boolean,
        chip: TimelineLibraryChip,
        tailIndexingIncomplete: Boolean,
        activeChipCount: Int,
        isFullyHydrated: Boolean,
        isTailHydrating: Boolean,
    ): Boolean {
        // Nothing is pending, so there is nothing to hint about.
        if (isFullyHydrated && !isTailHydrating && !scanRunning && !tailIndexingIncomplete) {
            return false
        }
        // Any unfinished hydration is passed on as both scanning and incomplete indexing.
        return shouldShowNarrowFilterIndexingHint(
            sectionCount = sectionCount,
            scanRunning = scanRunning || isTailHydrating || !isFullyHydrated,
            chip = chip,
            tailIndexingIncomplete = tailIndexingIncomplete || isTailHydrating || !isFullyHydrated,
            activeChipCount = activeChipCount,
        )
    }

    fun isCountTrustworthy(countAll: Int, isFullyHydrated: Boolean, isTailHydrating: Boolean): Boolean {
        // Above 300 a count is trusted even mid-hydration. 300 itself is outside 1 until 300, so
        // 300 (like 0) is trusted only once fully hydrated with no tail pass.
        if (countAll > 300) return true
        if (isFullyHydrated && !isTailHydrating) return true
        return countAll in 1 until 300 && !isTailHydrating
    }

    /**
     * True while no timeline sections are loaded and the boot head or library counts are still pending,
     * or when counts are ready but chips already report content.
     */
    fun isAwaitingFirstLoad(
        bootHeadSettled: Boolean,
        sectionCount: Int,
        activeChipCount: Int,
        libraryCountsReady: Boolean,
    ): Boolean {
        if (sectionCount > 0) return false
        // Once head and counts are settled, an empty grid counts as waiting only if chips report
        // content; zero content ends the wait.
        if (bootHeadSettled && libraryCountsReady) return activeChipCount > 0
        return true
    }
}
