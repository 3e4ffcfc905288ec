/*
 * Draws the album's mosaic UI from AlbumDetailUiState and routes every choice back to the view
 * model. When showMosaicSheet is set, a non-null mosaicPresentation opens the preview sheet, and a
 * null one falls back to AlbumMosaicSheet. A non-null mosaicExpandPrompt shows an alert,
 * independently of the sheet. Its body wording follows isAlbumMenu, and both the outside tap and
 * cancel dismiss it through the same function.
 */
package com.sysatra.feature.albums

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.sysatra.feature.mosaic.ui.MosaicPreviewSheet
import com.sysatra.feature.mosaic.R as MosaicR

/**
 * The album's mosaic: the preview sheet on the planned pool, the sheet that says why there is
 * none when no pool could be planned, and the prompt to fill a pool below the minimum.
 */
@Composable
internal fun AlbumDetailMosaic(state: AlbumDetailUiState, model: AlbumDetailViewModel) {
    if (state.showMosaicSheet) {
        val presentation = state.mosaicPresentation
        if (presentation != null) {
            MosaicPreviewSheet(presentation = presentation, onDismiss = model::dismissMosaicSheet)
        } else {
            // poolCount is the size of allPhotos, the unfiltered album, not of the photos the grid
            // currently shows.
            AlbumMosaicSheet(poolCount = state.allPhotos.size, onDismiss = model::dismissMosaicSheet)
        }
    }
    state.mosaicExpandPrompt?.let { prompt ->
        AlertDialog(
            onDismissRequest = DismissMosaicExpandPromptFunction(model),
            confirmButton = {
                TextButton(onClick = ConfirmMosaicExpandPromptFunction(model)) {
                    Text(stringResource(MosaicR.string.mosaic_expand_continue))
                }
            },
            dismissButton = {
                TextButton(onClick = DismissMosaicExpandPromptFunction(model)) {
                    Text(stringResource(MosaicR.string.mosaic_cancel))
                }
            },
            title = { Text(stringResource(MosaicR.string.mosaic_expand_title)) },
            text = {
                Text(
                    stringResource(
                        if (prompt.isAlbumMenu) MosaicR.string.mosaic_expand_album else MosaicR.string.mosaic_expand_selection,
                    ),
                )
            },
        )
    }
}
