/*
 * Shows a modal bottom sheet where the user adds one photo to an album, removes it from albums
 * that already hold it, or creates a new album for it. The sheet reads all its data from
 * SinglePhotoAddToAlbumViewModel. It calls load when the photo, fingerprint, scene members or host
 * album id change, and it calls onSheetDismissed when it leaves composition. Membership rows and
 * addable rows are both filtered by the same case-insensitive title search. Adding goes through a
 * pending step with undo, removal through an inline confirm card, and creation through a dialog.
 * SinglePhotoAddToAlbumPolicy decides which rows and controls are live while an add or a removal
 * is in flight.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package com.sysatra.feature.albums

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.model.AlbumDto
import androidx.compose.ui.res.stringResource

@Composable
fun SinglePhotoAddToAlbumSheet(
    photoId: Long,
    fingerprintId: String,
    sceneMemberIds: List<Long> = emptyList(),
    hostMembership: SinglePhotoAddToAlbumHostMembership? = null,
    onHostMembershipRemoved: (() -> Unit)? = null,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: SinglePhotoAddToAlbumViewModel = hiltViewModel(),
) {
    // Collected with lifecycle awareness, so the sheet stops reading state while its owner is
    // below the started state. Every branch below reads this one snapshot.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // With skipPartiallyExpanded false, the sheet may rest half-open before the user drags it to
    // full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = false)
    // Plain remember keeps the dialog flag and the typed name across recompositions but not across
    // configuration changes.
    var showCreate by remember { mutableStateOf(false) }
    var newAlbumName by remember { mutableStateOf("") }
    // Id of the membership album whose inline remove confirmation is open.
    var confirmingRemoveId by remember { mutableStateOf<String?>(null) }
    // This is true only when the policy allows a new pending add and no removal is running. It
    // dims the header action and removal controls, and it guards addable taps a second time in
    // onClick.
    val canStartPending = SinglePhotoAddToAlbumPolicy.canStartPending(uiState.addState) &&
        uiState.removingAlbumId == null
    // The search text is kept across reloads triggered by the effect below, so a reload does not
    // clear the filter.
    var query by remember { mutableStateOf("") }

    // The effect relaunches when any key changes. hostMembership is keyed by albumId only, so a
    // new object with the same albumId does not reload. The list key compares by content, not
    // identity.
    LaunchedEffect(photoId, fingerprintId, sceneMemberIds, hostMembership?.albumId) {
        viewModel.load(photoId, fingerprintId, sceneMemberIds, hostMembership)
    }
    // Keyed on Unit, so dispose fires once, when the sheet leaves composition, whether the user
    // dismissed it or the caller stopped showing it.
    DisposableEffect(Unit) {
        onDispose { viewModel.onSheetDismissed() }
    }

    // The sheet only forwards the dismiss request. It stays on screen until the caller stops
    // composing it.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = SysaTraColors.background,
        modifier = modifier,
    ) {
        Column(
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(bottom = 32.dp),
        ) {
            // The second argument passes !canStartPending, so the chrome sees the same busy flag
            // as the rows. The last lambda only opens the create dialog, and the dialog does the
            // work.
            AddToAlbumSheetChrome(
                stringResource(SinglePhotoAddToAlbumCopy.titleRes()),
                !canStartPending,
                onDismiss,
                {
                    showCreate = true
                },
            )
            AddToAlbumSearchField(
                query = query,
                onQueryChange = { query = it },
            )

            // Branch order matters. Loading wins even when an error exists, and a full-page error
            // appears only when no albums are loaded at all. Otherwise the list shows, with any
            // error placed under it by the block at the end of the column.
            when {
                uiState.isLoading -> {
                    CircularProgressIndicator(
                        modifier = Modifier
                            .align(Alignment.CenterHorizontally)
                            .padding(32.dp),
                    )
                }
                uiState.error != null && uiState.allAlbums.isEmpty() -> {
                    Text(
                        text =
                            uiState.error?.let { albumsErrorText(it) }
                                ?: stringResource(SinglePhotoAddToAlbumCopy.loadFailedRes()),
                        color = SysaTraColors.textSecondary,
                        modifier = Modifier.padding(20.dp),
                    )
                }
                // This checks the unfiltered list, so it means the user has no albums at all. An
                // empty search result is handled inside the list.
                uiState.allAlbums.isEmpty() -> {
                    Text(
                        text = stringResource(SinglePhotoAddToAlbumCopy.emptyRes()),
                        color = SysaTraColors.textSecondary,
                        modifier = Modifier.padding(20.dp),
                    )
                }
                else -> {
                    // A blank query, including whitespace only, keeps every album. For example,
                    // "trip" matches "Summer Trip" because the match is a case-insensitive
                    // substring.
                    val membership =
                        uiState.membershipAlbums.filter {
                            query.isBlank() || it.title.contains(query, ignoreCase = true)
                        }
                    val addables =
                        uiState.addableAlbums.filter {
                            query.isBlank() || it.title.contains(query, ignoreCase = true)
                        }
                    LazyColumn {
                        if (membership.isNotEmpty()) {
                            item(key = "in-section") {
                                SectionHeader(stringResource(SinglePhotoAddToAlbumCopy.inSectionRes()))
                            }
                            // The "in-" prefix keeps membership keys apart from addable rows,
                            // which use the raw album id. canRemove uses only the add state and
                            // picks the remove action or a check icon. controlsDisabled also
                            // covers a running removal, so that case dims the action instead of
                            // hiding it.
                            items(membership, key = { "in-${it.id}" }) { album ->
                                MembershipAlbumRow(
                                    album = album,
                                    coverPresentation = uiState.coversByAlbumId[album.id] ?: AlbumCoverPresentation.Placeholder,
                                    position = membership.indexOf(album),
                                    canRemove = SinglePhotoAddToAlbumPolicy.canStartPending(uiState.addState),
                                    isConfirming = confirmingRemoveId == album.id,
                                    isRemoving = uiState.removingAlbumId == album.id,
                                    rowError = uiState.rowError.takeIf { uiState.rowErrorAlbumId == album.id },
                                    controlsDisabled = !canStartPending,
                                    onRemoveClick = { confirmingRemoveId = album.id },
                                    onCancelRemove = { confirmingRemoveId = null },
                                    onConfirmRemove = {
                                        confirmingRemoveId = null
                                        viewModel.removeMembership(album.id)
                                        if (hostMembership?.albumId == album.id) {
                                            // The sheet closes only when the removed album is the
                                            // host album. It closes right after the removal is
                                            // requested, without waiting for its result. The
                                            // confirm id is cleared first, so the card collapses
                                            // on the same frame.
                                            onHostMembershipRemoved?.invoke()
                                            onDismiss()
                                        }
                                    },
                                )
                            }
                        }
                        // The policy gets both filtered non-empty flags, so whether the "other"
                        // header shows depends on what the current search leaves.
                        if (SinglePhotoAddToAlbumPolicy.showsOtherAlbumsSectionHeader(membership.isNotEmpty(), addables.isNotEmpty())) {
                            item(key = "other-section") {
                                SectionHeader(stringResource(SinglePhotoAddToAlbumCopy.otherSectionRes()))
                            }
                        }
                        // The row's own clickable already checks its state. The extra
                        // canStartPending check here stops a tap that lands during the same frame
                        // in which a pending add or removal begins.
                        items(addables, key = { it.id }) { album ->
                            AddableAlbumRow(
                                album = album,
                                addState = uiState.addState,
                                removingAlbumId = uiState.removingAlbumId,
                                rowError = uiState.rowError.takeIf { uiState.rowErrorAlbumId == album.id },
                                onClick = { if (canStartPending) viewModel.startPending(album.id) },
                                onUndo = { viewModel.undoPending() },
                            )
                        }
                        // This note appears only when a non-blank search filters out both lists.
                        // With no search, an empty result is covered by the fully-added footer
                        // instead.
                        if (query.isNotBlank() && membership.isEmpty() && addables.isEmpty()) {
                            item(key = "search-empty") {
                                SectionHeader(stringResource(R.string.albums_search_empty))
                            }
                        }
                        // The first flag is true only when nothing is addable and no search is
                        // active. Without the query check, a search that hides all addable rows
                        // would wrongly report that the photo is in every album.
                        if (SinglePhotoAddToAlbumPolicy.showsFullyAddedFooter(addables.isEmpty() && query.isBlank(), membership.isNotEmpty())) {
                            item(key = "fully-added") {
                                SectionHeader(stringResource(SinglePhotoAddToAlbumCopy.fullyAddedRes()))
                            }
                        }
                    }
                }
            }
            // An error shows here only when albums are loaded, which complements the full-page
            // branch above. Each error therefore appears in exactly one place.
            uiState.error?.takeIf { uiState.allAlbums.isNotEmpty() }?.let { error ->
                Text(
                    text = albumsErrorText(error),
                    color = SysaTraColors.error,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                )
            }
        }
    }

    // The dialog sits outside the sheet's column, so it overlays the sheet. Confirm closes it,
    // passes the name as typed without trimming, then clears the field. Cancel keeps the typed
    // name for the next time the dialog opens.
    if (showCreate) {
        AlertDialog(
            onDismissRequest = { showCreate = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showCreate = false
                        viewModel.createAlbumAndAdd(newAlbumName)
                        newAlbumName = ""
                    },
                    enabled = newAlbumName.isNotBlank(),
                ) {
                    Text(stringResource(SinglePhotoAddToAlbumCopy.createRes()))
                }
            },
            dismissButton = {
                TextButton(onClick = { showCreate = false }) {
                    Text(stringResource(SinglePhotoAddToAlbumCopy.cancelRes()))
                }
            },
            title = {
                Text(stringResource(SinglePhotoAddToAlbumCopy.newAlbumRes()))
            },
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
 * This is the shared style for section titles and the search-empty and fully-added notes.
 */
