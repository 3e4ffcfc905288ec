/*
 * Renders one album tile in a lazy grid. invoke takes the album at the given index and passes it
 * to AlbumGridTileInteractive along with its counts, its cover presentation, the action callbacks
 * and the permission checks. All of this comes from constructor data, so one instance can serve
 * every index of the same items list.
 */
package com.sysatra.feature.albums

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.sysatra.core.model.AlbumDto

internal class AlbumGridItemContent(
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
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must lie within items, or the List lookup throws.
        val dto = items[index]
        // An album missing from sharedUnseenCounts gets a processing count of 0, and one missing
        // from lifecycleCounts gets a default AlbumLifecycleCounts(). The click lambda is
        // remembered against onSelect and dto, so it is rebuilt only when one of them changes. The
        // other callbacks are passed through as they are, and the pin action is always shown.
        AlbumGridTileInteractive(
            album = dto,
            coverPresentation = coverPresentationFor(dto),
            processingCount = sharedUnseenCounts[dto.id] ?: 0,
            lifecycleCounts = lifecycleCounts[dto.id] ?: AlbumLifecycleCounts(),
            extraCount = groupCountReader(dto),
            printCounts = printCountsReader(dto),
            showCoverLoading = showsCoverShimmer,
            onClick = remember(onSelect, dto) { { onSelect(dto) } },
            onDelete = onRequestDelete,
            onLeave = onRequestLeave,
            onHide = onRequestHidePhotosAndDelete,
            onPin = onTogglePin,
            onAddToHome = onAddToHome,
            canDelete = canDeleteAlbum,
            canHide = canHidePhotosAndDelete,
            isPinned = isAlbumPinned,
            canPinMore = canPinMore,
            showPinAction = true,
            subtitleNote = storedRollingAlbumId.orEmpty(),
        )
    }
}
