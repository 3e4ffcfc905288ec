/*
 * Shows one person group's photos in a grid, with a select mode for sharing or bulk removal, a
 * photo viewer dialog, a rename dialog and several bottom sheets. Data comes from the view model's
 * uiState, collected in a lifecycle-aware way. Short-lived UI state such as the selection, select
 * mode and dialog flags lives in remember or rememberSaveable holders, and user actions go back to
 * the view model's methods. Several LaunchedEffect blocks react to state changes to time out
 * highlights, show toasts, scroll to highlighted photos and leave select mode after a bulk
 * removal. The private helpers build the bars, the body and the rename dialog.
 */
package com.sysatra.feature.people

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddPhotoAlternate
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.sysatra.core.design.theme.SysaTraPrimaryButton
import com.sysatra.feature.common.PhotoGridSection
import com.sysatra.feature.common.SectionedPhotoGrid
import com.sysatra.feature.common.photoGridSelectionTitle
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.common.ObserveGridScrollForPerformanceGate
import com.sysatra.feature.common.ObserveGridThumbnailPrefetch
import com.sysatra.feature.common.toThumbnailPrefetchItem
import kotlinx.coroutines.delay

@Composable
fun PersonDetailScreen(
    onNavigateBack: () -> Unit,
    onPhotosSelected: (List<Long>) -> Unit = {},
    onOpenAlbum: () -> Unit = {},
    onGroupSelected: (String) -> Unit = {},
    modifier: Modifier = Modifier,
    model: PersonDetailViewModel = hiltViewModel(),
) {
    // The State holder is kept as well as the delegated value because the holder itself is passed
    // to the top bar as state.
    val uiStateHolder = model.uiState.collectAsStateWithLifecycle()
    val uiState by uiStateHolder
    val snackbarHostState = remember { SnackbarHostState() }
    // A local copy of the highlight set, so the highlight can be cleared after a delay without
    // changing the view model's state.
    var activeHighlightIds by remember { mutableStateOf(uiState.highlightMediaIds) }

    // Highlight the given photos for a few seconds, then clear the highlight.
    LaunchedEffect(uiState.highlightMediaIds) {
        activeHighlightIds = uiState.highlightMediaIds
        if (uiState.highlightMediaIds.isNotEmpty()) {
            delay(3_000)
            activeHighlightIds = emptySet()
        }
    }

    // Null toast or save error means nothing to show; otherwise the value is turned into display
    // text.
    val toastText = uiState.toast?.let { peopleToastText(it) }
    val saveErrorText = uiState.saveError?.let { peopleSaveErrorText(it) }
    val viewerOpen = uiState.viewerPhotoId != null
    // The viewer dialog shows toasts itself; only use the snackbar while it is closed.
    LaunchedEffect(toastText, viewerOpen) {
        if (viewerOpen) return@LaunchedEffect
        if (toastText != null) {
            snackbarHostState.showSnackbar(toastText)
            model.clearToast()
        }
    }

    // The grid always gets a single section, and it is rebuilt only when the photos or the local
    // highlight set change.
    val photoSections = remember(uiState.photos, activeHighlightIds) {
        listOf(
            uiState.photos.toPhotoGridSection(
                highlightIds = activeHighlightIds,
            ),
        )
    }
    val gridState = rememberLazyGridState()
    // Recomputed whenever photoSections changes, so a highlight change also rebuilds the prefetch
    // list.
    val prefetchItems = remember(photoSections) {
        photoSections.flatMap { section -> section.items.map { it.toThumbnailPrefetchItem() } }
    }

    ObserveGridThumbnailPrefetch(
        gridState = gridState,
        items = prefetchItems,
        owner = "person-detail",
    )

    // The MutableState objects are kept next to their delegates because the top bar receives the
    // objects themselves and can write to them.
    val showGroupDialogState = remember { mutableStateOf(false) }
    var showGroupDialog by showGroupDialogState
    // Keyed on the group's display name, so after a rename the draft resets to the new name and
    // any unsaved edit is dropped. A null group gives an empty draft.
    var groupNameDraft by remember(uiState.group?.displayName) {
        mutableStateOf(uiState.group?.displayName.orEmpty())
    }
    // rememberSaveable keeps select mode and the selection across configuration changes, unlike
    // the plain remember flags around them.
    val selectModeState = rememberSaveable { mutableStateOf(false) }
    var isSelectMode by selectModeState
    val selectedIdsState = rememberSaveable { mutableStateOf(emptySet<Long>()) }
    var selectedMediaIds by selectedIdsState
    val showMenuState = remember { mutableStateOf(false) }
    // Set to true when the user confirms in the bulk-remove sheet and set to false on dismiss; the
    // effect below reads it.
    var exitSelectAfterBulkRemove by remember { mutableStateOf(false) }

    // Leave select mode once a confirmed bulk removal has finished.
    LaunchedEffect(uiState.bulkRemoveCandidates) {
        // Select mode is left only when a confirm happened and the candidates have since become
        // null. A plain dismissal leaves the flag false, so the selection is kept.
        if (exitSelectAfterBulkRemove && uiState.bulkRemoveCandidates == null) {
            exitSelectAfterBulkRemove = false
            isSelectMode = false
            selectedMediaIds = emptySet()
        }
    }

    ObserveGridScrollForPerformanceGate(gridState)

    // Scroll to the first highlighted photo.
    LaunchedEffect(uiState.highlightMediaIds, uiState.photos) {
        // Nothing to scroll to without highlights. This effect also reruns when photos change, so
        // a highlighted photo that loads later is still reached.
        if (uiState.highlightMediaIds.isEmpty()) return@LaunchedEffect

        // Uses the photo's position in uiState.photos as the grid index, taking the first match in
        // list order. For example, photos [3, 8, 12] with highlights {12, 8} give index 1.
        val targetIndex = uiState.photos.indexOfFirst { it.mediaId in uiState.highlightMediaIds }
        if (targetIndex >= 0) {
            gridState.animateScrollToItem(targetIndex)
        }
    }

    // An empty string when there is no group. It is used for the title, the logs and the sheets.
    val groupName = uiState.group?.displayName.orEmpty()
    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            PersonDetailTopBar(
                selectedCount = selectedMediaIds.size,
                totalCount = uiState.photos.size,
                displayName = groupName,
                selectMode = selectModeState,
                selectedIds = selectedIdsState,
                state = uiStateHolder,
                onBack = onNavigateBack,
                menuExpanded = showMenuState,
                viewModel = model,
                onAddToFavorites = { onOpenAlbum() },
                showDeleteGroupConfirm = showGroupDialogState,
                onBrowseAlbum = { onGroupSelected(groupName) },
            )
        },
        bottomBar = {
            bottomBarContent(
                isSelectMode = isSelectMode,
                selectedMediaIds = selectedMediaIds,
                onShare = {
                    info("person_detail_share_tap", "count" to selectedMediaIds.size)
                    if (selectedMediaIds.isNotEmpty()) {
                        // Selection is logged even when empty, but only a non-empty selection is
                        // passed on. The list follows the set's iteration order.
                        onPhotosSelected(selectedMediaIds.toList())
                    }
                },
                onRemove = {
                    info(
                        "person_detail_remove_selected_tapped",
                        "groupId" to groupName,
                        "selectedCount" to selectedMediaIds.size,
                    )
                    model.requestRemoveSelectedPhotos(selectedMediaIds)
                },
            )
        },
        snackbarHost = {
            snackbarHostContent(
                snackbarHostState = snackbarHostState,
            )
        },
        containerColor = SysaTraColors.background,
    ) { padding ->
        scaffoldContent(
            padding = padding,
            uiState = uiState,
            saveErrorText = saveErrorText,
            isSelectMode = isSelectMode,
            selectedMediaIds = selectedMediaIds,
            photoSections = photoSections,
            gridState = gridState,
            onSaveErrorDismiss = model::clearSaveError,
            onSelectPhoto = { mediaId ->
                linkedSetOf<Long>().apply {
                    // A new LinkedHashSet is built each time, so the state gets a new value, and
                    // membership is toggled. For example, {4, 9} tapped on 9 becomes {4}, and then
                    // tapped on 2 becomes {4, 2}.
                    addAll(selectedMediaIds)
                    if (mediaId in this) remove(mediaId) else add(mediaId)
                }.also { selectedMediaIds = it }
            },
            onEnterSelectMode = {
                isSelectMode = true
                selectedMediaIds = emptySet()
            },
            onOpenPhoto = model::openPhoto,
            onFaceFixTap = model::startAddMore,
        )
    }

    // The add-more sheet is shown whenever the view model exposes sheet state, and its confirm and
    // dismiss go straight to the model.
    uiState.addMoreSheet?.let { sheet ->
        AddMorePhotosSheet(
            displayName = groupName,
            state = sheet,
            onConfirm = model::confirmAddMore,
            onDismiss = model::dismissAddMore,
        )
    }

    // Confirmation is disabled while bulkRemoveBusy is true. The flag is set before
    // confirmBulkRemove so the effect above sees it once the candidates clear.
    uiState.bulkRemoveCandidates?.let { candidates ->
        PersonBulkRemoveSheet(
            displayName = groupName,
            candidates = candidates,
            canConfirm = !uiState.bulkRemoveBusy,
            onConfirm = { selected ->
                info(
                    "person_detail_remove_confirm_tapped",
                    "selectedCount" to selected.size,
                )
                exitSelectAfterBulkRemove = true
                model.confirmBulkRemove(selected)
            },
            onDismiss = {
                info("person_detail_remove_sheet_dismissed")
                exitSelectAfterBulkRemove = false
                model.dismissBulkRemove()
            },
        )
    }

    if (uiState.showShareOnboarding) {
        PersonShareOnboardingSheet(
            onConfirm = model::confirmShareOnboarding,
            onDismiss = model::dismissShareOnboarding,
        )
    }

    // Needs both the local flag and a loaded group. If the group goes null while the flag is true,
    // the dialog is hidden but the flag stays set.
    if (showGroupDialog && uiState.group != null) {
        Dialog(onDismissRequest = { showGroupDialog = false }) {
            groupDialogContent(
                groupNameDraft = groupNameDraft,
                onGroupNameChange = { groupNameDraft = it },
                onDismiss = { showGroupDialog = false },
                onConfirm = {
                    model.rename(groupNameDraft.trim())
                    showGroupDialog = false
                },
            )
        }
    }

    // The viewer is a full-width dialog, not bounded by the platform's default dialog width.
    // Dismissing it is handled by the model.
    uiState.viewerPhotoId?.let { viewerPhotoId ->
        Dialog(
            onDismissRequest = model::dismissViewer,
            properties = DialogProperties(
                usePlatformDefaultWidth = false,
            ),
        ) {
            PersonDetailViewerContent(
                model = model,
                personName = groupName,
                personId = null,
                title = groupName,
                onDone = onNavigateBack,
            )
        }
    }
}