@Composable
private fun SectionHeader(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
        color = SysaTraColors.textSecondary,
        fontSize = AddToAlbumPickerType.section,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * This row is for an album that already holds the photo. The row itself does nothing on tap
 * (onClick is empty), and all interaction goes through the trailing action and the confirm card
 * below it.
 */
@Composable
internal fun MembershipAlbumRow(
    album: AlbumDto,
    coverPresentation: AlbumCoverPresentation,
    position: Int,
    canRemove: Boolean,
    isConfirming: Boolean,
    isRemoving: Boolean,
    rowError: AlbumsError?,
    controlsDisabled: Boolean,
    onRemoveClick: () -> Unit,
    onCancelRemove: () -> Unit,
    onConfirmRemove: () -> Unit,
) {
    Column(Modifier.fillMaxWidth()) {
        // The "remove disabled" notice and the row error share one subtitle, one per line.
        val hint =
            buildString {
                // For example, when removal is blocked and a row error exists, the subtitle reads
                // "<notice>\n<error>". When both are absent the string is blank and becomes null,
                // so no subtitle line is drawn.
                if (!canRemove) append(stringResource(SinglePhotoAddToAlbumCopy.removeDisabledRes()))
                if (rowError != null) {
                    if (isNotEmpty()) append('\n')
                    append(albumsErrorText(rowError))
                }
            }.takeIf { it.isNotBlank() }
        AddToAlbumPickerAlbumRow(
            album = album,
            cover = coverPresentation,
            photoCount = album.photoCount,
            enabled = true,
            loading = false,
            error = hint,
            onClick = {},
            isInAlbum = true,
            trailing = {
                when {
                    // The spinner is checked first, so a row being removed shows progress even if
                    // the add state would otherwise hide the remove action.
                    isRemoving -> {
                        CircularProgressIndicator(
                            modifier = Modifier.size(22.dp),
                            strokeWidth = 2.dp,
                        )
                    }
                    // While disabled, the action stays visible at 45% alpha and ignores taps, so
                    // the layout does not jump when another operation starts.
                    canRemove -> {
                        Text(
                            text = stringResource(SinglePhotoAddToAlbumCopy.removeActionRes()),
                            color = if (controlsDisabled) SysaTraColors.error.copy(alpha = 0.45f) else SysaTraColors.error,
                            fontSize = AddToAlbumPickerType.remove,
                            fontWeight = FontWeight.SemiBold,
                            modifier =
                                Modifier
                                    .clickable(enabled = !controlsDisabled, onClick = onRemoveClick)
                                    .padding(horizontal = 4.dp, vertical = 6.dp),
                        )
                    }
                    else -> {
                        Icon(
                            imageVector = Icons.Filled.CheckCircle,
                            contentDescription = null,
                            tint = SysaTraColors.secondary,
                            modifier = Modifier.size(22.dp),
                        )
                    }
                }
            },
        )
        // The card hides when removal becomes impossible or starts. confirmingRemoveId itself is
        // left set, so the card can reappear once the add state allows removal again.
        AnimatedVisibility(
            visible = isConfirming && canRemove && !isRemoving,
            enter = fadeIn() + expandVertically(),
            exit = fadeOut() + shrinkVertically(),
        ) {
            MembershipRemoveConfirmCard(album.title, onCancelRemove, onConfirmRemove)
        }
    }
}

/**
 * This is the inline confirmation under a membership row. The album title is formatted into the
 * body string so the user sees which album will lose the photo.
 */
@Composable
private fun MembershipRemoveConfirmCard(
    albumTitle: String,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(SysaTraColors.surface)
            .padding(12.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            text = stringResource(SinglePhotoAddToAlbumCopy.removeConfirmBodyRes(), albumTitle),
            color = SysaTraColors.textSecondary,
            style = MaterialTheme.typography.bodySmall,
        )
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
            modifier = Modifier.fillMaxWidth(),
        ) {
            TextButton(onClick = onCancel) {
                Text(stringResource(SinglePhotoAddToAlbumCopy.cancelRes()))
            }
            // The weighted spacer pushes the confirm button to the far right, away from cancel.
            Spacer(Modifier.weight(1f))
            TextButton(onClick = onConfirm) {
                Text(stringResource(SinglePhotoAddToAlbumCopy.removeConfirmActionRes()))
            }
        }
    }
}

