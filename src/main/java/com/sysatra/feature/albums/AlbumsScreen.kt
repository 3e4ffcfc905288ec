/*
 * Shows the albums home tab. It collects the model's UI state and scan progress, and keeps local
 * flags for whichever menu, confirm dialog, sheet or create flow is open. The top bar offers
 * people, a scan status icon that pauses or resumes the scan, the create menu and an overflow
 * menu. The body shows one of three things: a loading skeleton, an error with retry, or the home
 * grid. Overlays are composed after the scaffold and read the same state: the undo bar, the
 * recommendation sheets, the create dialogs and the join sheet. A create flow runs its model
 * preparation call first and then sets createFlow, which picks the dialog.
 */
package com.sysatra.feature.albums

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.People
import androidx.compose.material3.Icon
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sysatra.core.design.components.SysaTraEmptyState
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.model.AlbumDto
import com.sysatra.feature.common.LibraryScanStatusIcon

/** The create flow the home's add button opened; null when none is open. */
private enum class AlbumsCreateFlow { Manual, AI, Event, PersonShare, ImportSystem }

/**
 * The Albums tab: album grid with pinned albums first, AI recommendations, the device-album
 * import banner, create and join entries.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AlbumsScreen(
    onNavigateToAlbumDetail: (AlbumDto) -> Unit,
    onNavigateToAllAlbums: () -> Unit,
    onNavigateToSharedAlbums: () -> Unit,
    onNavigateToPeople: () -> Unit,
    model: AlbumsViewModel = hiltViewModel(),
) {
    // Both flows are collected only while the lifecycle is at least started. Every new value
    // recomposes the whole screen, including the overlays below.
    val uiState by model.uiState.collectAsStateWithLifecycle()
    val scanProgress by model.scanProgress.collectAsStateWithLifecycle()
    // These UI flags use plain remember, so they are lost if this composition is recreated. Each
    // one is cleared by the overlay that it opens.
    var moreMenuOpen by remember { mutableStateOf(false) }
    var createMenuOpen by remember { mutableStateOf(false) }
    // A null value means no create dialog or sheet is shown. The when block near the end of this
    // function maps each value to exactly one overlay.
    var createFlow by remember { mutableStateOf<AlbumsCreateFlow?>(null) }
    var joinSheetOpen by remember { mutableStateOf(false) }
    var recommendationListOpen by remember { mutableStateOf(false) }
    // Setting this to an album hands it to the delete confirm dialog below, and that dialog's
    // onDismiss sets it back to null. The next two targets work the same way for their own
    // dialogs.
    var albumDeleteTarget by remember { mutableStateOf<AlbumDto?>(null) }
    var albumLeaveTarget by remember { mutableStateOf<AlbumDto?>(null) }
    var albumHideDeleteTarget by remember { mutableStateOf<AlbumDto?>(null) }
    // Album opening goes through the model, which gets the navigation callback. The join flow's
    // onJoined is the exception: it navigates directly.
    val openAlbum: (AlbumDto) -> Unit = { model.openAlbumDetail(it, onNavigateToAlbumDetail) }
    // This clears createFlow before navigating, so the create dialog leaves composition and does
    // not stay open over the album detail.
    val onCreated: (AlbumDto) -> Unit = { album ->
        createFlow = null
        openAlbum(album)
    }

    // The effect is keyed on the owner. If the owner changes, the observer is removed from the old
    // lifecycle and added to the new one.
    val lifecycleOwner = LocalLifecycleOwner.current
    // On each ON_RESUME, the tab-active hook runs first and then the print counts are refreshed.
    // AndroidX lifecycle registries replay ON_RESUME to an observer added while already resumed,
    // so the first composition also triggers both calls.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                model.onAlbumsTabBecameActive()
                model.refreshPrintCountsForVisibleAlbums()
            }
        }
        // This observer is registered once per effect run. The paired removal in onDispose keeps a
        // recomposition or a departure from the screen from leaving a stale observer behind.
        lifecycleOwner.lifecycle.addObserver(observer)
        // Without this removal, the observer would keep calling the model after the screen leaves
        // composition.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // The toast comes straight from uiState. The model's clearToast consumes it, so the same toast
    // is not shown again after recomposition.
    AlbumActionToast(toast = uiState.toast, onToastConsumed = model::clearToast)
    // All three confirm dialogs are composed on every pass. Each one is driven by its nullable
    // target, and each confirm goes straight to the matching model action.
    AlbumDeleteConfirmDialog(
        album = albumDeleteTarget,
        onDismiss = { albumDeleteTarget = null },
        onConfirm = model::deleteAlbum,
    )
    // This dialog is driven by albumLeaveTarget, which the grid's leave request sets.
    AlbumLeaveSharedConfirmDialog(
        album = albumLeaveTarget,
        onDismiss = { albumLeaveTarget = null },
        onConfirm = model::leaveSharedAlbum,
    )
    // This dialog is driven by albumHideDeleteTarget. Its confirm calls the model action that
    // hides the photos and deletes the album.
    AlbumHidePhotosAndDeleteConfirmDialog(
        album = albumHideDeleteTarget,
        onDismiss = { albumHideDeleteTarget = null },
        onConfirm = model::hidePhotosAndDeleteAlbum,
    )

    // The scaffold holds only the top bar and the main body. The undo bar, sheets and dialogs are
    // siblings after it, so they draw over the scaffold.
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                title = { HeadlineLargeText(stringResource(R.string.albums_home_title)) },
                actions = {
                    IconButton(onClick = onNavigateToPeople) {
                        // The content description is read from com.sysatra.app.R, not from this
                        // feature's R.
                        Icon(
                            Icons.Outlined.People,
                            contentDescription = stringResource(com.sysatra.app.R.string.albums_cd_people),
                        )
                    }
                    LibraryScanStatusIcon(
                        progress = scanProgress,
                        onClick = if (scanProgress.isPaused) ResumeLibraryScan(model) else AlbumsScreenPauseScanRef(model),
                    )
                    Box {
                        // This button only opens the menu. The menu's onSelect decides the flow.
                        IconButton(
                            onClick = {
                                createMenuOpen = true
                            },
                            content = ComposableSingletonsAlbumsScreenKt.createAlbumButtonContent,
                        )
                        // On selection, the menu closes first. Then the matching model preparation
                        // runs, and only then is createFlow set. This order lets the model start
                        // loading data, such as system albums, before the sheet that reads it is
                        // composed.
                        AlbumsCreateMenu(
                            expanded = createMenuOpen,
                            onDismiss = { createMenuOpen = false },
                            onSelect = { flow ->
                                createMenuOpen = false
                                when (flow) {
                                    // Each prepare call runs on the model before its sheet
                                    // appears. The sheets then read the prepared fields, such as
                                    // personShareNamedPeople, from uiState.
                                    AlbumsCreateFlow.Manual -> model.prepareManualCreateSheet()
                                    AlbumsCreateFlow.Event -> model.prepareEventCreateSheet()
                                    AlbumsCreateFlow.PersonShare -> model.preparePersonShareCreateSheet()
                                    // The import flow loads the device albums here. The banner's
                                    // import path below calls the same loader.
                                    AlbumsCreateFlow.ImportSystem -> model.loadSystemAlbums()
                                    // The AI flow needs no model preparation, because its sheet
                                    // starts from an empty description.
                                    AlbumsCreateFlow.AI -> Unit
                                }
                                createFlow = flow
                            },
                        )
                    }
                    Box {
                        // This overflow menu is separate from the create menu and has its own open
                        // flag.
                        IconButton(
                            onClick = { moreMenuOpen = true },
                            content = ComposableSingletonsAlbumsScreenKt.moreIcon,
                        )
                        // Every item closes the menu before it acts, so the menu does not stay
                        // expanded over a sheet or a new screen.
                        DropdownMenu(expanded = moreMenuOpen, onDismissRequest = { moreMenuOpen = false }) {
                            // The mark-all-seen entry appears only while the state allows it.
                            if (uiState.canMarkAllSharedSeen) {
                                // This closes the menu and then asks the model to mark every
                                // shared album as seen.
                                DropdownMenuItem(
                                    text = ComposableSingletonsAlbumsScreenKt.markAllSeenText,
                                    onClick = {
                                        moreMenuOpen = false
                                        model.markAllSharedAlbumsSeen()
                                    },
                                )
                            }
                            // This closes the menu and opens the join sheet composed at the end of
                            // this function.
                            DropdownMenuItem(
                                text = ComposableSingletonsAlbumsScreenKt.joinByInviteText,
                                onClick = {
                                    moreMenuOpen = false
                                    joinSheetOpen = true
                                },
                            )
                            // The label comes from the shared feature's R. The click navigates
                            // away after closing the menu.
                            DropdownMenuItem(
                                text = { Text(stringResource(com.sysatra.feature.shared.R.string.shared_list_title)) },
                                onClick = {
                                    moreMenuOpen = false
                                    onNavigateToSharedAlbums()
                                },
                            )
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = SysaTraColors.background),
            )
        },
        containerColor = SysaTraColors.background,
    ) { innerPadding ->
        val error = uiState.error
        // The branches are checked in order. The skeleton wins even when an error is present. The
        // error screen needs both an error and no displayable albums. For example, an error with
        // three cached albums still shows the grid.
        when {
            // The skeleton uses the same two columns, padding and spacing as the real grid, so the
            // layout does not jump when the grid replaces it.
            uiState.showsColdAlbumSkeleton -> LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                modifier = Modifier.fillMaxSize().padding(innerPadding),
                contentPadding = PaddingValues(16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // These are four fixed placeholder tiles. The count does not depend on any state.
                items(4, itemContent = ComposableSingletonsAlbumsScreenKt.skeletonGridItem)
            }
            // This error view is reached only when the skeleton is not shown and there are no
            // albums to display.
            error != null && uiState.displayAlbums.isEmpty() -> Column(
                modifier = Modifier.fillMaxSize().padding(innerPadding).padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The error text is derived from the current error, in secondary text color.
                Text(albumsErrorText(error), color = SysaTraColors.textSecondary)
                // Retry triggers a refresh through the model. The screen leaves this branch once
                // the error clears or albums arrive.
                Button(
                    onClick = AlbumsScreenRefreshRef(model),
                    modifier = Modifier.padding(top = 16.dp),
                    content = ComposableSingletonsAlbumsScreenKt.retryButtonText,
                )
            }
            else -> AlbumsHomeGrid(
                uiState = uiState,
                model = model,
                isIndexing = model.isAIRecommendationProvisional(scanProgress),
                aiPendingPhase = if (model.showsAIPendingHint(uiState, scanProgress)) {
                    // The phase is computed only when the pending hint should show. Otherwise null
                    // is passed, and the grid uses null to omit the pending section.
                    model.aiPendingPhase(scanProgress)
                } else {
                    // A null phase means the grid shows no AI pending item.
                    null
                },
                onOpenAlbum = openAlbum,
                onNavigateToAllAlbums = onNavigateToAllAlbums,
                onOpenRecommendationList = { recommendationListOpen = true },
                onImportSystemAlbums = {
                    model.onSystemAlbumBannerImport()
                    model.loadSystemAlbums()
                    createFlow = AlbumsCreateFlow.ImportSystem
                },
                onRequestDelete = { albumDeleteTarget = it },
                onRequestLeave = { albumLeaveTarget = it },
                onRequestHidePhotosAndDelete = { albumHideDeleteTarget = it },
                modifier = Modifier.fillMaxSize().padding(innerPadding),
            )
        }
    }

    // The undo bar is shown whenever the model holds a dismiss undo. It is aligned to the bottom
    // center over the scaffold and the sheets composed before it.
    uiState.dismissUndo?.let { undo ->
        Box(modifier = Modifier.fillMaxSize().padding(16.dp), contentAlignment = Alignment.BottomCenter) {
            // The message is resolved from the undo's string resource. Undo and clear both go to
            // the model.
            RecommendationDismissUndoBar(
                message = stringResource(undo.messageRes),
                onUndo = AlbumsScreenUndoDismissRef(model),
                onDismiss = AlbumsScreenClearDismissRef(model),
            )
        }
    }

    // The recommendation list is opened from the grid's view-all action and closed by its own
    // dismiss. The model does not hold this flag.
    if (recommendationListOpen) {
        // The selected flag gets the same provisional-recommendation value that the grid receives
        // as isIndexing.
        AlbumRecommendationListSheet(
            recommendations = uiState.recommendations,
            mediaUriById = uiState.recommendationMediaUris,
            selected = model.isAIRecommendationProvisional(scanProgress),
            undo = uiState.dismissUndo,
            onDismissSheet = { recommendationListOpen = false },
            onDismissRecommendation = AlbumsScreenDismissRecommendationRef(model),
            onViewAndCreate = AlbumsScreenOpenPreviewRef(model),
            onUndoDismiss = AlbumsScreenUndoDismissRef(model),
            onClearDismissUndo = AlbumsScreenClearDismissRef(model),
        )
    }

    // The preview sheet follows the model's preview session, not recommendationListOpen. It can
    // therefore be open whether or not the list sheet is open.
    uiState.recommendationPreview?.let { session ->
        val resolvedTitle = albumRecommendationTitle(session.recommendation)
        // The title is resolved from the session's recommendation on each composition. The create
        // action uses the value from the latest one.
        AlbumRecommendationPreviewSheet(
            session = session,
            onDismiss = model::dismissRecommendationPreview,
            onToggle = model::toggleRecommendationPreviewSelection,
            onToggleSelectAll = model::toggleRecommendationPreviewSelectAll,
            onOpenPreview = model::openRecommendationPreviewPhoto,
            onDismissPhotoPreview = model::dismissRecommendationPreviewPhoto,
            onCreate = {
                recommendationListOpen = false
                model.createFromRecommendationPreview(resolvedTitle, openAlbum)
            },
        )
    }

    // Exactly one create overlay is composed for the current flow. Every branch's onDismiss sets
    // createFlow to null, and onCreated does the same on success.
    when (createFlow) {
        // The manual dialog's text and visibility state live inside it, so they reset each time
        // this branch is re-entered.
        AlbumsCreateFlow.Manual -> ManualAlbumCreateDialog(
            isSaving = uiState.isCreatingAlbum,
            canCreateShared = uiState.canCreateSharedAlbum,
            sharedBlockedHint = uiState.sharedAlbumBlockedHint,
            onDismiss = { createFlow = null },
            onCreate = { title, visibility -> model.createManualAlbum(title, visibility, onCreated) },
        )
        // The AI rule sheet receives the trimmed description as its first argument and the
        // untrimmed text as its second. Matching estimates are forwarded with the sheet's
        // callback.
        AlbumsCreateFlow.AI -> AlbumAIRuleEditSheet(
            initialDescription = "",
            isLoading = uiState.isCreatingAlbum,
            isNewRule = true,
            onDismiss = { createFlow = null },
            onParseDescription = model::parseSmartAlbumDescription,
            onEstimateMatches = { rule, onResult -> model.estimateSmartAlbumMatches(rule, onResult = onResult) },
            onSaveConfirmed = { description, rule ->
                model.createConfirmedSmartAlbum(description.trim(), description, rule, onCreated)
            },
        )
        // The event sheet passes the title, the time range and three flags through unchanged,
        // along with onCreated.
        AlbumsCreateFlow.Event -> EventAlbumCreateSheet(
            isSaving = uiState.isCreatingAlbum,
            onDismiss = { createFlow = null },
            onCreate = { title, start, end, collectNew, wifiOnly, skipMe ->
                model.createEventAlbum(title, start, end, collectNew, wifiOnly, skipMe, onCreated)
            },
        )
        // Both the busy and the submitting flags follow isCreatingAlbum. The source note reuses
        // the shared-album blocked hint.
        AlbumsCreateFlow.PersonShare -> PersonShareAlbumCreateSheet(
            namedPeople = uiState.personShareNamedPeople,
            isBusy = uiState.isCreatingAlbum,
            isSubmitting = uiState.isCreatingAlbum,
            sourceNote = uiState.sharedAlbumBlockedHint,
            onDismiss = { createFlow = null },
            onCreate = { title, names, minimum -> model.createPersonShareAlbum(title, names, minimum, onCreated) },
        )
        // This sheet lists uiState.systemAlbums, which the loader called before this branch fills.
        // Import passes only the albums the user selected.
        AlbumsCreateFlow.ImportSystem -> SystemAlbumImportSheet(
            albums = uiState.systemAlbums,
            isImporting = uiState.isImportingSystemAlbums,
            onDismiss = { createFlow = null },
            onImport = { selected -> model.importSystemAlbums(selected, onCreated) },
        )
        // A null flow shows no create overlay.
        null -> Unit
    }

    // The join sheet is driven only by the local flag.
    if (joinSheetOpen) {
        // Closing resets the model's join invite state before the sheet is hidden.
        val closeJoin = {
            model.resetJoinInvite()
            joinSheetOpen = false
        }
        // A successful join closes the sheet and calls the navigation callback directly, without
        // going through openAlbum.
        val onJoined: (AlbumDto) -> Unit = { album ->
            joinSheetOpen = false
            onNavigateToAlbumDetail(album)
        }
        // The family-apply path closes the sheet only in the completion callback given to the
        // model. Retry confirms the current join config with the same onJoined.
        JoinAlbumByCodeSheet(
            invite = uiState.joinInvite,
            dismissible = true,
            initialCode = null,
            onDismiss = closeJoin,
            onResolve = { input -> model.resolveJoinInvite(input, onJoined) },
            onApplyFamily = { message -> model.applyJoinInvite(message) { joinSheetOpen = false } },
            onCancelPending = model::cancelPendingJoinInvite,
            onClearError = model::clearJoinInviteError,
            onConfigChange = model::updateJoinAlbumConfig,
            onRetry = { model.confirmJoinAlbumConfig(onJoined) },
        )
    }
}

/**
 * Builds one tile renderer over homePreviewAlbums. It then emits grid items in a fixed order:
 * import banner, AI section or pending section, empty state, album tiles, and the all-albums row.
 * Full-width items span maxLineSpan, which is both columns. Item keys must stay unique, so an
 * album id must not equal one of the fixed string keys.
 */
