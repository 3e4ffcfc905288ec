/*
 * Shows a full-height modal bottom sheet for picking device photos to add to an album, driven by
 * the state that AlbumAddPhotosViewModel exposes as uiState. Grid taps, long-press drag bands and
 * the preview's select button all call the view model, and the new selection flows back through
 * that state. The drag logic and the cell content share a map of cell frames and a rubber-band
 * session holder, so the gesture code can see which cells a band covers. Saving hands the selected
 * ids to the caller, and a later savedTick tells the view model to drop them. Every close request
 * is routed through one decision that may dismiss, ask first or ignore the request.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package com.sysatra.feature.albums

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.ui.socialFullScreenDialogProperties

/**
 * Picks photos of this device to add to the album: a searchable grid of the photos not in the
 * album yet (those in [inAlbumFingerprintIds] are left out), a tap selects, the preview button
 * opens the photo. Saving hands the selected local ids to [onSave]; a [savedTick] then removes
 * them from the pool so more can be picked. Closing with an unsaved selection asks first.
 */
@Composable
fun AlbumAddPhotosSheet(
    inAlbumFingerprintIds: Set<String>,
    isSaving: Boolean,
    savedTick: AlbumAddPhotosSavedTick?,
    onDismiss: () -> Unit,
    onSave: (List<String>) -> Unit,
    viewModel: AlbumAddPhotosViewModel = hiltViewModel(),
) {
    // This is the snapshot that every read in the layout uses, while drag start reads
    // viewModel.uiState.value directly so it gets the newest selection.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    var confirmClose by remember { mutableStateOf(false) }
    // The keys are grid ids from AlbumAddPhotosDragSelectionKeys.toGridId, not local asset ids,
    // and the drag's hit test looks them up that way; an item with no frame here is never counted
    // as touched.
    val cellFrames = remember { mutableStateMapOf<Long, Rect>() }
    // Holds an AddPhotosRubberBand only while a drag is under way and null otherwise; it is typed
    // Any? so it can be passed to the cell content, and readers must cast it.
    val rubberSession = remember { mutableStateOf<Any?>(null) }
    // Handed to the cell content together with the session; nothing in this composable sets or
    // reads it.
    val suppressNextClick = remember { mutableStateOf(false) }
    // Pointer positions inside pointerInput are relative to the grid, so the drag adds this origin
    // to put them in the same window space as the band start.
    var gridOrigin by remember { mutableStateOf(Offset.Zero) }
    // With a Unit key, load runs once while this composable stays in composition, so later changes
    // to inAlbumFingerprintIds do not reload the pool.
    LaunchedEffect(Unit) { viewModel.load(inAlbumFingerprintIds) }
    // Reruns only when a different savedTick value arrives, and a null tick does nothing, so each
    // save result is applied once.
    LaunchedEffect(savedTick) { savedTick?.let { viewModel.applySaved(it.localIds) } }
    // Both the sheet's own dismiss gesture and the Cancel button go through this, so the unsaved
    // check cannot be bypassed.
    val requestClose = {
        when (AlbumAddPhotosSaveContinue.closeAction(state.selectedLocalAssetIds.size, isSaving)) {
            AlbumAddPhotosSaveContinue.CloseAction.DismissNow -> onDismiss()
            AlbumAddPhotosSaveContinue.CloseAction.ConfirmUnsaved -> confirmClose = true
            // While a save is running the request is simply dropped, and the sheet stays open.
            AlbumAddPhotosSaveContinue.CloseAction.BlockedWhileSaving -> Unit
        }
    }
    // Copies the selection into a list at click time; the sheet is not closed here, and the caller
    // answers through isSaving and savedTick.
    val save = { onSave(state.selectedLocalAssetIds.toList()) }
    ModalBottomSheet(
        onDismissRequest = requestClose,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = SysaTraColors.background,
    ) {
        Column(Modifier.fillMaxWidth().padding(bottom = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TextButton(onClick = requestClose, content = cancelButtonLabel())
                Text(
                    text = stringResource(AlbumAddPhotosCopy.submitRes()),
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.SemiBold,
                    color = SysaTraColors.textPrimary,
                )
                // Disabled when nothing is selected or a save is in flight, so onSave never
                // receives an empty list from this button.
                TextButton(onClick = save, enabled = state.selectedLocalAssetIds.isNotEmpty() && !isSaving) {
                    if (isSaving) {
                        CircularProgressIndicator(Modifier.padding(2.dp), strokeWidth = 2.dp)
                    } else {
                        // With three photos selected the label reads as the submit text followed
                        // by " (3)", and with none selected it is the bare submit text.
                        Text(
                            text = stringResource(AlbumAddPhotosCopy.submitRes()) +
                                if (state.selectedLocalAssetIds.isEmpty()) "" else " (${state.selectedLocalAssetIds.size})",
                            color = SysaTraColors.primary,
                        )
                    }
                }
            }
            AddToAlbumSearchField(
                query = state.searchQuery,
                onQueryChange = AlbumAddPhotosSearchQueryChange(viewModel),
                placeholder = stringResource(AlbumAddPhotosCopy.searchPromptRes()),
            )
            // The branches are checked in order: loading wins over the search-empty message, which
            // wins over the empty pool. An empty pool shows the error text if there is one, and
            // otherwise the all-added message.
            when {
                state.isLoading -> Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
                state.showsSearchEmpty -> Text(
                    text = stringResource(AlbumAddPhotosCopy.searchEmptyTitleRes()),
                    modifier = Modifier.padding(20.dp),
                    color = SysaTraColors.textSecondary,
                )
                state.items.isEmpty() -> Text(
                    text = state.error?.let { albumsErrorText(it) } ?: stringResource(AlbumAddPhotosCopy.allAddedRes()),
                    modifier = Modifier.padding(20.dp),
                    color = SysaTraColors.textSecondary,
                )
                else -> {
                    // Rebuilt on each recomposition from the current state; toggling and preview
                    // work with local asset ids, not grid ids.
                    val content = AlbumAddPhotoGridItemContent(
                        items = state.items,
                        selectedLocalAssetIds = state.selectedLocalAssetIds,
                        cellShape = RoundedCornerShape(4.dp),
                        onToggle = { item -> viewModel.toggleSelection(item.localAssetId) },
                        liveCellFrames = cellFrames,
                        rubberSession = rubberSession,
                        suppressNextClick = suppressNextClick,
                        onOpenPreview = { item -> AlbumAddPhotosOpenPreview(viewModel)(item.localAssetId) },
                    )
                    val replaceSelection = AlbumAddPhotosReplaceSelection(viewModel)
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(3),
                        modifier = Modifier.fillMaxWidth().weight(1f, fill = false)
                            .onGloballyPositioned { gridOrigin = it.positionInWindow() }
                            .pointerInput(state.items) {
                                // After a long press, dragging selects (or, from a selected cell, unselects) every
                                // cell the band from the press to the finger touches.
                                val hits = { band: Rect ->
                                    state.items.map { it.localAssetId }.filter { id ->
                                        cellFrames[AlbumAddPhotosDragSelectionKeys.toGridId(id)]?.overlaps(band) == true
                                    }
                                }
                                // The press point becomes a zero-size rect, and its first hit
                                // decides the mode. Pressing an unselected cell or empty space
                                // makes the band add, while pressing a selected cell makes it
                                // remove. The base is the selection as it stood at the press.
                                detectDragGesturesAfterLongPress(
                                    onDragStart = { at ->
                                        val start = at + gridOrigin
                                        val selected = viewModel.uiState.value.selectedLocalAssetIds
                                        val first = hits(Rect(start, start)).firstOrNull()
                                        rubberSession.value = AddPhotosRubberBand(selected, first == null || first !in selected, start)
                                    },
                                    onDrag = { change, _ ->
                                        (rubberSession.value as? AddPhotosRubberBand)?.let { band ->
                                            val end = change.position + gridOrigin
                                            // The band is normalised from its two corners so that
                                            // dragging in any direction works; for example, start
                                            // (300, 500) and finger (100, 200) give Rect(100, 200,
                                            // 300, 500).
                                            val touched = hits(Rect(minOf(band.start.x, end.x), minOf(band.start.y, end.y), maxOf(band.start.x, end.x), maxOf(band.start.y, end.y)))
                                            // The result is recomputed from the base on every
                                            // move, so cells the band leaves again return to their
                                            // state at the press. For example, with base {a} in
                                            // add mode, touching [b, c] gives {a, b, c}, and
                                            // shrinking back to [b] gives {a, b}.
                                            replaceSelection(if (band.adds) band.base + touched else band.base - touched.toSet())
                                        }
                                    },
                                    onDragEnd = { rubberSession.value = null },
                                    onDragCancel = { rubberSession.value = null },
                                )
                            },
                        horizontalArrangement = Arrangement.spacedBy(2.dp),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        // Keying by localAssetId keeps each cell's identity as the filtered list
                        // changes.
                        items(count = state.items.size, key = { state.items[it].localAssetId }) { index ->
                            content(this, index)
                        }
                    }
                }
            }
        }
    }
    // The preview is looked up in allItems rather than the filtered items, so a search does not
    // hide it; if the id is not found, AsyncImage gets a null model.
    state.previewLocalAssetId?.let { previewId ->
        val item = state.allItems.firstOrNull { it.localAssetId == previewId }
        Dialog(onDismissRequest = viewModel::dismissPreview, properties = socialFullScreenDialogProperties()) {
            Box(Modifier.fillMaxSize()) {
                AsyncImage(
                    model = item?.uri,
                    contentDescription = null,
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.fillMaxSize(),
                )
                Row(
                    modifier = Modifier.align(Alignment.BottomCenter).padding(24.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    TextButton(onClick = viewModel::dismissPreview, content = cancelButtonLabel())
                    TextButton(onClick = viewModel::showPreviewInfo) { Text(stringResource(AlbumAddPhotosCopy.previewInfoRes())) }
                    // Uses the same toggleSelection as a grid tap, and the label below follows the
                    // current selection.
                    TextButton(onClick = { viewModel.toggleSelection(previewId) }) {
                        Text(
                            stringResource(
                                if (previewId in state.selectedLocalAssetIds) {
                                    AlbumAddPhotosCopy.previewDeselectRes()
                                } else {
                                    AlbumAddPhotosCopy.previewSelectRes()
                                },
                            ),
                            style = MaterialTheme.typography.labelLarge,
                        )
                    }
                }
                val info = state.previewInfo
                // The panel needs both the flag and loaded info; with only the flag set, nothing
                // is shown.
                if (state.showPreviewInfo && info != null) {
                    AlbumAddPhotoPreviewInfoPanel(info, viewModel::dismissPreviewInfo, Modifier.align(Alignment.Center))
                }
            }
        }
    }
    // Save clears the flag before calling save, so the dialog does not stay open over the saving
    // sheet. Discard closes through onDismiss, and both Stay and tapping outside just hide the
    // dialog.
    if (confirmClose) {
        AlertDialog(
            onDismissRequest = { confirmClose = false },
            title = { Text(stringResource(AlbumAddPhotosCopy.unsavedTitleRes())) },
            text = unsavedChangesMessage(),
            confirmButton = {
                TextButton(onClick = { confirmClose = false; save() }, content = unsavedSaveButtonLabel())
            },
            dismissButton = {
                Row {
                    TextButton(onClick = { confirmClose = false; onDismiss() }, content = unsavedDiscardButtonLabel())
                    TextButton(onClick = { confirmClose = false }, content = unsavedStayButtonLabel())
                }
            },
        )
    }
}

