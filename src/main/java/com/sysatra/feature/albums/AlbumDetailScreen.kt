/*
 * Album detail screen. It collects the view model's ui state and renders everything from that one
 * snapshot, sending each user action back to the view model through method references or small
 * function objects. A Scaffold switches between the normal bars and the selection bars on
 * selectionState.isActive. Its body is a pull-to-refresh grid with three columns, where full-width
 * rows (header, description, actions, banners, filters, empty state) come before the photo cells.
 * After the Scaffold, AlbumDetailSheets draws whichever sheets and confirmations the state flags
 * turn on. The only screen-local state is the album awaiting a leave confirmation.
 */
package com.sysatra.feature.albums

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.model.AlbumDto
import com.sysatra.core.model.AlbumPoliciesDto
import com.sysatra.core.model.AlbumVisibilityBadgeLabel
import com.sysatra.core.model.coverIsManualFlag
import com.sysatra.feature.common.PhotoGridCell
import com.sysatra.feature.common.R as CommonR

/**
 * Album detail: header, filters, the photo grid with selection, the top bar menu and the sheets
 * the view model opens. The photo viewer and the request-original sheet are the route's.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AlbumDetailScreen(
    onNavigateBack: () -> Unit,
    onShareAlbum: () -> Unit = {},
    onAddPhotos: () -> Unit = {},
    onSelectPhotos: (List<Long>) -> Unit = {},
    onOriginalRequests: () -> Unit = {},
    modifier: Modifier = Modifier,
    model: AlbumDetailViewModel = hiltViewModel(),
) {
    // Collection is lifecycle-aware: it pauses while the screen is below STARTED, and each new
    // state recomposes the whole screen.
    val state by model.uiState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // A non-null value shows the leave confirmation. The menu sets it and dismissing clears it.
    var leaveTarget by remember { mutableStateOf<AlbumDto?>(null) }
    val album = state.album
    val selection = state.selectionState
    // Rebuilt only when the photo list changes. Cell clicks use it to map a grid cell back to its
    // photo.
    val photoByCellId = remember(state.photos) { state.photos.associateBy { AlbumDetailGridCellMapper.cellId(it) } }
    // toCell may return null, so some photos may have no cell. The grid can then show fewer cells
    // than state.photos has entries.
    val cells = remember(state.photos) { state.photos.mapNotNull { AlbumDetailGridCellMapper.toCell(it) } }

    // The toast is cleared through the view model after it shows, so a later state does not show
    // it again.
    AlbumActionToast(toast = state.toast, onToastConsumed = model::clearToast)
    // Receives onNavigateBack so the view model can leave the screen once leaving the shared album
    // is done.
    AlbumLeaveSharedConfirmDialog(
        album = leaveTarget,
        onDismiss = { leaveTarget = null },
        onConfirm = { model.leaveSharedAlbum(onNavigateBack) },
    )
    // An event or people album just created opens its sharing sheet once, to invite the others.
    LaunchedEffect(album?.id) {
        // Keyed on the album id, so this runs when the album first loads (null to id) and when the
        // id changes, not on every recomposition. A null album skips it.
        if (album != null && PendingEventAlbumInvitePrompt.consume(album.id)) model.showSharingSheet()
    }

    // Each bar depends on selection.isActive, so entering or leaving selection mode swaps both
    // bars together.
    Scaffold(
        modifier = modifier,
        topBar = {
            if (selection.isActive) {
                // The selected count is shown against state.photos.size, the photos the current
                // filters let through, not the whole album.
                AlbumDetailSelectionTopBar(
                    albumTitle = album?.title.orEmpty(),
                    selectedCount = selection.selectedFingerprintIds.size,
                    photoCount = state.photos.size,
                    onToggleSelectAll = model::toggleSelectAll,
                    onExitSelection = ExitSelectionModeFunction(model),
                )
            } else {
                // The title is empty on purpose here, because the album title appears in the
                // grid's header row.
                TopAppBar(
                    title = {},
                    navigationIcon = {
                        IconButton(onClick = onNavigateBack) {
                            Icon(
                                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                                contentDescription = stringResource(R.string.albums_back),
                            )
                        }
                    },
                    actions = {
                        if (state.showsSharingSettingsEntry) {
                            // The add-person shortcut appears only when the state allows the
                            // sharing settings entry, and it opens the same sharing sheet as the
                            // menu.
                            IconButton(onClick = ShowSharingSheetFunction(model)) {
                                Icon(
                                    imageVector = Icons.Outlined.PersonAdd,
                                    contentDescription = stringResource(AlbumDetailMenuCopy.shareActionRes()),
                                )
                            }
                        }
                        AlbumDetailTopBarMenu(
                            canAddPhotos = state.showsAddPhotosEntry,
                            showRescanImport = state.showsSmartImportEntry && state.smartImportRule != null,
                            showAiRules = state.showsMySmartRuleEntry,
                            aiRulesOn = state.isSmartRuleEnabled,
                            showOriginalRequestsInbox = state.showsOriginalInboxEntry,
                            showRequestOriginal = state.showsOriginalRequestMenuEntry,
                            showSortOptions = state.showsSortMenu,
                            showAlbumSettings = state.showsAlbumSettingsEntry,
                            showEventAutoCollect = state.showsEventAutoCollectSettingsEntry,
                            showAlbumInfo = state.showsAlbumInfoEntry,
                            showLeaveShared = state.showsLeaveAlbumEntry,
                            showAddToHome = state.isRollingAlbum,
                            showEditDescription = state.canModerateAlbum,
                            showCoverStatus = state.canSetAlbumCover,
                            isCoverManual = album?.coverIsManualFlag() == true,
                            pendingInboxCount = state.pendingOriginalRequestCount,
                            sortOrder = state.sortOrder,
                            onEnterSelectionMode = EnterSelectionModeFunction(model),
                            onAddPhotos = ShowAddPhotosSheetFunction2(model),
                            onRescanImport = ShowImportSheetFunction(model),
                            onAiRules = model::showAiRuleSheet,
                            onSortOrderSelected = SetSortOrderFunction(model),
                            onAlbumSettings = ShowSettingsSheetFunction(model),
                            onEventAutoCollect = ShowEventAutoCollectSettingsSheetFunction(model),
                            onAlbumInfo = ShowInfoSheetFunction(model),
                            onExportToSystemAlbum = ShowExportSheetFunction(model),
                            onOriginalRequestsInbox = onOriginalRequests,
                            onRequestOriginal = RequestOriginalForAlbumFunction(model),
                            onAddToHome = AddRollingAlbumWidgetToHomeFunction(model),
                            onEditDescription = ShowDescriptionSheetFunction(model),
                            onRestoreAutoCover = RestoreAutomaticAlbumCoverFunction(model),
                            onMosaic = ShowMosaicSheetFunction(model),
                            onLeaveShared = album?.let { { leaveTarget = it } },
                        )
                    },
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = SysaTraColors.background),
                )
            }
        },
        bottomBar = {
            if (selection.isActive) {
                // Read once and used for both the count and the cover rule. Setting a cover needs
                // exactly one selected photo, so two selected photos disable it even when covers
                // may be set.
                val selectedCount = selection.selectedFingerprintIds.size
                // Publishing collects mediaIds from the shown photos that are selected and drops
                // those without a mediaId: three selected photos, one lacking an id, pass two ids.
                // Selection mode is exited before onSelectPhotos runs.
                AlbumDetailSelectionBottomBar(
                    selectedCount = selectedCount,
                    hasOriginals = state.showsRequestOriginalEntry,
                    printEnabled = true,
                    removeEnabled = state.canRemoveFromAlbum,
                    photoCount = state.photos.size,
                    coverEnabled = state.canSetAlbumCover && selectedCount == 1,
                    onPublishSocial = {
                        val mediaIds = state.photos
                            .filter { it.fingerprintId in selection.selectedFingerprintIds }
                            .mapNotNull { it.mediaId }
                        model.exitSelectionMode()
                        onSelectPhotos(mediaIds)
                    },
                    onRemove = model::removeSelected,
                    onAddToPrintQueue = AddSelectedToPrintQueueFunction(model),
                    onRequestOriginal = RequestOriginalForSelectionFunction(model),
                    onSetCover = SetAlbumCoverFromSelectionFunction(model),
                    onMosaic = ShowMosaicFromSelectionFunction(model),
                )
            }
        },
        containerColor = SysaTraColors.background,
    ) { innerPadding ->
        PullToRefreshBox(
            isRefreshing = state.isPullRefreshing,
            onRefresh = PullToRefreshFunction(model),
            modifier = Modifier.fillMaxSize().padding(innerPadding),
        ) {
            // Three fixed columns with 2dp gaps. Every non-photo row spans maxLineSpan so it takes
            // a full row.
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = 24.dp),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // The header needs the loaded album. The photo count uses displayedGridPhotoCount
                // both as the plural quantity and as the format argument.
                if (album != null) {
                    // Row keys are fixed strings. They must stay distinct from the photo cells'
                    // ids, because the lazy grid rejects duplicate keys.
                    item(key = "header", span = { GridItemSpan(maxLineSpan) }) {
                        AlbumDetailHeader(
                            album = album,
                            coverPresentation = detailCoverPresentation(album, state),
                            photoCountLabel = pluralStringResource(
                                R.plurals.albums_photo_count,
                                state.displayedGridPhotoCount,
                                state.displayedGridPhotoCount,
                            ),
                            subtitle = AlbumDetailRelationshipLine.forAlbum(album)?.let { albumRelationshipLineText(it) },
                        )
                    }
                }
                // The description row shows only when a description exists, and tapping it opens
                // the read sheet rather than the editor.
                if (state.hasAlbumDescription) {
                    item(key = "description", span = { GridItemSpan(maxLineSpan) }) {
                        AlbumDescriptionSection(onOpen = ShowDescriptionReadSheetFunction(model))
                    }
                }
                // The action bar row is always present; its flags decide which actions it shows.
                item(key = "actions", span = { GridItemSpan(maxLineSpan) }) {
                    AlbumDetailActionBar(
                        showSmartPicks = state.showsSmartPicksInline,
                        smartPicksEnabled = state.isSmartRuleEnabled,
                        showEventAutoCollect = state.showsEventAutoCollectInlineRow,
                        eventAutoCollectEnabled = state.eventAutoCollectEnabled,
                        showAddPhotos = state.showsAddPhotosEntry,
                        onSmartPicksClick = OpenSmartPicksEntryFunction(model),
                        onEventAutoCollectClick = ShowEventAutoCollectSettingsSheetFunction(model),
                        onAddPhotosClick = ShowAddPhotosSheetFunction(model),
                    )
                }
                // Always a row; the banners composable decides from the state what to show, and
                // retrying an upload goes back to the view model.
                item(key = "status_banners", span = { GridItemSpan(maxLineSpan) }) {
                    AlbumDetailStatusBanners(state, onRetryUpload = RetryShareImageUploadFunction(model))
                }
                // Copied to a local so the null check smart-casts; state.aiBatch is a property of
                // another class.
                val aiBatch = state.aiBatch
                // Both conditions are needed: a batch must exist and the review button must apply
                // for the pending count and the contribute right.
                if (aiBatch != null && AlbumAiReviewHandoff.showsReviewPendingButton(state.pendingSuggestionCount, state.canContribute)) {
                    item(key = "ai_batch", span = { GridItemSpan(maxLineSpan) }) {
                        AlbumDetailAiSuggestionBanner(
                            presentation = aiBatch,
                            onReviewPick = model::openAiReview,
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                            isBusy = state.isJoiningAi,
                        )
                    }
                }
                // Same local-copy pattern: the banner row exists only while the state carries a
                // contribution banner.
                val contributionBanner = state.sharedContributionBanner
                if (contributionBanner != null) {
                    item(key = "shared_contribution", span = { GridItemSpan(maxLineSpan) }) {
                        AlbumDetailContributionBanner(
                            presentation = contributionBanner,
                            onConfirmAll = model::confirmAllContributions,
                            onReviewEach = model::openContributionReview,
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                            busy = state.isContributionReviewSaving,
                        )
                    }
                }
                // Person chips appear only when there are options. An empty selectedPersonIds
                // means all people, which is why allSelected is derived from it.
                if (state.personFilterOptions.isNotEmpty()) {
                    item(key = "person_filter", span = { GridItemSpan(maxLineSpan) }) {
                        AlbumPersonFilterChips(
                            options = state.personFilterOptions,
                            selectedPersonIds = state.selectedPersonIds,
                            allSelected = state.selectedPersonIds.isEmpty(),
                            onToggle = TogglePersonFilterFunction(model),
                        )
                    }
                }
                // The chip counts come from allPhotos, the unfiltered list, and are recomputed
                // each time this item composes.
                item(key = "source_filter", span = { GridItemSpan(maxLineSpan) }) {
                    AlbumSourceFilterChips(
                        showChips = state.showsSourceFilterChips,
                        sourceFilter = state.sourceFilter,
                        onlyPrintable = state.onlyPrintable,
                        counts = AlbumPhotoSourceFilterLogic.chipCounts(
                            photos = state.allPhotos,
                            currentUserId = state.currentUserId,
                            applySourceFilter = true,
                            isAlbumOwnerOrContributor = state.canContribute,
                        ),
                        onSourceFilterSelected = SetSourceFilterFunction(model),
                        onToggleOnlyPrintable = ToggleOnlyPrintableFunction(model),
                    )
                }
                // While the new-photos-only filter is on, a button clears it and brings back all
                // photos.
                if (state.showNewPhotosOnly) {
                    item(key = "new_only", span = { GridItemSpan(maxLineSpan) }) {
                        TextButton(onClick = ClearNewPhotosFilterFunction(model)) {
                            Text(stringResource(R.string.albums_filter_all))
                        }
                    }
                }
                // With no cells, one full-width row shows either a spinner or text explaining why
                // the grid is empty.
                if (cells.isEmpty()) {
                    item(key = "empty", span = { GridItemSpan(maxLineSpan) }) {
                        AlbumDetailEmptyContent(state)
                    }
                }
                // Cells are keyed by their id, and the same id finds the photo behind a cell in
                // photoByCellId.
                items(cells, key = { it.id }) { cell ->
                    val photo = photoByCellId[cell.id]
                    // Null when no photo matched the cell. Selection and long-press then do
                    // nothing for that cell.
                    val fingerprintId = photo?.fingerprintId
                    PhotoGridCell(
                        photo = cell,
                        onClick = {
                            when {
                                // A tap on an unmatched cell is ignored. In selection mode a tap
                                // toggles the photo; otherwise it opens the viewer.
                                photo == null -> Unit
                                selection.isActive -> model.toggleSelection(photo.fingerprintId)
                                else -> model.openViewer(photo)
                            }
                        },
                        cornerRadius = 0.dp,
                        isSelectionMode = selection.isActive,
                        isSelected = fingerprintId != null && fingerprintId in selection.selectedFingerprintIds,
                        onLongClick = {
                            if (fingerprintId != null && !selection.isActive) {
                                // A long press outside selection mode starts selection with the
                                // pressed photo already selected. During selection, long presses
                                // are ignored.
                                model.enterSelectionMode()
                                model.toggleSelection(fingerprintId)
                            }
                        },
                        onSelectionToggle = { fingerprintId?.let(model::toggleSelection) },
                    )
                }
            }
        }
    }

    // Drawn after the Scaffold so the sheets and dialogs sit above the screen; it draws nothing
    // while the album is null.
    AlbumDetailSheets(state = state, model = model, context = context)
}

/** Cover: the chosen local cover, else the first shown photo, else the server's cover. */
private fun detailCoverPresentation(album: AlbumDto, state: AlbumDetailUiState): AlbumCoverPresentation {
    // The chosen cover is looked up in allPhotos, not the filtered photos, so a filter that hides
    // it does not change the cover. Candidates are the chosen uri, then the uri of the first shown
    // photo that has one. For example, no chosen cover and uris [null, "a", "b"] give ["a"]. No
    // fingerprint map is passed, so without a local candidate the result is the server cover's
    // remote thumbnail or the placeholder.
    val chosen = state.coverLocalAssetId?.let { id -> state.allPhotos.firstOrNull { it.localAssetId == id }?.uri }
    val candidates = listOfNotNull(chosen) + state.photos.mapNotNull { it.uri }.take(1)
    return AlbumCoverAuthority.resolvePresentation(album, candidates)
}

