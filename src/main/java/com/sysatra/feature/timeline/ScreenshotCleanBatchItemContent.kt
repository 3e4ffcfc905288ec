/*
 * Adds one grid cell per screenshot and derives each cell's selected and published flags from the
 * session's deselected set and the published id set.
 */
package com.sysatra.feature.timeline

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.remember

/** 截图清理网格：每张截图一个缩略图格子，未在会话取消勾选集合中的即为选中。 */
internal fun LazyGridScope.screenshotCleanBatchItems(
    items: List<ScreenshotCleanItem>,
    session: ScreenshotCleanSession,
    publishedIds: Set<String>,
    onToggle: (String) -> Unit,
    onPreview: (String) -> Unit,
) {
    items(items) { item ->
        val selected = !session.deselectedIds.contains(item.localId)
        val published = publishedIds.contains(item.localId)
        // The click lambdas are remembered per callback and item, so a cell keeps the same lambdas
        // across recompositions until those inputs change.
        ScreenshotCleanThumbnailCell(
            item,
            selected,
            published,
            remember(onToggle, item) { { onToggle(item.localId) } },
            remember(onPreview, item) { { onPreview(item.localId) } },
        )
    }
}
