package com.sysatra.feature.people

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.outlined.AddPhotoAlternate
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraPrimaryButton
import com.sysatra.feature.socialpublish.ui.SocialPublishSelectionPrimaryBar

// Items of the overflow dropdown menu; every action closes the menu before it runs.
@Composable
private fun ColumnScope.PersonDetailOverflowMenuItems(
    viewModel: PersonDetailViewModel,
    photoCount: Int,
    isSelectMode: MutableState<Boolean>,
    selectedIds: MutableState<Set<Long>>,
    onCreateAlbum: (String) -> Unit,
    personName: String,
    uiState: State<PersonDetailUiState>,
    overflowMenuExpanded: MutableState<Boolean>,
    renameVisible: MutableState<Boolean>,
) {
    PeopleOverflowSectionLabel(stringResource(R.string.people_sort_section))
    // The sort item that matches the current direction is shown as selected.
    PeopleOverflowMenuItem(
        stringResource(R.string.people_sort_taken_newest),
        onClick = {
            setOverflowMenuExpanded(overflowMenuExpanded, false)
            viewModel.setSortDirection(PhotoTakenSortDirection.NewestFirst)
        },
        selected = uiStateOf(uiState).sortDirection == PhotoTakenSortDirection.NewestFirst,
    )
    PeopleOverflowMenuItem(
        stringResource(R.string.people_sort_taken_oldest),
        onClick = {
            setOverflowMenuExpanded(overflowMenuExpanded, false)
            viewModel.setSortDirection(PhotoTakenSortDirection.OldestFirst)
        },
        selected = uiStateOf(uiState).sortDirection == PhotoTakenSortDirection.OldestFirst,
    )
    PeopleOverflowDivider()
    // "Select" is offered only when the person has at least one photo.
    if (photoCount > 0) {
        PeopleOverflowMenuItem(
            stringResource(R.string.people_select),
            onClick = {
                setOverflowMenuExpanded(overflowMenuExpanded, false)
                enterSelectMode(isSelectMode, selectedIds)
            },
            leadingIcon = Icons.Outlined.CheckCircle,
        )
    }
    PeopleOverflowMenuItem(
        stringResource(R.string.people_add_more_title),
        onClick = {
            setOverflowMenuExpanded(overflowMenuExpanded, false)
            viewModel.startAddMore()
        },
        leadingIcon = Icons.Outlined.AddPhotoAlternate,
    )
    PeopleOverflowMenuItem(
        stringResource(R.string.people_create_themed_album),
        onClick = {
            setOverflowMenuExpanded(overflowMenuExpanded, false)
            onCreateAlbum(personName)
        },
        leadingIcon = Icons.Outlined.PhotoLibrary,
    )
    PeopleOverflowMenuItem(
        stringResource(R.string.people_rename),
        onClick = {
            setOverflowMenuExpanded(overflowMenuExpanded, false)
            setRenameVisible(renameVisible, true)
        },
        leadingIcon = Icons.Outlined.Edit,
    )
    // The label and icon follow the current sharing state. selected stays false, so this item
    // never shows as a checked option.
    PeopleOverflowMenuItem(
        stringResource(if (uiStateOf(uiState).isSharedWithFamily) R.string.people_stop_sharing else R.string.people_share_with_family),
        onClick = {
            setOverflowMenuExpanded(overflowMenuExpanded, false)
            viewModel.onShareToggleRequested(!uiStateOf(uiState).isSharedWithFamily)
        },
        leadingIcon = if (uiStateOf(uiState).isSharedWithFamily) Icons.Filled.Check else Icons.Outlined.People,
        selected = false,
    )
}

// Bottom bar shown while selecting photos of a named person.
@Composable
private fun PersonDetailSelectionBar(
    personName: String,
    isSelectMode: MutableState<Boolean>,
    selectedIds: MutableState<Set<Long>>,
    onPublishSelected: (List<Long>) -> Unit,
    selectedCount: Int,
    viewModel: PersonDetailViewModel,
) {
    // The bar renders only in select mode with a non-empty name. An empty name hides both publish
    // and removal.
    if (isSelectModeActive(isSelectMode) && personName.isNotEmpty()) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(SysaTraColors.surface)
                .navigationBarsPadding(),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top,
        ) {
            // Both actions are enabled from the passed-in selectedCount, not from the size of
            // selectedIds.
            val hasSelection = selectedCount > 0
            SocialPublishSelectionPrimaryBar(
                onPrimaryAction = {
                    if (selectedIdsOf(selectedIds).isNotEmpty()) {
                        // The ids are copied with toList() before exitSelectMode runs, so the
                        // callback gets the selection as it stood at the tap.
                        onPublishSelected(selectedIdsOf(selectedIds).toList())
                        exitSelectMode(isSelectMode, selectedIds)
                    }
                },
                enabled = hasSelection,
            )
            HorizontalDivider(
                color = SysaTraColors.border,
            )
            SysaTraPrimaryButton(
                onClick = {
                    viewModel.requestRemoveSelectedPhotos(selectedIdsOf(selectedIds))
                },
                modifier = Modifier
                    .padding(
                        horizontal = 16.dp,
                        vertical = 10.dp,
                    ),
                enabled = hasSelection,
                height = 44,
            ) {
                // The label is formatted with the person's name and the number of selected photos.
                Text(
                    text = stringResource(R.string.people_not_this_person, personName, selectedCount),
                )
            }
        }
    }
}
