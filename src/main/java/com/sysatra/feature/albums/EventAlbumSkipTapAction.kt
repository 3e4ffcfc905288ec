package com.sysatra.feature.albums

import androidx.compose.runtime.MutableState
import com.sysatra.feature.shared.EventAlbumPreviewAsset

private class EventAlbumSkipTapAction(
    private val asset: EventAlbumPreviewAsset,
    private val selectedIds: MutableState<Set<String>>,
    private val skippedIds: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        val result = EventAlbumAutoCollectAggregatePolicy.skipTappedInPreview(
            selectedIds.value,
            skippedIds.value,
            asset.localAssetId,
        )
        selectedIds.value = result.first
        skippedIds.value = result.second
    }
}
