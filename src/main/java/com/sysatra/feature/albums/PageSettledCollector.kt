/*
 * Maps each settled page index to that item's localAssetId and passes it on, skipping out-of-range
 * indices and null ids.
 */
package com.sysatra.feature.albums

import kotlinx.coroutines.flow.FlowCollector

private class PageSettledCollector<T>(
    private val items: List<AlbumAddPhotoItem>,
    private val onPageSettled: (String) -> Unit,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        items.getOrNull(value)?.localAssetId?.let(onPageSettled)
    }
}
