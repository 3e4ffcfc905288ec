/*
 * Builds the top bar, overflow menu, selection bottom bar and photo viewer wrapper for the detail
 * screen of one person's photos. State is held in Compose MutableState objects that the caller
 * creates and passes down: select mode, selected media ids, the menu-expanded flag and a dialog
 * flag. Small helper functions read and write these. The overflow "Select" item starts select mode
 * with an empty set. The top bar's select-all button fills or clears the set, Cancel clears it and
 * leaves select mode, and the bottom bar publishes or removes the selected photos. Each menu item
 * reads the current PersonDetailUiState and forwards actions to PersonDetailViewModel or to caller
 * callbacks.
 */
package com.sysatra.feature.people

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.common.photoGridSelectAllLabel
import com.sysatra.feature.common.photoGridSelectionTitle
import com.sysatra.feature.people.R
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraPrimaryButton
import com.sysatra.feature.socialpublish.ui.SocialPublishSelectionPrimaryBar
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.res.pluralStringResource
import androidx.hilt.navigation.compose.hiltViewModel
import com.sysatra.feature.common.PhotoGridDragSelectionConfig
import com.sysatra.feature.common.SectionedPhotoGrid
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.filled.People
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.sysatra.core.design.theme.SysaTraPopup
import com.sysatra.feature.timeline.PhotoViewerContext
import com.sysatra.feature.timeline.TimelinePhotoViewerCallbacks
import com.sysatra.feature.timeline.TimelinePhotoViewerScreen
import com.sysatra.feature.timeline.TimelineSearchNearbyHandoff

/**
 * Callback that takes a list of photos; the top bar's themed-album item calls it with the whole
 * current photo list from the UI state.
 */
internal typealias OnAddToFavorites = (List<PersonPhotoItem>) -> Unit

private fun noOpList(items: List<PersonPhotoItem>) {}

private fun noOp() {}

private fun noOpText(text: String) {}

/**
 * Reading value during composition makes the calling composable recompose when the set changes;
 * inside a click lambda it just returns the set as it is at that moment.
 */
private fun selectedIds(state: MutableState<Set<Long>>): Set<Long> = state.value