/** A drag selection under way: the selection it began from, whether it adds, and where it began (window px). */
private class AddPhotosRubberBand(val base: Set<String>, val adds: Boolean, val start: Offset)

/** When and where the previewed photo was taken, and its size; unknown values say so. */
@Composable
private fun AlbumAddPhotoPreviewInfoPanel(info: AlbumAddPhotoPreviewInfo, onDone: () -> Unit, modifier: Modifier) {
    /**
     * The label is resolved once and reused for each field that has no value.
     */
    val unknown = stringResource(R.string.album_add_photos_preview_info_unknown)
    /**
     * A takenAtMillis of zero or less counts as unknown; other values are formatted with the
     * default locale's date-time format.
     */
    val taken = info.takenAtMillis.takeIf { it > 0 }?.let { java.text.DateFormat.getDateTimeInstance().format(java.util.Date(it)) }
    /**
     * Both coordinates are needed, and each is shown to five decimals in the default locale, so
     * 48.1234567 becomes 48.12346, or may use a comma as the decimal separator.
     */
    val coordinates = if (info.latitude != null && info.longitude != null) "%.5f, %.5f".format(info.latitude, info.longitude) else null
    Column(modifier.background(SysaTraColors.surface).padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(stringResource(R.string.album_add_photos_preview_info_title), fontWeight = FontWeight.SemiBold)
        Text(stringResource(R.string.album_add_photos_preview_info_taken) + ": " + (taken ?: unknown))
        Text(stringResource(R.string.album_add_photos_preview_info_place) + ": " + (info.placeName ?: unknown))
        Text(stringResource(R.string.album_add_photos_preview_info_coordinates) + ": " + (coordinates ?: unknown))
        // Width and height are printed as they are, with no fallback to the unknown label.
        Text(stringResource(R.string.album_add_photos_preview_info_dimensions) + ": ${info.width} × ${info.height}")
        TextButton(onClick = onDone, content = previewOverlayDoneButton())
    }
}

/**
 * Returns the slot lambda itself, so the string is resolved only when AlertDialog composes it.
 */
private fun unsavedChangesMessage(): @Composable () -> Unit = {
    Text(stringResource(AlbumAddPhotosCopy.unsavedMessageRes()))
}

private fun unsavedSaveButtonLabel(): @Composable RowScope.() -> Unit = {
    Text(stringResource(AlbumAddPhotosCopy.unsavedSaveRes()))
}

private fun unsavedDiscardButtonLabel(): @Composable RowScope.() -> Unit = {
    Text(stringResource(AlbumAddPhotosCopy.unsavedDiscardRes()))
}

private fun unsavedStayButtonLabel(): @Composable RowScope.() -> Unit = {
    Text(stringResource(AlbumAddPhotosCopy.unsavedStayRes()))
}

/**
 * Shared by the sheet header and the preview dialog; it stays on one line and is cut with an
 * ellipsis if space runs short.
 */
private fun cancelButtonLabel(): @Composable RowScope.() -> Unit = {
    Text(
        stringResource(com.sysatra.feature.common.R.string.common_cancel),
        color = SysaTraColors.primary,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}
