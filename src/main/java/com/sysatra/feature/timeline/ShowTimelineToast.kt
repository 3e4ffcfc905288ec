/*
 * Shows a pending timeline message as a snackbar while no photo viewer is open, then reports the
 * result to the view model. With an undo label the snackbar offers an undo action: tapping it
 * clears the toast and undoes the last set-place, and any other result discards the stored undo
 * before clearing.
 */
package com.sysatra.feature.timeline

import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.State

internal suspend fun showTimelineToast(
    toastText: String?,
    snackbarHostState: SnackbarHostState,
    setPlaceUndoLabel: String?,
    viewModel: TimelineViewModel,
    viewerPhotoId: State<Long?>,
) {
    // While a viewer photo id is set, nothing is shown and the toast is left uncleared.
    if (viewerPhotoId.value == null) {
        toastText?.let { message ->
            val isSetPlaceToast = setPlaceUndoLabel != null
            // showSnackbar suspends until the snackbar is dismissed or its action is tapped.
            val result = snackbarHostState.showSnackbar(
                message = message,
                actionLabel = setPlaceUndoLabel,
            )
            if (isSetPlaceToast && result == SnackbarResult.ActionPerformed) {
                viewModel.clearToast()
                viewModel.undoLastSetPlace()
            } else {
                if (isSetPlaceToast) {
                    viewModel.discardSetPlaceUndo()
                }
                viewModel.clearToast()
            }
        }
    }
}
