/*
 * Scrolls a lazy list to a year's header by rebuilding the list's item id order and animating to
 * that header's position.
 */
package com.sysatra.feature.socialpublish.memoir.ui

import androidx.compose.foundation.lazy.LazyListState

import com.sysatra.feature.socialpublish.memoir.domain.MemoirTimelineYearNavigation
import com.sysatra.feature.socialpublish.memoir.domain.TimelinePosterYearGroup

import kotlinx.coroutines.CoroutineScope

internal class ScrollToYearAction(
    private val listState: LazyListState,
    private val groups: List<TimelinePosterYearGroup>,
    private val year: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val state = listState
        // The target index comes from the rebuilt id order, so this order must match the order in
        // which the list emits its items, or the scroll lands on the wrong item.
        val idx = state.layoutInfo.totalItemsCount.let {
            // Ids in list order: the overview, then each year header followed by its rows.
            val ids = buildList {
                add("overview")
                groups.forEach { g ->
                    add(MemoirTimelineYearNavigation.yearScrollId(g.year))
                    g.rows.forEach { row -> add(row.id) }
                }
            }
            ids.indexOf(MemoirTimelineYearNavigation.yearScrollId(year))
        }
        // A year missing from groups gives -1, and then no scroll happens.
        if (idx >= 0) state.animateScrollToItem(idx)
    }
}