/**
 * This row is for an album that does not yet hold the photo. Tapping it starts a pending add, and
 * the trailing action shows that album's progress.
 */
@Composable
private fun AddableAlbumRow(
    album: AlbumDto,
    addState: SinglePhotoAddState,
    removingAlbumId: String?,
    rowError: AlbumsError?,
    onClick: () -> Unit,
    onUndo: () -> Unit,
) {
    // The policy decides per album whether this row is disabled, given the shared add state and
    // any running removal.
    val rowDisabled = SinglePhotoAddToAlbumPolicy.rowDisabled(album.id, addState, removingAlbumId)
    val pendingUndo = SinglePhotoAddToAlbumPolicy.isPendingUndo(addState, album.id)
    // The row is tappable only when no add is in progress (Idle), no removal is running, and the
    // policy has not disabled the row. This is stricter than canStartPending, whose policy check
    // may allow other states.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(
                enabled = (addState is SinglePhotoAddState.Idle && removingAlbumId == null) && !rowDisabled,
                onClick = onClick,
            )
            .padding(horizontal = 20.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 lets the title take the leftover width, so a long title wraps instead of
        // pushing the action off screen.
        AlbumRowTitle(album, Modifier.weight(1f), rowError?.let { albumsErrorText(it) })
        RowAction(album, addState, pendingUndo, onUndo)
    }
}

