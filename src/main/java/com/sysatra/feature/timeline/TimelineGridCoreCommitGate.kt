package com.sysatra.feature.timeline

/**
 * Decides whether a freshly built grid core may replace the committed one. Each core is stamped
 * with the filter-switch generation it was built under; a core from an older generation never
 * overwrites one from a newer generation.
 */
internal object TimelineGridCoreCommitGate {
    fun stampFilterCommitGen(core: TimelineGridCore, generation: Long) {
        core.filterCommitGen = generation
    }

    fun canCommit(current: TimelineGridCore?, next: TimelineGridCore, generation: Long): Boolean =
        next.filterCommitGen == generation &&
            (current == null || current.filterCommitGen <= generation)
}
