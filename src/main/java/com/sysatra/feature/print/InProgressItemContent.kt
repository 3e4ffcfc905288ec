/*
 * Builds the card for one in-progress order by list index, using three lookups keyed by order id.
 * The title falls back to a fixed label when the order has no entry. The thumbnail uri comes from
 * the order's first media id, resolved through the asset map.
 */
package com.sysatra.feature.print

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.sysatra.core.database.LocalAssetGridProjection
import com.sysatra.core.model.PrintOrderDto

private class InProgressItemContent(
    private val items: List<PrintOrderDto>,
    private val titlesByOrder: Map<String, String>,
    private val mediaIdsByOrder: Map<String, List<Long>>,
    private val onOpenOrder: (PrintOrderDto) -> Unit,
    private val assetsById: Map<Long, LocalAssetGridProjection>,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val dto = items[index]
        val title = titlesByOrder[dto.id] ?: "冲印订单"
        val first = mediaIdsByOrder[dto.id]?.firstOrNull()
        // Null if the order has no media ids, its list is empty, or the first id has no asset;
        // later ids are never tried.
        val uri = first?.let { assetsById[it]?.uri }
        InProgressOrderCard(dto, title, uri, { onOpenOrder(dto) })
    }
}
