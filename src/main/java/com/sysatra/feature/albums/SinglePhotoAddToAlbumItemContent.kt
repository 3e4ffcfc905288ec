/*
 * Draws one album row of the single-photo add-to-album picker and, while that album has a pending
 * add, an Undo button beneath it. Each call reads uiState.value during composition, so the row
 * recomposes when the state changes and looks up its cover, count, pending, committing and error
 * status by album id. Clicking the row passes the album id to viewModel.startPending, and Undo
 * calls viewModel.undoPending.
 */
package com.sysatra.feature.albums

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.sysatra.core.model.AlbumDto

/**
 * Album row content for single-photo add flow, with stable lambda/state captures.
 */
internal class SinglePhotoAddToAlbumItemContent(
    private val items: List<AlbumDto>,
    private val canStartPending: Boolean,
    private val viewModel: SinglePhotoAddToAlbumViewModel,
    private val uiState: State<SinglePhotoAddToAlbumUiState>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val album = items[index]
        val state = uiState.value
        val isPending = SinglePhotoAddToAlbumPolicy.isPendingUndo(state.addState, album.id)
        // Missing map entries fall back to a placeholder cover and to the photo count carried on
        // the album itself.
        val cover = state.coversByAlbumId[album.id] ?: AlbumCoverPresentation.Placeholder
        val photoCount = state.photoCountsByAlbumId[album.id] ?: album.photoCount
        val isCommitting = SinglePhotoAddToAlbumPolicy.isCommitting(state.addState, album.id)
        // Only the album named by rowErrorAlbumId shows the error, and only when rowError is set;
        // every other row gets null.
        val rowErrorText =
            if (state.rowErrorAlbumId == album.id && state.rowError != null) {
                albumsErrorText(state.rowError)
            } else {
                null
            }
        // Keyed on viewModel and album, so the click lambda keeps the same instance across
        // recompositions until the album changes.
        val onRow = remember(viewModel, album) { { viewModel.startPending(album.id) } }
        AddToAlbumPickerAlbumRow(
            album = album,
            cover = cover,
            photoCount = photoCount,
            enabled = canStartPending,
            loading = isCommitting,
            error = rowErrorText,
            onClick = onRow,
        )
        if (isPending) {
            val onUndo = remember(viewModel) { viewModel::undoPending }
            // Undo button indented to line up with the row's text column
            TextButton(
                onClick = onUndo,
                modifier = Modifier.padding(start = 78.dp),
            ) {
                Text("Undo")
            }
        }
    }
}