@Composable
private fun AlbumRowTitle(
    album: AlbumDto,
    modifier: Modifier = Modifier,
    errorText: String? = null,
) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(text = album.title, color = SysaTraColors.textPrimary)
        // The chip is drawn only for visibility values the policy chooses to show. Its label comes
        // from AlbumVisibilityLabels.
        if (SinglePhotoAddToAlbumPolicy.showsVisibilityChip(album.visibility)) {
            VisibilityChip(album.visibility)
        }
        errorText?.let { hint ->
            Text(
                text = hint,
                color = SysaTraColors.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
private fun VisibilityChip(visibility: String) {
    Text(
        text = stringResource(AlbumVisibilityLabels.labelRes(visibility)),
        color = SysaTraColors.secondary,
        fontSize = 12.sp,
        modifier =
            Modifier
                .clip(RoundedCornerShape(50))
                .background(SysaTraColors.secondarySubtle)
                .padding(horizontal = 8.dp, vertical = 2.dp),
    )
}

@Composable
private fun RowAction(
    album: AlbumDto,
    addState: SinglePhotoAddState,
    pendingUndo: Boolean,
    onUndo: () -> Unit,
) {
    // This is resolved on every composition but used only by the undo button. It gives screen
    // readers a label that names the album, not just "undo".
    val undoA11y = stringResource(SinglePhotoAddToAlbumCopy.undoA11yRes(), album.title)
    // A pending undo outranks committing and success. An album with an undoable add therefore
    // always shows the check plus undo, whatever the other checks would say.
    when {
        pendingUndo -> {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Icon(
                    imageVector = Icons.Filled.CheckCircle,
                    contentDescription = null,
                    tint = SysaTraColors.success,
                    modifier = Modifier.size(22.dp),
                )
                TextButton(
                    onClick = onUndo,
                    modifier = Modifier.semantics { contentDescription = undoA11y },
                ) {
                    Text(stringResource(SinglePhotoAddToAlbumCopy.undoRes()))
                }
            }
        }
        // The spinner shows while this album's add is being committed.
        SinglePhotoAddToAlbumPolicy.isCommitting(addState, album.id) -> {
            CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                strokeWidth = 2.dp,
            )
        }
        // After a successful commit, a static success check replaces the spinner.
        SinglePhotoAddToAlbumPolicy.isJustSucceeded(addState, album.id) -> {
            Icon(
                imageVector = Icons.Filled.CheckCircle,
                contentDescription = null,
                tint = SysaTraColors.success,
                modifier = Modifier.size(22.dp),
            )
        }
        else -> {
            // The default add icon is decorative (null description). The row's click is what
            // performs the action.
            Icon(
                imageVector = Icons.Filled.AddCircle,
                contentDescription = null,
                tint = SysaTraColors.primary,
                modifier = Modifier.size(22.dp),
            )
        }
    }
}
