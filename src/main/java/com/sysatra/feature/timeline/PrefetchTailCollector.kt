/*
 * Takes each (last visible index, total) pair and asks the view model to prefetch the timeline
 * tail whenever TimelineTailPrefetchPolicy approves.
 */
package com.sysatra.feature.timeline

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

internal class PrefetchTailCollector(
    private val viewModel: TimelineViewModel,
    private val uiState: State<TimelineUiState>,
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val (lastVisible, total) = value
        // isFullyHydrated is read fresh on every emission, so a change in hydration affects the
        // next decision without recreating the collector.
        if (TimelineTailPrefetchPolicy.shouldPrefetch(
                lastVisible,
                total,
                uiState.value.isFullyHydrated,
            )
        ) {
            viewModel.prefetchTimelineTail()
        }
    }
}