private fun isFlagSet(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writes the flag directly; the rename menu item uses it to raise whatever dialog flag the caller
 * passed in as renameVisible.
 */
private fun MutableState<Boolean>.setFlag(flag: Boolean) { value = flag }
private fun MutableState<String>.searchQuery(): String = value

private fun newFlagState(): MutableState<Boolean> = mutableStateOf(false)

/**
 * True while the screen is in multi-select; both the top bar and the selection bar branch on it.
 */
private fun isSelectMode(state: MutableState<Boolean>): Boolean = state.value

/**
 * Changes only the mode; the enter and exit helpers below pair it with a selection reset so that
 * mode and selection change together.
 */
private fun MutableState<Boolean>.setMode(active: Boolean) { value = active }
private fun newSelectedIdsState(): MutableState<Set<Long>> = mutableStateOf(emptySet())

private fun MutableState<Set<Long>>.currentSelection(): Set<Long> = value

private fun isMenuExpanded(state: MutableState<Boolean>): Boolean = state.value

private fun MutableState<Boolean>.setExpanded(expanded: Boolean) { value = expanded }
private fun isConfirmShown(state: MutableState<Boolean>): Boolean = state.value

private fun MutableState<Boolean>.setConfirmShown(shown: Boolean) { value = shown }
/**
 * Turns select mode on and replaces, not merges, the selection: initialId 42 gives {42}, and null
 * gives an empty set. Any earlier selection is dropped, and the overflow "Select" item calls this
 * without an id, so it starts empty.
 */
private fun MutableState<Boolean>.enterSelectMode(
    selectedIds: MutableState<Set<Long>>,
    initialId: Long? = null,
) {
    setMode(true)
    setSelectedIds(selectedIds, initialId?.let { setOf(it) } ?: emptySet())
}

/**
 * Clears the selection together with the mode, so the next time select mode opens no stale checks
 * remain; Cancel and a successful publish both end here.
 */
private fun MutableState<Boolean>.exitSelectMode(selectedIds: MutableState<Set<Long>>) {
    setMode(false)
    setSelectedIds(selectedIds, emptySet())
}

@Composable
private fun PersonDetailSnackbar(snackbarHost: SnackbarHostState) {
    SnackbarHost(hostState = snackbarHost)
}

/**
 * Top bar with two layouts keyed on select mode: a selection count title, a select-all toggle and
 * Cancel, or the person's name, a back button and an overflow menu. The overflow menu appears only
 * when the UI state has a group. All state holders belong to the caller, and this composable only
 * reads and writes them.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun PersonDetailTopBar(
    selectedCount: Int,
    totalCount: Int,
    displayName: String,
    selectMode: MutableState<Boolean>,
    selectedIds: MutableState<Set<Long>>,
    state: State<PersonDetailUiState>,
    onBack: () -> Unit,
    menuExpanded: MutableState<Boolean>,
    viewModel: PersonDetailViewModel,
    onAddToFavorites: OnAddToFavorites,
    showDeleteGroupConfirm: MutableState<Boolean>,
    onBrowseAlbum: () -> Unit,
) {
    TopAppBar(
        title = {
            Text(
                text = if (isSelectMode(selectMode)) {
                    // Title built from the selected and total counts plus the name, e.g. 3 of 12
                    // selected.
                    photoGridSelectionTitle(selectedCount, totalCount, displayName)
                } else {
                    // Falls back to the generic detail title when the person has no display name
                    // yet.
                    displayName.ifEmpty { stringResource(R.string.people_detail_title) }
                },
                fontWeight = FontWeight.SemiBold,
            )
        },
        navigationIcon = {
            if (isSelectMode(selectMode)) {
                // Toggles between selecting every photo and clearing the selection.
                val onSelectAll: () -> Unit = remember(selectedIds, selectedCount, totalCount, state) {
                    {
                        // The totalCount > 0 guard matters: with no photos, 0 == 0 would otherwise
                        // count as "all selected". With 5 of 5 selected, a tap clears the set;
                        // with 3 of 5, it selects all 5.
                        val allSelected = selectedCount == totalCount && totalCount > 0
                        // Ids come from the photo list as it is at click time, not from the
                        // counts, so photos loaded after the last recomposition are included.
                        val next = if (allSelected) emptySet() else uiStateOf(state).photos.map { it.mediaId }.toSet()
                        // The lambda is remembered with the counts as keys, so it is rebuilt
                        // whenever they change and never compares stale numbers.
                        setSelectedIds(selectedIds, next)
                    }
                }
                TextButton(onClick = onSelectAll) {
                    Text(
                        text = photoGridSelectAllLabel(selectedCount, totalCount),
                        color = SysaTraColors.primary,
                    )
                }
            } else {
                // The back button exists only outside select mode; in select mode this slot holds
                // the select-all toggle.
                IconButton(onClick = onBack, content = personDetailBackIcon)
            }
        },
        actions = {
            if (isSelectMode(selectMode)) {
                // Cancel goes through exitSelectMode, so leaving also empties the selection
                // instead of only hiding the checkboxes.
                val onExitSelectMode: () -> Unit = remember(selectMode, selectedIds) {
                    { selectMode.exitSelectMode(selectedIds) }
                }
                TextButton(
                    onClick = onExitSelectMode,
                    content = personDetailCancelText,
                )
            } else if (uiStateOf(state).group != null) {
                // The Box anchors the dropdown to the ellipsis button's top-start corner; this
                // branch is reached only when a group exists and select mode is off.
                Box(contentAlignment = Alignment.TopStart) {
                    // Opening sets the shared flag; the dropdown just below reads that same flag
                    // as expanded and clears it on dismiss.
                    val onMoreClick: () -> Unit = remember { { menuExpanded.setExpanded(true) } }
                    PeopleEllipsisCircleButton(onClick = onMoreClick, cd = stringResource(com.sysatra.feature.people.R.string.people_cd_more))
                    PeopleOverflowDropdownMenu(
                        expanded = isMenuExpanded(menuExpanded),
                        onDismiss = remember { { menuExpanded.setExpanded(false) } },
                    ) {
                        // totalCount becomes photoCount, so the "Select" item hides when the list
                        // is empty. The album callback ignores the name it receives and hands all
                        // current photos to onAddToFavorites.
                        PersonDetailOverflowMenuItems(
                            viewModel = viewModel,
                            photoCount = totalCount,
                            isSelectMode = selectMode,
                            selectedIds = selectedIds,
                            onCreateAlbum = { onAddToFavorites(uiStateOf(state).photos) },
                            personName = displayName,
                            uiState = state,
                            overflowMenuExpanded = menuExpanded,
                            renameVisible = showDeleteGroupConfirm,
                            onBrowseAlbum = onBrowseAlbum,
                        )
                    }
                }
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = SysaTraColors.background,
        ),
    )
}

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
    onBrowseAlbum: () -> Unit,
) {
    // The two sort items act as a radio pair: selected compares each option with the current
    // sortDirection, so exactly one shows as chosen.
    PeopleOverflowSectionLabel(stringResource(R.string.people_sort_section))
    PeopleOverflowMenuItem(
        stringResource(R.string.people_sort_taken_newest),
        onClick = {
            overflowMenuExpanded.setExpanded(false)
            viewModel.setSortDirection(PhotoTakenSortDirection.NewestFirst)
        },
        selected = uiStateOf(uiState).sortDirection == PhotoTakenSortDirection.NewestFirst,
    )
    PeopleOverflowMenuItem(
        stringResource(R.string.people_sort_taken_oldest),
        onClick = {
            overflowMenuExpanded.setExpanded(false)
            viewModel.setSortDirection(PhotoTakenSortDirection.OldestFirst)
        },
        selected = uiStateOf(uiState).sortDirection == PhotoTakenSortDirection.OldestFirst,
    )
    PeopleOverflowDivider()
    // "Select" is offered only when there is at least one photo, since select mode on an empty
    // grid would have nothing to pick.
    if (photoCount > 0) {
        PeopleOverflowMenuItem(
            stringResource(R.string.people_select),
            onClick = {
                overflowMenuExpanded.setExpanded(false)
                isSelectMode.enterSelectMode(selectedIds)
            },
            leadingIcon = Icons.Outlined.CheckCircle,
        )
    }
    // Closes the menu, then asks the view model to start the add-more flow.
    PeopleOverflowMenuItem(
        stringResource(R.string.people_add_more_title),
        onClick = {
            overflowMenuExpanded.setExpanded(false)
            viewModel.startAddMore()
        },
        leadingIcon = Icons.Outlined.AddPhotoAlternate,
    )
    // Passes the person's name to onCreateAlbum; what is built from it is up to the caller.
    PeopleOverflowMenuItem(
        stringResource(R.string.people_create_themed_album),
        onClick = {
            overflowMenuExpanded.setExpanded(false)
            onCreateAlbum(personName)
        },
        leadingIcon = Icons.Outlined.PhotoLibrary,
    )
    PeopleOverflowMenuItem(
        stringResource(R.string.people_rename),
        onClick = {
            overflowMenuExpanded.setExpanded(false)
            renameVisible.setFlag(true)
        },
        leadingIcon = Icons.Outlined.Edit,
    )
    // Label, icon and request all come from isSharedWithFamily. When shared, it shows "stop
    // sharing" with a check and requests false; when not shared, it shows the share label with the
    // people icon and requests true. selected stays false, so it never renders as a checked
    // option.
    PeopleOverflowMenuItem(
        stringResource(if (uiStateOf(uiState).isSharedWithFamily) R.string.people_stop_sharing else R.string.people_share_with_family),
        onClick = {
            overflowMenuExpanded.setExpanded(false)
            viewModel.onShareToggleRequested(!uiStateOf(uiState).isSharedWithFamily)
        },
        leadingIcon = if (uiStateOf(uiState).isSharedWithFamily) Icons.Filled.Check else Icons.Outlined.People,
        selected = false,
    )
    // Closes the menu, then delegates browsing to the caller's onBrowseAlbum.
    PeopleOverflowMenuItem(
        stringResource(R.string.people_browse_album),
        onClick = {
            overflowMenuExpanded.setExpanded(false)
            onBrowseAlbum()
        },
        leadingIcon = Icons.Outlined.PhotoLibrary,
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
    // Renders nothing unless select mode is on and the person has a name, so unnamed people get no
    // selection bar even while selecting.
    if (isSelectMode(isSelectMode) && personName.isNotEmpty()) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(SysaTraColors.surface)
                .navigationBarsPadding(),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top,
        ) {
            // Both buttons disable at zero; the count comes from the caller, not from the set
            // here.
            val hasSelection = selectedCount > 0
            SocialPublishSelectionPrimaryBar(
                onPublish = {
                    if (selectedIds(selectedIds).isNotEmpty()) {
                        // Re-checks the real set at click time, then takes a list snapshot before
                        // exitSelectMode clears it; reversing these two steps would publish an
                        // empty list.
                        onPublishSelected(selectedIds(selectedIds).toList())
                        isSelectMode.exitSelectMode(selectedIds)
                    }
                },
                enabled = hasSelection,
            )
            HorizontalDivider(
                color = SysaTraColors.border,
            )
            // Removal hands the current set to the view model and does not leave select mode here,
            // unlike publishing.
            SysaTraPrimaryButton(
                onClick = {
                    viewModel.requestRemoveSelectedPhotos(selectedIds(selectedIds))
                },
                modifier = Modifier
                    .padding(
                        horizontal = 16.dp,
                        vertical = 10.dp,
                    ),
                enabled = hasSelection,
                height = 44,
            ) {
                // Label combines the person's name with the selected count, e.g. a name and 3.
                Text(
                    text = stringResource(R.string.people_not_this_person, personName, selectedCount),
                )
            }
        }
    }
}

// Full-screen photo viewer shown for the person's photos, with avatar and "not this person" actions.
@Composable
internal fun PersonDetailViewerContent(
    model: PersonDetailViewModel,
    personName: String,
    personId: Long?,
    title: String,
    onDone: () -> Unit
) {
    // Photos and the initial photo come from the view model. viewerPhotoId is read once per
    // composition, so the opening photo follows the state that was current when this composed.
    TimelinePhotoViewerScreen(
        photos = model.toTimelinePhotos(),
        initialPhotoId = model.uiState.value.viewerPhotoId,
        onDismiss = model::dismissViewer,
        context = PhotoViewerContext.Normal,
        callbacks = TimelinePhotoViewerCallbacks(
            onOpenNearby = { latitude, longitude ->
                TimelineSearchNearbyHandoff.request(latitude, longitude)
                model.dismissViewer()
                onDone()
            },
            setAsPersonCoverLabel = stringResource(R.string.people_set_as_avatar),
            onSetAsPersonCover = model::setAsPersonCover,
            notThisPersonLabel = stringResource(R.string.people_viewer_not_this_person, personName),
            onNotThisPerson = model::dismissPhotoFromPerson
        ),
        invitedPersonId = personId,
        toolbarTitle = title
    )
}

/**
 * Reading value here during composition subscribes the caller to every state change; inside
 * lambdas it yields the state at the moment of the click.
 */
private fun uiStateOf(state: State<PersonDetailUiState>): PersonDetailUiState = state.value

/**
 * Replaces the whole set. Because mutableStateOf compares values structurally by default, writing
 * an equal set, such as clearing an already empty one, triggers no recomposition.
 */
private fun setSelectedIds(state: MutableState<Set<Long>>, value: Set<Long>) { state.value = value }

private fun setSearchQuery(state: MutableState<String>, value: String) { state.value = value }

private fun setPendingIds(state: MutableState<Set<Long>>, value: Set<Long>) { state.value = value }