@Composable
private fun AlbumsHomeGrid(
    uiState: AlbumsUiState,
    model: AlbumsViewModel,
    isIndexing: Boolean,
    aiPendingPhase: AlbumsAIPendingPhase?,
    onOpenAlbum: (AlbumDto) -> Unit,
    onNavigateToAllAlbums: () -> Unit,
    onOpenRecommendationList: () -> Unit,
    onImportSystemAlbums: () -> Unit,
    onRequestDelete: (AlbumDto) -> Unit,
    onRequestLeave: (AlbumDto) -> Unit,
    onRequestHidePhotosAndDelete: (AlbumDto) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Tiles come from homePreviewAlbums, while the all-albums row and the compact flag read
    // displayAlbums. The two lists can differ in size.
    val previewAlbums = uiState.homePreviewAlbums
    // The renderer is built over the same list that sets the item count and the keys below. Index
    // i therefore means the same album for the key and for the content.
    val gridItem = AlbumGridItemContent(
        items = previewAlbums,
        coverPresentationFor = AlbumsScreenCoverPresentationRef(model),
        sharedUnseenCounts = uiState.sharedUnseenCounts,
        lifecycleCounts = uiState.lifecycleCounts,
        groupCountReader = AlbumsScreenGroupCountRef(model),
        printCountsReader = AlbumsScreenPrintCountsRef(model),
        showsCoverShimmer = uiState.showsCoverShimmerOnTiles,
        onSelect = onOpenAlbum,
        onRequestDelete = onRequestDelete,
        onRequestLeave = onRequestLeave,
        onRequestHidePhotosAndDelete = onRequestHidePhotosAndDelete,
        onTogglePin = model::toggleAlbumPin,
        onAddToHome = AlbumsScreenAddToHomeRef(model),
        canDeleteAlbum = AlbumsScreenCanDeleteRef(model),
        canHidePhotosAndDelete = AlbumsScreenCanHidePhotosRef(model),
        isAlbumPinned = { it.id in uiState.pinnedAlbumIds },
        canPinMore = model.canPinMoreAlbums(),
        storedRollingAlbumId = model.storedRollingAlbumId(),
    )
    // The grid has two fixed columns with 16dp outer padding and 12dp gaps between items.
    LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        modifier = modifier,
        contentPadding = PaddingValues(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The banner shows only when the model marks it visible. It is dismissed through the
        // model, and its import goes through onImportSystemAlbums.
        if (uiState.systemAlbumBanner.visible) {
            // This item spans the full line, which takes both columns of the fixed two-column
            // grid.
            item(key = "system_album_banner", span = { GridItemSpan(maxLineSpan) }) {
                SystemAlbumImportBanner(
                    count = uiState.systemAlbumBanner.albumCount,
                    onImport = onImportSystemAlbums,
                    onDismiss = AlbumsScreenDismissBannerRef(model),
                )
            }
        }
        // The AI section and the pending section are mutually exclusive. Pending shows only when
        // the section is hidden and a phase was computed.
        if (uiState.showsAISection) {
            item(key = "ai_recommendations", span = { GridItemSpan(maxLineSpan) }) {
                // The section renders compactly whenever there are albums to display.
                AlbumsAIRecommendationSection(
                    recommendations = uiState.recommendations,
                    mediaUriById = uiState.recommendationMediaUris,
                    isIndexing = isIndexing,
                    compact = uiState.displayAlbums.isNotEmpty(),
                    onDismiss = AlbumsScreenDismissRecommendationRef(model),
                    onViewAndCreate = AlbumsScreenOpenPreviewRef(model),
                    onViewAll = onOpenRecommendationList,
                )
            }
        } else if (aiPendingPhase != null) {
            // The pending item has its own key, so switching between it and the AI section does
            // not reuse item state.
            item(key = "ai_pending", span = { GridItemSpan(maxLineSpan) }) {
                AlbumsAIPendingSection(phase = aiPendingPhase)
            }
        }
        // The empty state can appear together with the sections above it.
        if (uiState.isEmpty) {
            item(key = "empty", span = { GridItemSpan(maxLineSpan) }) {
                SysaTraEmptyState(
                    icon = null,
                    title = stringResource(R.string.albums_home_empty_title),
                    description = stringResource(R.string.albums_home_empty_body),
                    modifier = Modifier.fillMaxWidth().padding(vertical = 48.dp),
                )
            }
        }
        // Keying tiles by album id lets tile state follow an album when the list reorders, for
        // example after a pin change.
        items(
            count = previewAlbums.size,
            key = { index -> previewAlbums[index].id },
        ) { index ->
            gridItem(this, index)
        }
        // The row's count is the size of displayAlbums, not the number of preview tiles shown
        // above it.
        if (uiState.showsAlbumGridMoreTile) {
            item(key = "all_albums", span = { GridItemSpan(maxLineSpan) }) {
                AlbumsAllEntryRow(totalCount = uiState.displayAlbums.size, onClick = onNavigateToAllAlbums)
            }
        }
    }
}

