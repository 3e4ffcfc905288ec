package com.sysatra.feature.timeline

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult

/**
 * Shows an undo snackbar for the last place change, then either undoes it or discards the undo state
 * and clears the pending toast.
 */
suspend fun showSetPlaceUndoSnackbar(
    snackbarHostState: SnackbarHostState,
    message: String,
    undoLabel: String,
    viewModel: TimelineSearchViewModel,
) {
    // Indefinite and without a dismiss button, so it stays until Undo or another dismissal.
    // Cancellation here skips every call below.
    val result =
        snackbarHostState.showSnackbar(
            message,
            undoLabel,
            withDismissAction = false,
            duration = SnackbarDuration.Indefinite,
        )
    if (result == SnackbarResult.ActionPerformed) {
        viewModel.undoLastSetPlace()
    } else {
        // Any other result, such as Dismissed, drops the undo state.
        viewModel.discardSetPlaceUndo()
    }
    // Runs after either branch, so the toast is cleared whatever the result.
    viewModel.clearToast()
}
