/*
 * Turns a key function over index and row into a per-index lookup that fetches the row from items
 * before calling it.
 */
package com.sysatra.feature.socialpublish.memoir.ui

import com.sysatra.feature.socialpublish.memoir.domain.MemoryTimelineAxisRow

private class MemoryTimelineItemKey(
    private val key: (Int, MemoryTimelineAxisRow) -> Any,
    private val items: List<MemoryTimelineAxisRow>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