/**
 * Content of the grid's empty row: a spinner while content loads, otherwise a title and body
 * explaining why nothing is shown.
 */
@Composable
private fun AlbumDetailEmptyContent(state: AlbumDetailUiState) {
    Box(modifier = Modifier.fillMaxWidth().padding(vertical = 48.dp), contentAlignment = Alignment.Center) {
        // Loading takes priority over every message, and return@Box ends the box's content right
        // after the spinner.
        if (state.isContentLoading) {
            CircularProgressIndicator(color = SysaTraColors.primary)
            return@Box
        }
        // The order of cases decides the copy. With both the new-only filter and a person filter
        // on, the new-photos text wins.
        val (titleRes, bodyRes) = when {
            state.showNewPhotosOnly -> AlbumDetailEmptyCopy.newPhotosTitleRes() to AlbumDetailEmptyCopy.newPhotosBodyRes()
            state.selectedPersonIds.isNotEmpty() ->
                AlbumDetailEmptyCopy.personFilterTitleRes() to AlbumDetailEmptyCopy.personFilterBodyRes()
            // The syncing text applies only while a server sync is needed and the server reload
            // has not yet completed. After that, the plain empty text applies.
            state.needsServerSync && !state.serverReloadCompleted ->
                AlbumDetailEmptyCopy.titleRes() to AlbumDetailEmptyCopy.syncingBodyRes()
            else -> AlbumDetailEmptyCopy.titleRes() to AlbumDetailEmptyCopy.bodyRes()
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(stringResource(titleRes), style = MaterialTheme.typography.titleMedium, color = SysaTraColors.textPrimary)
            Text(stringResource(bodyRes), style = MaterialTheme.typography.bodyMedium, color = SysaTraColors.textSecondary)
        }
    }
}

