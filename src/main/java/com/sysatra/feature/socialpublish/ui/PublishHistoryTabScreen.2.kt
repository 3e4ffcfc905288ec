package com.sysatra.feature.socialpublish.ui

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.sysatra.feature.socialpublish.R
import com.sysatra.feature.socialpublish.domain.LongformArticleCopy
import com.sysatra.feature.socialpublish.domain.PublishHistoryCopy
import com.sysatra.feature.socialpublish.domain.PublishHistoryRowSnapshot

private fun pendingDeletionOf(state: MutableState<PublishHistoryPendingDeletion?>): PublishHistoryPendingDeletion? = state.value

private fun selectedIds(state: MutableState<Set<String>>): Set<String> = state.value

private fun isSelectionMode(state: MutableState<Boolean>): Boolean = state.value

private fun setSelectionMode(
    state: MutableState<Boolean>,
    active: Boolean,
) {
    state.value = active
}

private fun isBatchDeleteShown(state: MutableState<Boolean>): Boolean = state.value

private fun setBatchDeleteShown(
    state: MutableState<Boolean>,
    shown: Boolean,
) {
    state.value = shown
}

private fun readText(state: MutableState<String>): String = state.value

internal fun reloadOnReturn(model: PublishHistoryTabViewModel) {
    model.reloadOnReturn()
}

/**
 * Setting null means no deletion is pending.
 */
private fun dismissDeleteConfirmation(pendingDeletion: MutableState<PublishHistoryPendingDeletion?>) {
    setPendingDeletion(pendingDeletion, null)
}

@Composable
private fun deleteConfirmTitle(deletion: PublishHistoryPendingDeletion) {
    // The title and body follow the deletion kind: short posts use history copy, longform items
    // use the drafts copy.
    Text(
        text =
            when (deletion) {
                is PublishHistoryPendingDeletion.ShortPost ->
                    stringResource(PublishHistoryCopy.deleteConfirmTitleRes())
                is PublishHistoryPendingDeletion.Longform ->
                    stringResource(LongformArticleCopy.draftsDeleteConfirmTitleRes())
            },
    )
}

@Composable
private fun deleteConfirmBody(deletion: PublishHistoryPendingDeletion) {
    Text(
        text =
            when (deletion) {
                is PublishHistoryPendingDeletion.ShortPost ->
                    stringResource(PublishHistoryCopy.deleteConfirmBodyRes())
                is PublishHistoryPendingDeletion.Longform ->
                    stringResource(LongformArticleCopy.draftsDeleteConfirmBodyRes())
            },
    )
}

@Composable
private fun deleteConfirmButton(
    deletion: PublishHistoryPendingDeletion,
    model: PublishHistoryTabViewModel,
    pendingDeletion: MutableState<PublishHistoryPendingDeletion?>,
) {
    // The deletion to run is the one passed in when this button was composed, not a fresh read of
    // pendingDeletion at click time.
    TextButton(
        onClick = {
            when (deletion) {
                is PublishHistoryPendingDeletion.ShortPost -> {
                    model.deleteShortPost(deletion.session.id)
                }
                is PublishHistoryPendingDeletion.Longform -> {
                    model.deleteLongform(deletion.item.token)
                }
            }
            setPendingDeletion(pendingDeletion, null)
        },
        content = { Text(stringResource(R.string.history_delete_button)) },
    )
}

@Composable
private fun cancelDeleteButton(pendingDeletion: MutableState<PublishHistoryPendingDeletion?>) {
    TextButton(
        onClick = { setPendingDeletion(pendingDeletion, null) },
        content = { Text(stringResource(android.R.string.cancel)) },
    )
}

private fun dismissBatchDeleteConfirmation(batchDeleteConfirmation: MutableState<Boolean>) {
    setBatchDeleteShown(batchDeleteConfirmation, false)
}

@Composable
private fun batchDeleteMessageText(selectedIds: MutableState<Set<String>>) {
    // batchDeleteMessage takes Resources, so the message is built from the current context with
    // the selection size at composition.
    val context = LocalContext.current
    Text(
        text =
            PublishHistoryCopy.batchDeleteMessage(
                context.resources,
                // Qualified because the parameter shadows the reader function.
                com.sysatra.feature.socialpublish.ui.selectedIds(
                    selectedIds,
                ).size,
            ),
    )
}

@Composable
private fun batchDeleteButton(
    rows: List<PublishHistoryRowSnapshot>,
    model: PublishHistoryTabViewModel,
    selectedIds: MutableState<Set<String>>,
    batchDeleteConfirmation: MutableState<Boolean>,
    isSelectionMode: MutableState<Boolean>,
) {
    // The selection is read when tapped, so rows deleted since selecting are not sent. Selected
    // ids with no matching row are dropped.
    TextButton(
        onClick = {
            model.deleteRows(
                rows.filter { com.sysatra.feature.socialpublish.ui.selectedIds(selectedIds).contains(it.id) },
            )
            setBatchDeleteShown(batchDeleteConfirmation, false)
            setSelectionMode(isSelectionMode, false)
            setSelectedIds(selectedIds, emptySet())
        },
        content = {
            Text(stringResource(R.string.history_batch_delete_button))
        },
    )
}

@Composable
private fun dismissBatchDeleteButton(batchDeleteConfirmation: MutableState<Boolean>) {
    TextButton(
        onClick = { setBatchDeleteShown(batchDeleteConfirmation, false) },
        content = { Text(stringResource(android.R.string.cancel)) },
    )
}

@Composable
private fun snackbarHost(snackbarHostState: SnackbarHostState) {
    SnackbarHost(hostState = snackbarHostState)
}

@Composable
private fun selectionBottomBar(
    enabled: Boolean,
    rows: List<PublishHistoryRowSnapshot>,
    selectionMode: MutableState<Boolean>,
    selectedIds: MutableState<Set<String>>,
    selectionExitState: MutableState<Boolean>,
) {
    // The bar shows only while selection mode is on and the caller enables it; otherwise nothing
    // is composed.
    if (isSelectionMode(selectionMode) && enabled) {
        // Selected count and total rows are passed for display. Select-all works only on the rows
        // given here, and exit writes selectionExitState rather than selectionMode.
        PublishHistorySelectionBottomBar(
            com.sysatra.feature.socialpublish.ui.selectedIds(selectedIds).size,
            rows.size,
            { selectAllRows(rows, selectedIds) },
            { exitSelectionMode(selectionExitState) },
        )
    }
}
