package com.sysatra.feature.people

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
    val uiState by model.uiState.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    // This starts from the current ids so the first frame already shows the highlight, before the
    // effect below runs.
    var activeHighlightIds by remember { mutableStateOf(uiState.highlightMediaIds) }

    // Highlight the given photos for a few seconds, then clear the highlight.
    LaunchedEffect(uiState.highlightMediaIds) {
        // A new highlightMediaIds value cancels the pending delay and restarts the three-second
        // timer. An equal set does not restart it.
        activeHighlightIds = uiState.highlightMediaIds
        if (uiState.highlightMediaIds.isNotEmpty()) {
            delay(3_000)
            activeHighlightIds = emptySet()
        }
    }

    val toastText = uiState.toast?.let { peopleToastText(it) }
    val saveErrorText = uiState.saveError?.let { peopleSaveErrorText(it) }
    val viewerOpen = uiState.viewerPhotoId != null
    // The viewer dialog shows toasts itself; only use the snackbar while it is closed.
    LaunchedEffect(toastText, viewerOpen) {
        // Keying on viewerOpen makes a toast that arrived while the viewer was open show here once
        // it closes. If the viewer opens or the text changes during showSnackbar, this effect is
        // cancelled and clearToast is skipped, so the toast stays pending.
        if (viewerOpen) return@LaunchedEffect
        if (toastText != null) {
            snackbarHostState.showSnackbar(toastText)
            // This runs only after showSnackbar returns, so the toast is cleared only once the
            // snackbar has finished.
            model.clearToast()
        }
    }

    // This is rebuilt when the highlight clears, so highlighted cells return to normal after the
    // timer.
    val photoSections = remember(uiState.photos, activeHighlightIds) {
        listOf(
            toPhotoGridSection(
                photos = uiState.photos,
                highlightedIds = activeHighlightIds,
            ),
        )
    }
    val gridState = rememberLazyGridState()
    // Prefetch items follow the section and item order, which matches the grid order.
    val prefetchItems = remember(photoSections) {
        photoSections.flatMap { section -> section.items.map { it.toThumbnailPrefetchItem() } }
    }

    ObserveGridThumbnailPrefetch(
        gridState = gridState,
        items = prefetchItems,
        scope = "person-detail",
    )

    var showGroupDialog by remember { mutableStateOf(false) }
    // The draft resets whenever the group's display name changes, including when the group first
    // loads. Edits survive other recompositions.
    var groupNameDraft by remember(uiState.group?.displayName) {
        mutableStateOf(uiState.group?.displayName.orEmpty())
    }
    // These survive configuration changes. The menu, dialog and bulk-remove flags below reset.
    var isSelectMode by rememberSaveable { mutableStateOf(false) }
    var selectedMediaIds by rememberSaveable { mutableStateOf(emptySet<Long>()) }
    var showMenu by remember { mutableStateOf(false) }
    var exitSelectAfterBulkRemove by remember { mutableStateOf(false) }

    // Leave select mode once a confirmed bulk removal has finished.
    LaunchedEffect(uiState.bulkRemoveCandidates) {
        // The flag is set only on confirm and cleared on dismiss, so dismissing the sheet keeps
        // select mode and the current selection.
        if (exitSelectAfterBulkRemove && uiState.bulkRemoveCandidates == null) {
            exitSelectAfterBulkRemove = false
            isSelectMode = false
            selectedMediaIds = emptySet()
        }
    }

    ObserveGridScrollForPerformanceGate(gridState)

    // Scroll to the first highlighted photo.
    LaunchedEffect(uiState.highlightMediaIds, uiState.photos) {
        if (uiState.highlightMediaIds.isEmpty()) return@LaunchedEffect

        // The index is the position in uiState.photos, the list the single grid section is built
        // from. Keying on photos retries the scroll when the target arrives after the highlight
        // ids. No match means no scroll.
        val targetIndex = uiState.photos.indexOfFirst { it.mediaId in uiState.highlightMediaIds }
        if (targetIndex >= 0) {
            gridState.animateScrollToItem(targetIndex)
        }
    }

    val groupName = uiState.group?.displayName.orEmpty()
    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            topBarContent(
                groupName = groupName,
                photoCount = uiState.photos.size,
                selectedCount = selectedMediaIds.size,
                isSelectMode = isSelectMode,
                showMenu = showMenu,
                onNavigateBack = onNavigateBack,
                onGroupSelected = onGroupSelected,
                onEnterSelect = {
                    isSelectMode = true
                    selectedMediaIds = emptySet()
                },
                onClearSelection = {
                    isSelectMode = false
                    selectedMediaIds = emptySet()
                },
                onShowMenuChange = { showMenu = it },
                onAddMore = {
                    info("person_detail_add_more_tapped", "groupId" to groupName)
                    model.openAddMore()
                },
                onRenamePerson = {
                    showGroupDialog = true
                },
            )
        },
        bottomBar = {
            bottomBarContent(
                isSelectMode = isSelectMode,
                selectedMediaIds = selectedMediaIds,
                onShare = {
                    info("person_detail_share_tap", "count" to selectedMediaIds.size)
                    if (selectedMediaIds.isNotEmpty() && !model.shareWithPersonIfOnboarded()) {
                        // This is reached only with a non-empty selection and when
                        // shareWithPersonIfOnboarded returns false. With nothing selected, the
                        // model is not called.
                        onPhotosSelected(selectedMediaIds.toList())
                    }
                },
                onRemove = {
                    info(
                        "person_detail_remove_selected_tapped",
                        "groupId" to groupName,
                        "selectedCount" to selectedMediaIds.size,
                    )
                    model.requestBulkRemove(selectedMediaIds)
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
                    // A new set is built instead of changing the old one, so the state write is
                    // seen as a change. The linked set keeps tap order. A second tap on the same
                    // id removes it.
                    addAll(selectedMediaIds)
                    if (mediaId in this) remove(mediaId) else add(mediaId)
                }.also { selectedMediaIds = it }
            },
            onEnterSelectMode = {
                isSelectMode = true
                selectedMediaIds = emptySet()
            },
            onOpenPhoto = model::openViewer,
            onFaceFixTap = model::openAddMore,
        )
    }

    uiState.addMoreSheet?.let { sheet ->
        AddMorePhotosSheet(
            personName = groupName,
            sheet = sheet,
            onConfirm = model::confirmAddMore,
            onDismiss = model::dismissAddMore,
        )
    }

    // Confirm is disabled while bulkRemoveBusy is true.
    uiState.bulkRemoveCandidates?.let { candidates ->
        PersonBulkRemoveSheet(
            personName = groupName,
            photos = candidates,
            isPrimaryEnabled = !uiState.bulkRemoveBusy,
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

    // The dialog shows only while a group exists. If the group goes null, showGroupDialog stays
    // true and the dialog reappears when the group returns.
    if (showGroupDialog && uiState.group != null) {
        Dialog(onDismissRequest = { showGroupDialog = false }) {
            // The draft is trimmed before renameGroup. Blank names are not checked here.
            groupDialogContent(
                groupNameDraft = groupNameDraft,
                onGroupNameChange = { groupNameDraft = it },
                onDismiss = { showGroupDialog = false },
                onConfirm = {
                    model.renameGroup(groupNameDraft.trim())
                    showGroupDialog = false
                },
            )
        }
    }

    uiState.viewerPhotoId?.let { viewerPhotoId ->
        Dialog(
            onDismissRequest = model::dismissViewer,
            properties = DialogProperties(
                usePlatformDefaultWidth = false,
            ),
        ) {
            // The viewer gets the toast text because the snackbar effect above stays idle while it
            // is open.
            viewerDialogContent(
                personName = groupName,
                viewerPhotoId = viewerPhotoId,
                toastText = toastText,
                onNext = model::nextPhoto,
                onPrevious = model::previousPhoto,
                onDismiss = model::dismissViewer,
                onShare = model::sharePendingPhoto,
                onRemove = { photo: PersonDetailPhoto -> model.requestRemove(photo.mediaId) },
                onDismissPendingRemove = model::dismissPendingRemove,
                onConfirmPendingRemove = model::confirmPendingRemove,
                onOpenAlbum = { photo: PersonDetailPhoto ->
                    model.openAlbum(photo)
                    onOpenAlbum()
                },
            )
        }
    }
}