/** The sheets and confirmations the view model's flags open. */
@Composable
private fun AlbumDetailSheets(
    state: AlbumDetailUiState,
    model: AlbumDetailViewModel,
    context: android.content.Context,
) {
    // Every sheet here needs the album, so nothing is drawn before it loads.
    val album = state.album ?: return
    val albumTitle = album.title
    // Fingerprints of every album photo, rebuilt only when allPhotos changes. The add, import and
    // find-more sheets use it to recognise photos already in the album.
    val fingerprintIds = remember(state.allPhotos) { state.allPhotos.map { it.fingerprintId }.toSet() }

    // isAddingPhotos and addPhotosSavedTick both come from the view model, so the add sheet can
    // show saving progress and the result of a save.
    if (state.showAddPhotosSheet) {
        AlbumAddPhotosSheet(
            inAlbumFingerprintIds = fingerprintIds,
            isSaving = state.isAddingPhotos,
            savedTick = state.addPhotosSavedTick,
            onDismiss = model::dismissAddPhotosSheet,
            onSave = model::addPhotosFromSheet,
        )
    }
    // Read once for both sheets below. Each needs a non-null rule, so its flag alone does not open
    // it.
    val rule = state.smartImportRule
    if (state.showImportSheet && rule != null) {
        AlbumImportSheet(
            albumId = album.id,
            albumTitle = albumTitle,
            rule = rule,
            existingFingerprintIds = fingerprintIds,
            onDismiss = model::dismissImportSheet,
            onConfirm = model::importFingerprints,
            isSubmitting = state.isAddingPhotos,
            importedCount = state.lastImportCount,
        )
    }
    if (state.showFindMoreSheet && rule != null) {
        AlbumFindMoreSheet(
            albumId = album.id,
            albumTitle = albumTitle,
            rule = rule,
            ruleSummaryLines = state.smartRuleSummaryLines,
            existingFingerprintIds = fingerprintIds,
            bannerLocalIds = state.findMoreBannerLocalIds,
            canContribute = state.canContribute,
            initialReviewCompleted = state.findMoreInitialReviewCompleted,
            isSubmitting = state.isAddingPhotos,
            submitErrorMessage = state.findMoreSubmitError?.let { albumsErrorText(it) },
            onDismiss = model::dismissFindMoreSheet,
            onJoinSelected = model::joinFindMoreSelection,
        )
    }
    // Find more closes the rule sheet before opening smart picks, so the two are not shown
    // together.
    if (state.showAiRuleSheet) {
        AlbumAIRuleSheet(
            isEnabled = state.isSmartRuleEnabled,
            ruleSummaryLines = state.smartRuleSummaryLines,
            pendingCount = state.pendingSuggestionCount,
            isCustomized = state.smartRuleDescription.isNotBlank(),
            onDismiss = model::dismissAiRuleSheet,
            onOpenEdit = model::showAiRuleEditSheet,
            onReviewSuggestions = model::openAiReview,
            onFindMore = {
                model.dismissAiRuleSheet()
                model.openSmartPicksEntry()
            },
            onTurnOff = model::turnOffSmartRule,
        )
    }
    // The selected ids and the saving and error state all live in the view model, so the sheet
    // only reflects and forwards them.
    if (state.showAiReviewSheet) {
        AlbumAISuggestionReviewSheet(
            albumTitle = albumTitle,
            records = state.aiReviewRecords,
            selectedIds = state.aiReviewSelectedIds,
            isSaving = state.isAiReviewSaving,
            error = state.aiReviewError?.let { albumsErrorText(it) },
            onDismiss = model::dismissAiReview,
            onToggle = model::toggleAiReviewSelection,
            onJoinSelected = model::joinAiReviewSelection,
        )
    }
    // The pending entries are the review entries minus the fingerprints already removed, worked
    // out from state on each composition.
    if (state.showContributionReviewSheet) {
        SharedContributionReviewSheet(
            entries = state.contributionReviewEntries,
            pendingEntries = SharedContributionReviewLogic.pendingEntries(
                state.contributionReviewEntries,
                state.contributionRemovedFingerprintIds,
            ),
            index = state.contributionReviewIndex,
            isSubmitting = state.isContributionReviewSaving,
            errorMessage = state.contributionReviewError?.let { albumsErrorText(it) },
            onDismiss = model::dismissContributionReview,
            onRemoveCurrent = model::removeCurrentContribution,
            onAdvance = model::advanceContributionReview,
        )
    }
    // The rule counts as new when the smart rule is not yet enabled.
    if (state.showAiRuleEditSheet) {
        AlbumAIRuleEditSheet(
            initialDescription = state.smartRuleDescription,
            isLoading = state.isSavingSmartRule,
            isNewRule = !state.isSmartRuleEnabled,
            onDismiss = model::dismissAiRuleEditSheet,
            onParseDescription = model::parseSmartRule,
            onEstimateMatches = model::estimateRuleMatches,
            onSaveConfirmed = model::saveSmartRule,
        )
    }
    // Invite sharing receives the Context because it starts sharing from outside the view model.
    if (state.showSharingSheet) {
        AlbumSharingSheet(
            isOwner = album.isOwnedByMe == true,
            isLocalOnly = state.isLocalOnlyPendingShell,
            isPendingCreate = state.isPendingCloudCreate,
            showGroupAccess = state.showsGroupAccessSection,
            groupAccessGrants = state.groupAccessGrants,
            groups = state.shareOwnedCustomGroups,
            canEditGroupAccess = state.canManageSharing,
            currentUserId = state.currentUserId,
            status = state.sharingStatus,
            isLoading = state.isSharingLoading,
            isCreatingInvite = state.isInviteActionInProgress,
            errorMessage = state.sharingError?.let { albumsErrorText(it) },
            onDismiss = model::dismissSharingSheet,
            onSetGroupAccessRole = model::setGroupAccessRole,
            onRevokeGroupAccess = model::revokeGroupAccess,
            onRevokeInvite = model::revokeInvite,
            onSetParticipantRole = model::setParticipantRole,
            onRemoveParticipant = model::removeParticipant,
            onShareInviteModeSelected = { mode -> model.shareInvite(context, mode) },
        )
    }
    // The poster preview is shown with the current bitmap, and sharing it also passes the Context.
    if (state.showInvitePosterPreview) {
        AlbumInvitePosterPreviewSheet(
            bitmap = state.invitePosterPreview,
            onDismiss = model::dismissInvitePosterPreview,
            onShare = { model.shareInvitePoster(context) },
        )
    }
    // Missing policies fall back to a default AlbumPoliciesDto. onAiRules is null when the smart
    // rule entry is not offered.
    if (state.showSettingsSheet) {
        AlbumSettingsSheet(
            albumTitle = albumTitle,
            visibility = album.visibility,
            policies = album.policies ?: AlbumPoliciesDto(),
            canEdit = state.canModerateAlbum,
            isSaving = state.isSavingAlbumSettings,
            errorMessage = state.settingsError?.let { albumsErrorText(it) },
            onDismiss = model::dismissSettingsSheet,
            onSave = model::saveAlbumSettings,
            onAiRules = if (state.showsMySmartRuleEntry) {
                {
                    // The settings sheet is dismissed before the rule sheet opens, so only one of
                    // them is shown at a time.
                    model.dismissSettingsSheet()
                    model.showAiRuleSheet()
                }
            } else {
                null
            },
            isRollingAlbum = state.isRollingAlbum,
        )
    }
    // The info sheet needs only the album and a dismiss callback.
    if (state.showInfoSheet) {
        AlbumInfoSheet(album = album, onDismiss = model::dismissInfoSheet)
    }
    // Mosaic sheets and prompts come from their own composable, drawn here alongside the other
    // overlays.
    AlbumDetailMosaic(state, model)
    // The editor reads initialText only on first composition, so the description text at the
    // moment it opens is what the user edits.
    if (state.showDescriptionSheet) {
        AlbumDescriptionEditSheet(
            initialText = state.albumDescriptionText,
            canDelete = state.hasAlbumDescription,
            onDismiss = model::dismissDescriptionSheet,
            onSave = model::saveAlbumDescription,
            onDelete = model::deleteAlbumDescription,
        )
    }
    // Edit from the read sheet dismisses the reader first, then opens the editor, so the two never
    // stack.
    if (state.showDescriptionReadSheet) {
        AlbumDescriptionReadSheet(
            text = state.albumDescriptionText,
            canEdit = state.canModerateAlbum,
            onDismiss = model::dismissDescriptionReadSheet,
            onEdit = {
                model.dismissDescriptionReadSheet()
                model.showDescriptionSheet()
            },
        )
    }
    // Each export choice becomes an AlbumExportTarget. The automatic folder uses the album title,
    // and retry reopens through the same function that first showed the sheet.
    if (state.showExportSheet) {
        AlbumExportSheet(
            albumTitle = albumTitle,
            phase = state.exportPhase,
            hasPermission = state.hasExportReadPermission,
            existingAlbums = state.exportSystemAlbums,
            selectedBucketId = state.exportHighlightedExistingBucketId,
            onDismiss = model::dismissExportSheet,
            onExportAutoFolder = { model.exportTo(AlbumExportTarget.AutoFolder(albumTitle)) },
            onExportCustomFolder = { name -> model.exportTo(AlbumExportTarget.CustomFolder(name)) },
            onExportExistingAlbum = { bucketId, name -> model.exportTo(AlbumExportTarget.ExistingBucket(bucketId, name)) },
            onRetry = ShowExportSheetFunction(model),
        )
    }
    // The settings sheet needs a draft as its initial values, so the flag without a draft shows
    // nothing.
    val draft = state.eventAutoCollectSettingsDraft
    if (state.showEventAutoCollectSettingsSheet && draft != null) {
        // Here the sheet is never locked or pending enable, and onEnabledChange accepts every
        // change by returning true.
        EventAlbumAutoCollectSettingsSheet(
            initial = draft,
            locked = false,
            pendingEnable = false,
            onEnabledChange = { true },
            skipMeAvailable = state.eventAutoCollectMeConfigured,
            persons = state.eventAutoCollectNamedPeople,
            onDismiss = model::dismissEventAutoCollectSettingsSheet,
            onSave = model::saveEventAutoCollectSettings,
        )
    }
    // Asks the user to confirm before the view model dissolves the presentation group.
    if (state.showDissolvePresentationConfirm) {
        AlbumDetailConfirmDialog(
            title = stringResource(PresentationDissolveCopy.confirmTitleRes()),
            message = stringResource(PresentationDissolveCopy.confirmMessageRes()),
            confirmLabel = stringResource(PresentationDissolveCopy.confirmRes()),
            onConfirm = ConfirmDissolvePresentationGroupFunction(model),
            onDismiss = DismissDissolvePresentationConfirmFunction(model),
        )
    }
    // The confirmation message depends on the promotion intent, so the dialog needs both the flag
    // and a non-null intent.
    val promotionIntent = state.sharePromotionIntent
    if (state.showSharePromotionConfirm && promotionIntent != null) {
        AlbumDetailConfirmDialog(
            title = stringResource(AlbumSharePromotion.confirmTitleRes()),
            message = stringResource(AlbumSharePromotion.confirmMessageRes(promotionIntent)),
            confirmLabel = stringResource(AlbumSharePromotion.confirmButtonLabelRes()),
            onConfirm = ConfirmSharePromotionFunction(model),
            onDismiss = DismissSharePromotionConfirmFunction(model),
        )
    }
    // Asks the user to confirm before a local-only album is promoted from the sharing flow.
    if (state.showLocalOnlyPromoteConfirm) {
        AlbumDetailConfirmDialog(
            title = stringResource(R.string.album_sharing_local_only_promote_title),
            message = stringResource(R.string.album_sharing_local_only_promote_message),
            confirmLabel = stringResource(R.string.album_sharing_local_only_promote_confirm),
            onConfirm = ConfirmLocalOnlyPromoteFunction(model),
            onDismiss = DismissLocalOnlyPromoteConfirmFunction(model),
        )
    }
}

