package com.sysatra.feature.socialpublish.domain

/**
 * Pure projection of the staged style-library pool into the UI lanes.
 *
 * Pinned and INCLUDE screenshots form the straight-sample lane, UNCERTAIN and forced-collapsed
 * screenshots the collapsed summary lane, and screenshots without a verdict are reported by ref.
 * App-generated items and EXCLUDE screenshots appear in no lane.
 */
object StyleSampleLibraryPresenter {

    /**
     * Partition the pool for the UI.
     *
     * @param pool the staged screenshot pool.
     * @param verdicts screenshot verdicts keyed by pool ref.
     * @param appGeneratedRefs refs that are left out of every lane unless pinned.
     * @param pinnedRefs refs that always go to the straight-sample lane.
     * @param forcedCollapsedRefs refs without a verdict that go to the collapsed summary lane.
     */
    fun present(
        pool: List<MemoirScreenshotCandidate>,
        verdicts: Map<String, StyleSampleScreenshotPlacement>,
        appGeneratedRefs: Set<String>,
        pinnedRefs: Set<String>,
        forcedCollapsedRefs: Set<String> = emptySet(),
    ): StyleSampleLibraryPresentation {
        val include = mutableListOf<MemoirScreenshotCandidate>()
        val collapsed = mutableListOf<MemoirScreenshotCandidate>()
        val unreviewedRefs = mutableListOf<String>()

        // Pool order is preserved because every lane only filters the pool in its own order.
        // Pins win first, then app-generated items are dropped, then the verdict decides.
        for (item in pool) {
            when {
                // A pin outranks both app-generated and EXCLUDE, so a pinned app-generated item
                // still lands in the straight-sample lane.
                item.ref in pinnedRefs -> include += item
                item.ref in appGeneratedRefs -> Unit
                item.ref in verdicts -> when (verdicts.getValue(item.ref)) {
                    StyleSampleScreenshotPlacement.INCLUDE -> include += item
                    StyleSampleScreenshotPlacement.UNCERTAIN -> collapsed += item
                    StyleSampleScreenshotPlacement.EXCLUDE -> Unit
                }
                // Reached only without a verdict, so any verdict, even EXCLUDE, overrides
                // forcedCollapsedRefs.
                item.ref in forcedCollapsedRefs -> collapsed += item
                else -> unreviewedRefs += item.ref // no verdict yet: reported by ref only
            }
        }

        // A ref that occurs twice in the pool is not merged and lands in its lane twice.
        return StyleSampleLibraryPresentation(include, collapsed, unreviewedRefs)
    }
}
