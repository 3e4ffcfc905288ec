/*
 * Finds a year's position by building an id sequence of "overview", then, for each group, its year
 * scroll id followed by its row ids. It then animates the list to that index, and a year that is
 * not found (index -1) causes no scroll.
 */
package com.sysatra.feature.socialpublish.memoir.ui

import androidx.compose.foundation.lazy.LazyListState

import com.sysatra.feature.socialpublish.memoir.domain.MemoirTimelineYearNavigation
import com.sysatra.feature.socialpublish.memoir.domain.TimelinePosterYearGroup

private suspend fun scrollToYear(
    year: Int,
    listState: LazyListState,
    groups: List<TimelinePosterYearGroup>,
) {
    val index = buildList {
        add("overview")
        groups.forEach { group ->
            add(MemoirTimelineYearNavigation.yearScrollId(group.year))
            addAll(group.rows.map { it.id })
        }
    }.indexOf(MemoirTimelineYearNavigation.yearScrollId(year))
    if (index >= 0) listState.animateScrollToItem(index)
}