/**
 * Shared two-button dialog for these confirmations. Cancel and the outside tap both call
 * onDismiss, and the cancel label comes from common strings.
 */
@Composable
private fun AlbumDetailConfirmDialog(
    title: String,
    message: String,
    confirmLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(message) },
        confirmButton = { TextButton(onClick = onConfirm) { Text(confirmLabel) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(CommonR.string.common_cancel)) } },
    )
}

/** Read-only facts about the album: title, audience and the viewer's role. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AlbumInfoSheet(album: AlbumDto, onDismiss: () -> Unit) {
    // Read-only sheet listing the title, a visibility label and, for non-owners, the viewer's
    // role.
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = SysaTraColors.background) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                stringResource(AlbumDetailMenuCopy.albumInfoRes()),
                style = MaterialTheme.typography.titleMedium,
                color = SysaTraColors.textPrimary,
            )
            Text(
                stringResource(AlbumDetailMenuCopy.infoSectionAboutRes()),
                style = MaterialTheme.typography.labelMedium,
                color = SysaTraColors.textSecondary,
            )
            AlbumInfoRow(stringResource(AlbumDetailMenuCopy.infoFieldTitleRes()), album.title)
            AlbumInfoRow(stringResource(AlbumDetailMenuCopy.infoFieldVisibilityRes()), AlbumVisibilityBadgeLabel.format(album))
            // The role row appears unless isOwnedByMe is true. canContribute true means
            // contributor; false or null means viewer.
            if (album.isOwnedByMe != true) {
                AlbumInfoRow(
                    stringResource(AlbumDetailMenuCopy.infoFieldRoleRes()),
                    stringResource(
                        if (album.canContribute == true) {
                            AlbumDetailMenuCopy.infoRoleContributorRes()
                        } else {
                            AlbumDetailMenuCopy.infoRoleViewerRes()
                        },
                    ),
                )
            }
            Text(
                stringResource(AlbumDetailMenuCopy.infoPoliciesHintRes()),
                style = MaterialTheme.typography.bodySmall,
                color = SysaTraColors.textSecondary,
            )
            // Done only closes the sheet; nothing here edits the album.
            TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) {
                Text(stringResource(AlbumDetailMenuCopy.infoDoneRes()))
            }
        }
    }
}

/**
 * One info entry: a small secondary-colour label above its value.
 */
@Composable
private fun AlbumInfoRow(label: String, value: String) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(label, style = MaterialTheme.typography.labelSmall, color = SysaTraColors.textSecondary)
        Text(value, style = MaterialTheme.typography.bodyMedium, color = SysaTraColors.textPrimary)
    }
}