/**
 * Lists the create flows in a fixed order. Closing the menu is left to onSelect.
 */
@Composable
private fun AlbumsCreateMenu(
    expanded: Boolean,
    onDismiss: () -> Unit,
    onSelect: (AlbumsCreateFlow) -> Unit,
) {
    DropdownMenu(expanded = expanded, onDismissRequest = onDismiss) {
        // Each pair links a flow to its label, and a click forwards only the flow.
        listOf(
            AlbumsCreateFlow.Manual to AlbumCreateCopy.CREATE_MENU_MANUAL,
            AlbumsCreateFlow.AI to AlbumCreateCopy.CREATE_MENU_AI_THEME,
            AlbumsCreateFlow.Event to AlbumCreateCopy.CREATE_MENU_EVENT,
            AlbumsCreateFlow.PersonShare to AlbumCreateCopy.CREATE_MENU_PERSON_SHARE,
            AlbumsCreateFlow.ImportSystem to AlbumCreateCopy.CREATE_MENU_IMPORT_SYSTEM,
        ).forEach { (flow, label) ->
            DropdownMenuItem(text = { Text(label) }, onClick = { onSelect(flow) })
        }
    }
}

/** Title plus private/family choice; family is off when the entitlement blocks shared albums. */
@Composable
private fun ManualAlbumCreateDialog(
    isSaving: Boolean,
    canCreateShared: Boolean,
    sharedBlockedHint: String?,
    onDismiss: () -> Unit,
    onCreate: (title: String, visibility: String) -> Unit,
) {
    // The title and visibility state reset whenever the dialog leaves composition. Visibility
    // holds only the strings "private" or "family".
    var title by remember { mutableStateOf("") }
    var visibility by remember { mutableStateOf("private") }
    // Outside taps and back do nothing while saving. Create stays enabled only for a non-blank
    // title when not saving, and it sends the trimmed title.
    AlertDialog(
        onDismissRequest = { if (!isSaving) onDismiss() },
        title = { Text(AlbumCreateCopy.MANUAL_CREATE_TITLE) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedTextField(
                    value = title,
                    onValueChange = { title = it },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilterChip(
                        selected = visibility == "private",
                        onClick = { visibility = "private" },
                        label = { Text(stringResource(R.string.albums_visibility_private)) },
                    )
                    // This chip is disabled without shared rights, so visibility stays at its
                    // "private" default.
                    FilterChip(
                        selected = visibility == "family",
                        onClick = { visibility = "family" },
                        enabled = canCreateShared,
                        label = { Text(stringResource(R.string.albums_visibility_family)) },
                    )
                }
                // The hint shows only when shared albums are blocked and the hint has visible
                // text.
                if (!canCreateShared && !sharedBlockedHint.isNullOrBlank()) {
                    Text(sharedBlockedHint, color = SysaTraColors.textSecondary)
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onCreate(title.trim(), visibility) },
                enabled = title.isNotBlank() && !isSaving,
            ) { Text(stringResource(R.string.albums_create)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !isSaving) { Text(AlbumCreateCopy.CREATE_MENU_CANCEL) }
        },
    )
}

