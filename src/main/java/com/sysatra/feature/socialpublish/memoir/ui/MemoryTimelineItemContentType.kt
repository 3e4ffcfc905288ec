package com.sysatra.feature.socialpublish.memoir.ui

import com.sysatra.feature.socialpublish.memoir.domain.MemoryTimelineAxisRow

private class MemoryTimelineItemContentType(
    private val items: List<MemoryTimelineAxisRow>,
) : (Int) -> Any? {
    // Rows share no content type; the item is still fetched to keep bounds checking.
    override fun invoke(index: Int): Any? {
        // An index outside items throws here.
        items[index]
        return null
    }
}
