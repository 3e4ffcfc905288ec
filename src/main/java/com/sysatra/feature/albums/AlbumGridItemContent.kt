package com.sysatra.feature.albums

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.sysatra.core.model.AlbumDto

/**
 * Adapts per-album data and callbacks to the index-based item content lambda that a lazy grid
 * expects.
 */
private class AlbumGridItemContent(
    private val items: List<AlbumDto>,
    private val coverPresentationFor: (AlbumDto) -> AlbumCoverPresentation,
    private val sharedUnseenCounts: Map<String, Int>,
    private val lifecycleCounts: Map<String, AlbumLifecycleCounts>,
    private val groupCountReader: (AlbumDto) -> Int,
    private val printCountsReader: (AlbumDto) -> AlbumPrintCounts,
    private val showsCoverShimmer: Boolean,
    private val onSelect: (AlbumDto) -> Unit,
    private val onRequestDelete: (AlbumDto) -> Unit,
    private val onRequestLeave: (AlbumDto) -> Unit,
    private val onRequestHidePhotosAndDelete: (AlbumDto) -> Unit,
    private val onTogglePin: (AlbumDto) -> Unit,
    private val onAddToHome: (AlbumDto) -> Unit,
    private val canDeleteAlbum: (AlbumDto) -> Boolean,
    private val canHidePhotosAndDelete: (AlbumDto) -> Boolean,
    private val isAlbumPinned: (AlbumDto) -> Boolean,
    private val canPinMore: Boolean,
    private val storedRollingAlbumId: String?,
) : @Composable LazyGridItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // Throws if index is outside items, so the grid's item count must equal items.size.
        val dto = items[index]
        // Albums without a map entry get an unseen count of 0 and default lifecycle counts.
        AlbumGridTileInteractive(
            album = dto,
            coverPresentation = coverPresentationFor(dto),
            sharedUnseenCount = sharedUnseenCounts[dto.id] ?: 0,
            lifecycleCounts = lifecycleCounts[dto.id] ?: AlbumLifecycleCounts(),
            groupCountIfRelevant = groupCountReader(dto),
            printCounts = printCountsReader(dto),
            coverLoading = showsCoverShimmer,
            onSelect = remember(onSelect, dto) { { onSelect(dto) } },
            onRequestDelete = onRequestDelete,
            onRequestLeave = onRequestLeave,
            onRequestHidePhotosAndDelete = onRequestHidePhotosAndDelete,
            onTogglePin = onTogglePin,
            onAddToHome = onAddToHome,
            canDeleteAlbum = canDeleteAlbum,
            canHidePhotosAndDelete = canHidePhotosAndDelete,
            isPinned = isAlbumPinned,
            canPinAnother = canPinMore,
            directPinTapWhenReady = true,
            seedCoverUrl = storedRollingAlbumId,
        )
    }
}