/** Device albums to import, selected by bucket id. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SystemAlbumImportSheet(
    albums: List<SystemMediaAlbumSummary>,
    isImporting: Boolean,
    onDismiss: () -> Unit,
    onImport: (List<SystemMediaAlbumSummary>) -> Unit,
) {
    // Selection holds bucket ids, not list positions. It resets when the sheet leaves composition.
    val selected = remember { mutableStateOf<Set<String>>(emptySet()) }
    // The fallback title is resolved once, outside the lazy list, and passed to each row.
    val unnamedTitle = stringResource(R.string.albums_unnamed)
    // The sheet cannot be dismissed while an import is running.
    ModalBottomSheet(onDismissRequest = { if (!isImporting) onDismiss() }, containerColor = SysaTraColors.background) {
        Column(modifier = Modifier.fillMaxWidth().padding(bottom = 24.dp)) {
            Text(
                text = stringResource(R.string.albums_import_system_title),
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
            )
            // An empty album list shows the empty text. The import button stays disabled, because
            // nothing can be selected.
            if (albums.isEmpty()) {
                Text(
                    text = stringResource(R.string.albums_import_system_empty),
                    color = SysaTraColors.textSecondary,
                    modifier = Modifier.padding(20.dp),
                )
            } else {
                // With a non-filling weight, the list can be shorter than its share of the column
                // but never longer. This keeps the import button visible below a long list.
                LazyColumn(modifier = Modifier.weight(1f, fill = false)) {
                    items(albums.size) { index ->
                        SystemAlbumImportItem(albums, index, selected, unnamedTitle)
                    }
                }
            }
            // The import keeps the order of albums and passes only those whose bucket id is
            // selected.
            Button(
                onClick = { onImport(albums.filter { it.bucketId in selected.value }) },
                enabled = selected.value.isNotEmpty() && !isImporting,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
            ) { Text(stringResource(R.string.albums_create_import_system)) }
        }
    }
}
