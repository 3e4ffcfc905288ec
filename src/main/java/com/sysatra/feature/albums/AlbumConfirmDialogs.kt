/*
 * Shows confirmation dialogs for deleting an album, for hiding its photos and then deleting it,
 * and for leaving a shared album. Each public dialog takes a nullable album, draws nothing while
 * it is null, and passes its four resolved strings to one private AlertDialog wrapper. The
 * wrapper's confirm button calls onDismiss before onConfirm. Each onConfirm closure already holds
 * the album, so clearing the caller's state in onDismiss does not lose it.
 */
package com.sysatra.feature.albums

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.model.AlbumDto

/**
 * Confirmation before deleting [album]; nothing shows while it is null. Confirm dismisses first,
 * then hands the album on.
 */
@Composable
fun AlbumDeleteConfirmDialog(
    album: AlbumDto?,
    onDismiss: () -> Unit,
    onConfirm: (AlbumDto) -> Unit,
) {
    // Returning here emits no dialog, so the caller opens and closes it just by setting or
    // clearing the album.
    val target = album ?: return
    // The title and the confirm button share one string, and the message fills in the album's
    // title.
    AlbumConfirmDialog(
        title = stringResource(R.string.albums_delete_album),
        message = stringResource(R.string.albums_delete_confirm_named, target.title),
        confirmText = stringResource(R.string.albums_delete_album),
        cancelText = stringResource(com.sysatra.feature.common.R.string.common_cancel),
        onDismiss = onDismiss,
        onConfirm = { onConfirm(target) },
    )
}

/** Confirmation before hiding the album's photos from the timeline and deleting the album. */
@Composable
fun AlbumHidePhotosAndDeleteConfirmDialog(
    album: AlbumDto?,
    onDismiss: () -> Unit,
    onConfirm: (AlbumDto) -> Unit,
) {
    val target = album ?: return
    // All four strings, the cancel label included, come from AlbumHidePhotosAndDeleteCopy rather
    // than the common cancel string.
    AlbumConfirmDialog(
        title = stringResource(AlbumHidePhotosAndDeleteCopy.titleRes()),
        message = stringResource(AlbumHidePhotosAndDeleteCopy.messageRes()),
        confirmText = stringResource(AlbumHidePhotosAndDeleteCopy.confirmRes()),
        cancelText = stringResource(AlbumHidePhotosAndDeleteCopy.cancelRes()),
        onDismiss = onDismiss,
        onConfirm = { onConfirm(target) },
    )
}

/** Confirmation before leaving a shared album someone else owns. */
@Composable
fun AlbumLeaveSharedConfirmDialog(
    album: AlbumDto?,
    onDismiss: () -> Unit,
    onConfirm: (AlbumDto) -> Unit,
) {
    val target = album ?: return
    AlbumConfirmDialog(
        title = stringResource(AlbumLeaveSharedCopy.dialogTitleRes()),
        message = stringResource(AlbumLeaveSharedCopy.dialogMessageRes()),
        confirmText = stringResource(AlbumLeaveSharedCopy.confirmRes()),
        cancelText = stringResource(AlbumLeaveSharedCopy.cancelRes()),
        onDismiss = onDismiss,
        onConfirm = { onConfirm(target) },
    )
}

/**
 * This is the shared body, and its strings arrive already resolved.
 */
@Composable
private fun AlbumConfirmDialog(
    title: String,
    message: String,
    confirmText: String,
    cancelText: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // Tapping outside or pressing back only dismisses; onConfirm runs only from the confirm
    // button.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(message) },
        confirmButton = {
            TextButton(
                onClick = {
                    onDismiss()
                    onConfirm()
                },
            ) {
                // The confirm label is drawn in the error colour, while cancel keeps the default.
                Text(confirmText, color = SysaTraColors.error)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(cancelText) }
        },
    )
}
