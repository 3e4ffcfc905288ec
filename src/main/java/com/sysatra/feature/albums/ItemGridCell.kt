/*
 * Adds one lazy-grid cell per preview item. Selection comes from the session's selected ids, and
 * !creating is passed so cells react only while no creation is running.
 */
package com.sysatra.feature.albums

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.remember

internal fun LazyGridScope.recommendationPreviewItems(
    items: List<RecommendationPreviewItem>,
    session: RecommendationPreviewUi,
    creating: Boolean,
    cellShape: RoundedCornerShape,
    onToggle: (Long) -> Unit,
    onOpenPreview: (Long) -> Unit,
) {
    // Compose requires the mediaId keys to be unique, and duplicates throw. remember keyed on the
    // callback and the item keeps the click lambdas stable across recompositions.
    items(items, key = { it.mediaId }) { item ->
        RecommendationPreviewGridCell(
            item,
            session.selectedMediaIds.contains(item.mediaId),
            !creating,
            cellShape,
            remember(onToggle, item) { { onToggle(item.mediaId) } },
            remember(onOpenPreview, item) { { onOpenPreview(item.mediaId) } },
        )
    }
}
