package com.sysatra.feature.socialpublish.memoir.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.sysatra.feature.socialpublish.R

/**
 * Renders every confirmation and error dialog purely from the state; it holds no state of its own,
 * and each button only forwards to the model.
 */
@Composable
private fun MemoirGenerationDialogs(
    state: MemoirGenerationUiState,
    model: MemoirGenerationViewModel,
) {
    // Each flag is checked on its own, so several dialogs compose together if more than one is
    // set; nothing here makes them exclusive.
    if (state.showDiscardConfirm) {
        // Back or an outside tap runs the same action as Cancel, so dismissing never confirms.
        AlertDialog(
            onDismissRequest = model::dismissDiscardConfirm,
            confirmButton = {
                TextButton(
                    onClick = model::confirmDiscard,
                    content = {
                        Text(stringResource(R.string.memoir_generation_discard_confirm))
                    },
                )
            },
            dismissButton = {
                TextButton(
                    onClick = model::dismissDiscardConfirm,
                    content = {
                        Text(stringResource(R.string.memoir_generation_dialog_cancel))
                    },
                )
            },
        )
    }

    if (state.showRegenerateConfirm) {
        AlertDialog(
            onDismissRequest = model::dismissRegenerateConfirm,
            confirmButton = {
                TextButton(
                    onClick = model::confirmRegenerate,
                    content = {
                        Text(stringResource(R.string.memoir_generation_regenerate_confirm))
                    },
                )
            },
            dismissButton = {
                TextButton(
                    onClick = model::dismissRegenerateConfirm,
                    content = {
                        Text(stringResource(R.string.memoir_generation_dialog_cancel))
                    },
                )
            },
        )
    }

    // A non-null cap is what opens this dialog; the elvis fallback below only satisfies the
    // nullable type inside the lambda.
    if (state.pendingExpandCap != null) {
        AlertDialog(
            onDismissRequest = model::cancelExpand,
            text = {
                // The first argument is the fixed base count shown in the message.
                Text(
                    stringResource(
                        R.string.memoir_generation_expand_confirm_body,
                        12,
                        state.pendingExpandCap ?: 0,
                    ),
                )
            },
            confirmButton = {
                TextButton(
                    onClick = model::confirmExpand,
                    content = {
                        Text(stringResource(R.string.memoir_generation_expand_confirm))
                    },
                )
            },
            dismissButton = {
                TextButton(
                    onClick = model::cancelExpand,
                    content = {
                        Text(stringResource(R.string.memoir_generation_dialog_cancel))
                    },
                )
            },
        )
    }

    // The body shows the new cap and how many items the shrink will remove.
    if (state.pendingShrinkCap != null) {
        AlertDialog(
            onDismissRequest = model::cancelShrink,
            text = {
                Text(
                    stringResource(
                        R.string.memoir_generation_shrink_confirm_body,
                        state.pendingShrinkCap ?: 0,
                        state.pendingShrinkRemoveCount,
                    ),
                )
            },
            confirmButton = {
                TextButton(
                    onClick = model::confirmShrink,
                    content = {
                        Text(stringResource(R.string.memoir_generation_shrink_confirm))
                    },
                )
            },
            dismissButton = {
                TextButton(
                    onClick = model::cancelShrink,
                    content = {
                        Text(stringResource(R.string.memoir_generation_dialog_cancel))
                    },
                )
            },
        )
    }

    // The message is shown as given, not looked up as a resource; OK and dismissal both clear it
    // through the same call.
    state.errorMessage?.let { message ->
        AlertDialog(
            onDismissRequest = model::dismissError,
            text = {
                Text(message)
            },
            confirmButton = {
                TextButton(
                    onClick = model::dismissError,
                    content = {
                        Text(stringResource(R.string.memoir_generation_dialog_ok))
                    },
                )
            },
        )
    }
}