/**
 * Logs the event name followed by space-separated key=value pairs. For example, info("x", "count"
 * to 2) logs "x count=2"; with no fields joinToString returns just the prefix, "x ".
 */
private fun info(event: String, vararg fields: Pair<String, Any?>) {
    Log.i("PersonDetail", fields.joinToString(prefix = "$event ", separator = " ") { "${it.first}=${it.second}" })
}

/**
 * Builds a top app bar from plain values and callbacks. In select mode the title shows the
 * selection count and the navigation slot becomes Cancel. Otherwise it shows the group name or a
 * fallback title with a back icon. The overflow menu appears only outside select mode and only
 * when groupName is not empty. Every menu item first closes the menu through
 * onShowMenuChange(false) and then runs its action.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun topBarContent(
    groupName: String,
    photoCount: Int,
    selectedCount: Int,
    isSelectMode: Boolean,
    showMenu: Boolean,
    onNavigateBack: () -> Unit,
    onGroupSelected: (String) -> Unit,
    onEnterSelect: () -> Unit,
    onClearSelection: () -> Unit,
    onShowMenuChange: (Boolean) -> Unit,
    onAddMore: () -> Unit,
    onRenamePerson: () -> Unit,
) {
    TopAppBar(
        title = {
            Text(
                text = if (isSelectMode) {
                    photoGridSelectionTitle(selectedCount, photoCount, groupName)
                } else {
                    // A group with an empty name falls back to the generic detail title.
                    groupName.ifEmpty { stringResource(R.string.people_detail_title) }
                },
                fontWeight = FontWeight.SemiBold,
            )
        },
        navigationIcon = {
            if (isSelectMode) {
                TextButton(onClick = onClearSelection, content = personDetailCancelText)
            } else {
                IconButton(onClick = onNavigateBack, content = personDetailBackIcon)
            }
        },
        actions = {
            if (!isSelectMode && groupName.isNotEmpty()) {
                Box {
                    PeopleEllipsisCircleButton(
                        onClick = { onShowMenuChange(true) },
                        cd = stringResource(R.string.people_cd_more),
                    )
                    PeopleOverflowDropdownMenu(expanded = showMenu, onDismiss = { onShowMenuChange(false) }) {
                        // Select is offered only when there are photos to select.
                        if (photoCount > 0) {
                            PeopleOverflowMenuItem(
                                stringResource(R.string.people_select),
                                onClick = { onShowMenuChange(false); onEnterSelect() },
                                leadingIcon = Icons.Outlined.CheckCircle,
                            )
                        }
                        PeopleOverflowMenuItem(
                            stringResource(R.string.people_add_more_title),
                            onClick = { onShowMenuChange(false); onAddMore() },
                            leadingIcon = Icons.Outlined.AddPhotoAlternate,
                        )
                        PeopleOverflowMenuItem(
                            stringResource(R.string.people_rename),
                            onClick = { onShowMenuChange(false); onRenamePerson() },
                            leadingIcon = Icons.Outlined.Edit,
                        )
                        PeopleOverflowMenuItem(
                            stringResource(R.string.people_browse_album),
                            onClick = { onShowMenuChange(false); onGroupSelected(groupName) },
                            leadingIcon = Icons.Outlined.PhotoLibrary,
                        )
                    }
                }
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = SysaTraColors.background),
    )
}

@Composable
private fun bottomBarContent(
    isSelectMode: Boolean,
    selectedMediaIds: Set<Long>,
    onShare: () -> Unit,
    onRemove: () -> Unit,
) {
    // Outside select mode this emits nothing, so the Scaffold has no bottom bar.
    if (!isSelectMode) return
    val hasSelection = selectedMediaIds.isNotEmpty()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(SysaTraColors.surface)
            .navigationBarsPadding()
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Share takes the remaining width. Both actions are disabled while nothing is selected.
        SysaTraPrimaryButton(onClick = onShare, modifier = Modifier.weight(1f), enabled = hasSelection) {
            Text(stringResource(R.string.people_share_with_family))
        }
        TextButton(onClick = onRemove, enabled = hasSelection) {
            Text(stringResource(R.string.people_remove_photos), color = SysaTraColors.primary)
        }
    }
}

@Composable
private fun snackbarHostContent(snackbarHostState: SnackbarHostState) {
    SnackbarHost(hostState = snackbarHostState)
}

@Composable
private fun scaffoldContent(
    padding: PaddingValues,
    uiState: PersonDetailUiState,
    saveErrorText: String?,
    isSelectMode: Boolean,
    selectedMediaIds: Set<Long>,
    photoSections: List<PhotoGridSection>,
    gridState: LazyGridState,
    onSaveErrorDismiss: () -> Unit,
    onSelectPhoto: (Long) -> Unit,
    onEnterSelectMode: () -> Unit,
    onOpenPhoto: (Long) -> Unit,
    onFaceFixTap: () -> Unit,
) {
    // Applies the Scaffold's inner padding so content stays clear of the top and bottom bars.
    Column(modifier = Modifier.fillMaxSize().padding(padding)) {
        // The save error sits above the content and is dismissed by tapping it.
        if (saveErrorText != null) {
            Text(
                text = saveErrorText,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onSaveErrorDismiss)
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                color = SysaTraColors.error,
            )
        }
        when {
            // Branch order matters. The spinner shows only while loading with no photos, so a
            // reload keeps an existing grid visible. A null group is checked before the
            // empty-photos case, so a missing group shows the not-found text rather than the empty
            // state.
            uiState.isLoading && uiState.photos.isEmpty() ->
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            uiState.group == null ->
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(stringResource(R.string.people_detail_not_found), color = SysaTraColors.textSecondary)
                }
            // Tapping the empty state calls onFaceFixTap, which the screen wires to startAddMore.
            uiState.photos.isEmpty() ->
                Box(Modifier.fillMaxSize().clickable(onClick = onFaceFixTap), contentAlignment = Alignment.Center) {
                    Text(stringResource(R.string.people_no_photos), color = SysaTraColors.textSecondary)
                }
            else ->
                SectionedPhotoGrid(
                    sections = photoSections,
                    onPhotoClick = { cell -> if (isSelectMode) onSelectPhoto(cell.id) else onOpenPhoto(cell.id) },
                    modifier = Modifier.fillMaxSize(),
                    isSelecting = isSelectMode,
                    selectedIds = selectedMediaIds,
                    onPhotoLongClick = { cell ->
                        if (!isSelectMode) onEnterSelectMode()
                        onSelectPhoto(cell.id)
                    },
                    onPhotoSelectToggle = { cell -> onSelectPhoto(cell.id) },
                    gridState = gridState,
                )
        }
    }
}

@Composable
private fun groupDialogContent(
    groupNameDraft: String,
    onGroupNameChange: (String) -> Unit,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // The rename dialog body, with a rounded surface holding the title, a single-line name field
    // and the Cancel and Save buttons.
    Surface(shape = RoundedCornerShape(16.dp), color = SysaTraColors.surface) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(stringResource(R.string.people_rename), fontWeight = FontWeight.SemiBold)
            OutlinedTextField(
                value = groupNameDraft,
                onValueChange = onGroupNameChange,
                label = displayNameLabel,
                singleLine = true,
            )
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                TextButton(onClick = onDismiss, content = personDetailCancelText)
                // Save passes no value: the caller reads its own draft, trims it and closes the
                // dialog.
                TextButton(onClick = onConfirm) { saveText() }
            }
        }
    }
}
