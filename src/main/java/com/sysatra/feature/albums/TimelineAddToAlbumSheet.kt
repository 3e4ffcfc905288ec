/*
 * Shows a modal bottom sheet that adds a batch of timeline items to one album, either an existing
 * one or a newly named one, driven by the uiState of TimelineAddToAlbumViewModel. On entry it asks
 * the view model to load for the given targets. It then renders a loading, error, empty or
 * title-filtered album list. A row tap goes to commitAdd and the dialog's confirm goes to
 * createAlbumAndAdd. While committingAlbumId is set, the sheet locks out dismissal, the toolbar
 * and every other row. A finished message from the view model is consumed and handed up through
 * onFinished.
 */
package com.sysatra.feature.albums

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sysatra.core.design.theme.SysaTraColors

/** タイムラインで選んだ複数メディアをアルバムへ追加するボトムシート。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TimelineAddToAlbumSheet(
    targets: List<TimelineAddToAlbumTarget>,
    onDismiss: () -> Unit,
    onFinished: (messageRes: Int, formatArgs: List<Any>) -> Unit,
    modifier: Modifier = Modifier,
    viewModel: TimelineAddToAlbumViewModel = hiltViewModel(),
) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = false)
    // The query text, dialog visibility and draft album name are local remembered state, so they
    // reset when the sheet leaves composition.
    var query by remember { mutableStateOf("") }
    var showCreateDialog by remember { mutableStateOf(false) }
    var newAlbumName by remember { mutableStateOf("") }
    // Any non-null committingAlbumId counts as an add in flight, and every guard below reads this
    // single flag.
    val committing = uiState.committingAlbumId != null

    // The key is the joined media ids, so load runs again only when the ids or their order change,
    // not for a new list with the same contents; for example, ids 3 and 7 give the key "3, 7".
    LaunchedEffect(targets.joinToString { it.mediaId.toString() }) {
        viewModel.load(targets)
    }

    // The effect is keyed on the message resource, so it fires when a result appears; it returns
    // early while the resource is null.
    LaunchedEffect(uiState.finishedMessageRes) {
        val res = uiState.finishedMessageRes ?: return@LaunchedEffect
        // The args are read before consumeFinished so that the values passed up are the ones
        // paired with this resource.
        val args = uiState.finishedMessageArgs
        viewModel.consumeFinished()
        onFinished(res, args)
    }

    ModalBottomSheet(
        onDismissRequest = {
            if (!committing) {
                onDismiss()
            }
        },
        modifier = modifier,
        sheetState = sheetState,
        containerColor = SysaTraColors.background,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 360.dp)
                .padding(bottom = 24.dp),
        ) {
            // onDismiss is passed straight through, and the chrome itself disables the cancel
            // button while committing.
            AddToAlbumSheetChrome(
                title = stringResource(R.string.albums_manage_title),
                committing = committing,
                onCancel = onDismiss,
                onNewAlbum = { showCreateDialog = true },
            )
            AddToAlbumSearchField(
                query = query,
                onQueryChange = { query = it },
            )
            // The header is formatted with the number of selected targets.
            Text(
                text = stringResource(R.string.timeline_add_album_header, targets.size),
                color = SysaTraColors.textSecondary,
                fontSize = AddToAlbumPickerType.section,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            )
            // Branch order matters: loading wins first, and an error replaces the list only when
            // there are no albums to show.
            when {
                uiState.isLoading -> {
                    CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally).padding(32.dp))
                }
                uiState.error != null && uiState.albums.isEmpty() -> {
                    // If albumsErrorText yields null, the generic load-failed text is shown
                    // instead.
                    val errText = uiState.error?.let { albumsErrorText(it) }
                        ?: stringResource(SinglePhotoAddToAlbumCopy.loadFailedRes())
                    Text(errText, Modifier.padding(20.dp), color = SysaTraColors.textSecondary)
                }
                uiState.albums.isEmpty() -> {
                    Text(
                        stringResource(SinglePhotoAddToAlbumCopy.emptyRes()),
                        Modifier.padding(20.dp),
                        color = SysaTraColors.textSecondary,
                    )
                }
                else -> {
                    // A blank query keeps every album; otherwise titles match by case-insensitive
                    // substring, so "tri" matches "Trip 2024".
                    val filtered = uiState.albums.filter {
                        query.isBlank() || it.title.contains(query, ignoreCase = true)
                    }
                    LazyColumn {
                        // This message appears only when albums exist but none match the query.
                        if (filtered.isEmpty()) {
                            item {
                                Text(
                                    text = stringResource(R.string.albums_search_empty),
                                    modifier = Modifier.padding(20.dp),
                                    color = SysaTraColors.textSecondary,
                                )
                            }
                        } else {
                            // Rows are keyed by album id, so each row keeps its identity as the
                            // filter adds or removes neighbours.
                            items(filtered, key = { it.id }) { dto ->
                                val cover = uiState.coversByAlbumId[dto.id] ?: AlbumCoverPresentation.Placeholder
                                val countLive = uiState.photoCountsByAlbumId[dto.id] ?: dto.photoCount
                                // While committing, only the row being added to stays enabled and
                                // shows loading. The row error appears only on the album named by
                                // rowErrorAlbumId.
                                AddToAlbumPickerAlbumRow(
                                    album = dto,
                                    cover = cover,
                                    photoCount = countLive,
                                    enabled = !committing || uiState.committingAlbumId == dto.id,
                                    loading = uiState.committingAlbumId == dto.id,
                                    error = uiState.rowError
                                        ?.takeIf { uiState.rowErrorAlbumId == dto.id }
                                        ?.let { albumsErrorText(it) },
                                    onClick = { viewModel.commitAdd(dto.id) },
                                )
                                HorizontalDivider(
                                    color = SysaTraColors.border.copy(alpha = 0.45f),
                                )
                            }
                        }
                    }
                }
            }
            // When albums are listed, a general error shows as a footer under the list, because
            // the empty-list case was handled inline above.
            if (uiState.albums.isNotEmpty()) {
                uiState.error?.let { she ->
                    Text(
                        albumsErrorText(she),
                        style = MaterialTheme.typography.bodySmall,
                        color = SysaTraColors.error,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    )
                }
            }
        }
    }

    // The name dialog sits outside the sheet. Confirm is enabled only for a non-blank name while
    // idle, and it closes the dialog, starts createAlbumAndAdd and clears the draft name.
    if (showCreateDialog) {
        AlertDialog(
            onDismissRequest = {
                if (!committing) showCreateDialog = false
            },
            confirmButton = {
                TextButton(
                    enabled = newAlbumName.isNotBlank() && !committing,
                    onClick = {
                        showCreateDialog = false
                        viewModel.createAlbumAndAdd(newAlbumName)
                        newAlbumName = ""
                    },
                ) {
                    Text(stringResource(SinglePhotoAddToAlbumCopy.createRes()))
                }
            },
            dismissButton = {
                TextButton(onClick = { showCreateDialog = false }) { Text(stringResource(SinglePhotoAddToAlbumCopy.cancelRes())) }
            },
            title = { Text(stringResource(SinglePhotoAddToAlbumCopy.newAlbumDialogTitleRes())) },
            text = {
                OutlinedTextField(
                    value = newAlbumName,
                    onValueChange = { newAlbumName = it },
                    label = { Text(stringResource(SinglePhotoAddToAlbumCopy.newAlbumNameLabelRes())) },
                    singleLine = true,
                )
            },
        )
    }
}

/**
 * Lays out the sheet toolbar as a Box with a cancel button at the start, the title at the centre
 * and a new-album button at the end. Overlaying the three children keeps the title centred
 * whatever the button widths are. Both buttons are disabled while committing, so the caller's
 * callbacks cannot fire during an add.
 */
@Composable
fun AddToAlbumSheetChrome(
    title: String,
    committing: Boolean,
    onCancel: () -> Unit,
    onNewAlbum: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp),
    ) {
        AddToAlbumToolbarTextButton(
            text = stringResource(SinglePhotoAddToAlbumCopy.cancelRes()),
            enabled = !committing,
            onClick = onCancel,
            modifier = Modifier.align(Alignment.CenterStart),
        )
        Text(
            text = title,
            modifier = Modifier.align(Alignment.Center),
            color = SysaTraColors.textPrimary,
            fontSize = AddToAlbumPickerType.sheetTitle,
            fontWeight = FontWeight.SemiBold,
        )
        AddToAlbumToolbarTextButton(
            text = stringResource(R.string.timeline_add_album_new),
            enabled = !committing,
            onClick = onNewAlbum,
            modifier = Modifier.align(Alignment.CenterEnd),
        )
    }
}
