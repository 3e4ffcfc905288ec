package com.sysatra.feature.people

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.People
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPopup
import com.sysatra.core.design.theme.SysaTraPrimaryButton
import com.sysatra.feature.common.OverflowMenuItem
import com.sysatra.feature.common.PhotoGridScreen

@Composable
internal fun PersonDetailScreen(
    viewModel: PersonDetailViewModel = hiltViewModel(),
) {
    val state by viewModel.uiState.collectAsState()
    // rememberSaveable keeps the open dialogs, the typed name and the selection across
    // configuration changes.
    var renameOpen by rememberSaveable { mutableStateOf(false) }
    var renameText by rememberSaveable { mutableStateOf("") }
    var selectMode by rememberSaveable { mutableStateOf(false) }
    // Held as an immutable set and replaced on every change, so each edit is a state write that
    // recomposes the grid. Adding an id that is already present leaves the set unchanged.
    var selectedIds by rememberSaveable { mutableStateOf(emptySet<Long>()) }
    var bulkRemoveOpen by rememberSaveable { mutableStateOf(false) }
    var familyLabelOpen by rememberSaveable { mutableStateOf(false) }

    // Turns on selection, optionally preselecting one photo.
    fun enterSelectMode(initialId: Long?) {
        selectMode = true
        if (initialId != null) {
            // A long-press while already selecting keeps the earlier picks and adds this one.
            selectedIds = selectedIds + initialId
        }
    }

    // A blank or whitespace-only name falls back to the generic label.
    val displayName = state.personName.ifBlank { stringResource(R.string.people_person) }

    // The remove action is disabled while nothing is selected, and its label carries the current
    // count. Cancelling empties the selection, so the next entry starts from nothing. The header
    // action stays visible only for an UNKNOWN person whose action title is non-blank.
    PhotoGridScreen(
        title = displayName,
        photos = state.photos,
        isLoading = state.isLoading,
        emptyTitle = stringResource(R.string.people_no_photos_title),
        emptyBody = stringResource(R.string.people_no_photos_body),
        onPhotoClick = { photo ->
            if (selectMode) {
                // A tap in selection mode toggles membership. For example, {3, 7} becomes {3} when
                // 7 is tapped, and {3, 7} again on a second tap.
                selectedIds = if (selectedIds.contains(photo.id)) {
                    selectedIds - photo.id
                } else {
                    selectedIds + photo.id
                }
            } else {
                // A tap opens the photo only outside selection mode.
                viewModel.openPhoto(photo.id)
            }
        },
        selectionMode = selectMode,
        isPhotoSelected = { photo -> selectedIds.contains(photo.id) },
        onPhotoLongPress = { photo ->
            enterSelectMode(photo.id)
        },
        onPhotoSelectedChange = { id, selected ->
            selectedIds = if (selected) selectedIds + id else selectedIds - id
        },
        selectionActionTitle = stringResource(R.string.people_remove_n_photos, selectedIds.size),
        selectionActionEnabled = selectedIds.isNotEmpty(),
        onSelectionActionClick = { bulkRemoveOpen = true },
        onCancelSelection = {
            selectMode = false
            selectedIds = emptySet()
        },
        actionTitle = state.actionTitle,
        showActionAlways = state.kind == PersonKind.UNKNOWN && state.actionTitle.isNotBlank(),
        onActionClick = { familyLabelOpen = true },
        menuItems = listOf(
            OverflowMenuItem(stringResource(R.string.people_rename)) {
                // The field is refilled from the current name on every open, so edits left from a
                // dismissed dialog are dropped.
                renameText = state.personName
                renameOpen = true
            },
            OverflowMenuItem(stringResource(R.string.people_select_photos)) {
                // Unlike a long-press, this preselects nothing and keeps any existing selection.
                selectMode = true
            },
            OverflowMenuItem(stringResource(R.string.people_remove_person_photos)) {
                viewModel.confirmRemoveAll()
            },
            OverflowMenuItem(stringResource(R.string.people_delete_person)) {
                viewModel.confirmDelete()
            },
        ),
        modifier = Modifier.semantics { contentDescription = "person_detail_screen" },
        onBack = viewModel::openPeople,
        headerContent = {
            Column {
                if (state.isSharedWithSpouse) {
                    Row(
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            imageVector = Icons.Default.People,
                            contentDescription = null,
                            tint = SysaTraColors.primary,
                            modifier = Modifier.size(16.dp),
                        )
                        Text(
                            text = stringResource(R.string.people_shared_with_spouse),
                            color = SysaTraColors.textSecondary,
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.padding(start = 8.dp),
                        )
                    }
                }

                state.actionStatusText?.let { text ->
                    Text(
                        text = text,
                        color = SysaTraColors.textSecondary,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                    )
                }

                // Sends the wanted end state, the negation of the current flag, rather than a
                // toggle command.
                TextButton(
                    onClick = { viewModel.onShareToggleRequested(!state.isSharedWithFamily) },
                ) {
                    Text(
                        text = stringResource(
                            if (state.isSharedWithFamily) {
                                R.string.people_stop_sharing
                            } else {
                                R.string.people_share_with_family
                            },
                        ),
                    )
                }

                // The banner shows only for a positive count, so zero hides it.
                if (state.unseenCount > 0) {
                    Surface {
                        Row(
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                text = stringResource(
                                    R.string.people_unseen_new_photos,
                                    state.unseenCount,
                                ),
                                color = SysaTraColors.textPrimary,
                                fontWeight = FontWeight.SemiBold,
                                modifier = Modifier.weight(1f),
                            )
                            Text(
                                text = stringResource(R.string.people_view),
                                color = SysaTraColors.primary,
                            )
                        }
                    }
                }
            }
        },
    )

    // The dialog is driven by the request held in the view model, not by a local flag. It stays up
    // until that request is cleared.
    state.bulkRemove?.let { request ->
        BulkRemoveDialog(
            request = request,
            onConfirm = { confirmed ->
                bulkRemoveOpen = true
                viewModel.confirmBulkRemove(confirmed)
            },
            onDismiss = {
                bulkRemoveOpen = false
                viewModel.dismissBulkRemove()
            },
        )
    }

    if (renameOpen) {
        SysaTraPopup(
            onDismissRequest = { renameOpen = false },
            maxWidth = 340.dp,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(SysaTraColors.background, MaterialTheme.shapes.medium)
                    .padding(20.dp),
            ) {
                Text(
                    text = stringResource(R.string.people_rename),
                    style = MaterialTheme.typography.titleMedium,
                )
                OutlinedTextField(
                    value = renameText,
                    onValueChange = { renameText = it },
                    label = { Text(stringResource(R.string.people_name)) },
                    singleLine = true,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 12.dp),
                )
                // Save is enabled only when the trimmed text is non-empty, so "   " cannot be
                // saved. The trimmed value is what gets stored: "  Home  " becomes "Home".
                SysaTraPrimaryButton(
                    enabled = renameText.trim().isNotEmpty(),
                    onClick = {
                        viewModel.rename(renameText.trim())
                        renameOpen = false
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(stringResource(R.string.people_save))
                }
            }
        }
    }

}
