/*
 * Picks the refresh action from the state flags. When the state is not ready, it loads the cached
 * timeline even if a rebuild is forced.
 */
package com.sysatra.feature.socialpublish.memoir.domain

object MemoryTimelineRefreshPlanner {
    fun action(
        isReady: Boolean,
        forceRebuild: Boolean,
        isDirty: Boolean,
        hasPersistedTimeline: Boolean,
    ): MemoryTimelineRefreshAction = when {
        !isReady -> MemoryTimelineRefreshAction.LoadCached
        forceRebuild -> MemoryTimelineRefreshAction.Rebuild
        // A dirty flag leads to a rebuild only when a persisted timeline already exists.
        hasPersistedTimeline && isDirty -> MemoryTimelineRefreshAction.Rebuild
        else -> MemoryTimelineRefreshAction.LoadCached
    }
}
