/*
 * Draws one shared album row: it takes the item at the index, looks up that album's unseen count
 * and passes both to SharedAlbumListCard with a click handler.
 */
package com.sysatra.feature.shared

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.sysatra.core.model.SharedAlbumListItemDto

class SharedAlbumItemContent(
    private val items: List<Any?>,
    private val uiState: SharedAlbumsUiState,
    private val onNavigateToAlbumDetail: Function1<String, Unit>,
) {
    @Composable
    operator fun invoke(
        item: LazyItemScope,
        index: Int,
    ) {
        // Throws if the item at this index is not a SharedAlbumListItemDto.
        val sharedAlbum = items[index] as SharedAlbumListItemDto
        // Albums missing from the map show a count of 0.
        val unseenCount = uiState.unseenCountsByAlbum[sharedAlbum.id] ?: 0
        // Keyed on the callback and the album, so the same lambda is kept across recompositions
        // until either one changes.
        val onClick = remember(this.onNavigateToAlbumDetail, sharedAlbum) {
            {
                this@SharedAlbumItemContent.onNavigateToAlbumDetail(sharedAlbum.id)
            }
        }
        SharedAlbumListCard(
            sharedAlbum,
            unseenCount,
            onClick,
        )
    }
}
