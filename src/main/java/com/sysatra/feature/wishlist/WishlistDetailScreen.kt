/*
 * Shows one wishlist from the view model's state and turns each tap into either a view-model call
 * or a local flag that opens a sheet or dialog below the scaffold. Reorder mode swaps the list for
 * a local working copy, hides the menus, the add button and the member rows, and sends the new
 * order only when Done is pressed. A removed place is staged first. A snackbar then undoes or
 * commits it, and the disposable effect writes any still-staged removal when the page goes. The
 * photo helpers at the end build browser or deck launches into shared MutableState values, which
 * WishlistPlacePhotoDialogs reads to show them.
 */
package com.sysatra.feature.wishlist

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sysatra.core.design.components.SysaTraAssistChip
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.model.WishlistPlaceDto
import com.sysatra.feature.wishlist.domain.WishlistBoundPhotoPlace
import com.sysatra.feature.wishlist.domain.WishlistCategory
import com.sysatra.feature.wishlist.domain.WishlistCollectionMember
import com.sysatra.feature.wishlist.domain.WishlistPhotoDeckMode
import com.sysatra.feature.wishlist.domain.WishlistPhotoPlaceQueue
import com.sysatra.feature.wishlist.domain.WishlistPlaceVisit
import com.sysatra.feature.wishlist.domain.wishlistBoundBrowsingPlaces
import com.sysatra.feature.wishlist.domain.wishlistBoundPhotoSequence
import com.sysatra.feature.wishlist.domain.wishlistBoundStartAssetId
import com.sysatra.feature.wishlist.domain.wishlistCollectionMembers
import com.sysatra.feature.wishlist.domain.wishlistDetailHeroCoverUrls
import com.sysatra.feature.wishlist.domain.wishlistMemberAsPlace
import com.sysatra.feature.wishlist.domain.wishlistMemberDeckChain
import com.sysatra.feature.wishlist.domain.wishlistMemberPlaceId
import com.sysatra.feature.wishlist.domain.wishlistShowsContributeChip
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * One wishlist: its hero (the route map when the route is on, else the cover), covers, description
 * and places, with the add-place sheet, the list's menu (edit, cover, visibility, reorder, delete),
 * WeChat share and each place's menu (blurb, navigate, share location, manual visit, photos, the
 * photo deck, remove with undo), and a collection's member rows with their photos and photo deck.
 * Loads [wishlistId] on first composition; [onNavigateBack] leaves, as does deleting the
 * wishlist; [onUpgrade] answers the quota dialog.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WishlistDetailScreen(
    wishlistId: String,
    onNavigateBack: () -> Unit,
    onUpgrade: () -> Unit,
    viewModel: WishlistDetailViewModel = hiltViewModel(),
) {
    // Collected with the lifecycle, so state updates stop reaching the screen while it is below
    // the started state.
    val ui by viewModel.uiState.collectAsStateWithLifecycle()
    // Each of these flags drives one sheet or dialog composed after the Scaffold; clearing the
    // flag is how that sheet closes.
    var addingPlace by remember { mutableStateOf(false) }
    var contributing by remember { mutableStateOf<WishlistPlaceDto?>(null) }
    var exporting by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf(false) }
    var editingCover by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    // Null means normal mode. A non-null list is the working order shown in place of
    // detail.places, edited locally by the move-up buttons and sent only by Done.
    var reorder by remember { mutableStateOf<List<WishlistPlaceDto>?>(null) }
    var blurbPlace by remember { mutableStateOf<WishlistPlaceDto?>(null) }
    var navigatePlace by remember { mutableStateOf<WishlistPlaceDto?>(null) }
    // Kept as MutableState objects rather than delegated vars, because the helper functions and
    // WishlistPlacePhotoDialogs read and write them directly.
    val boundBrowser = remember { mutableStateOf<BoundBrowserLaunch?>(null) }
    val deckLaunchState = remember { mutableStateOf<DeckLaunch?>(null) }
    val snackbar = remember { SnackbarHostState() }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // Fetches the deck cards inside the screen's scope, then publishes a launch whose queue holds
    // only this place. Reading ui.visits at tap time passes the latest visits.
    val openDeck: (WishlistPlaceDto, WishlistPhotoDeckMode) -> Unit = { place, mode ->
        scope.launch { deckLaunchState.value = DeckLaunch(mode, WishlistPhotoPlaceQueue.single(place), viewModel.deckCardsFor(place, mode, ui.visits)) }
    }
    // Resolved during composition because stringResource cannot be called from click handlers or
    // the view model; the text is handed to the share calls to show on failure.
    val shareFailed = stringResource(R.string.wishlist_share_failed)
    val undoLabel = stringResource(R.string.wishlist_undo)
    // Null when no removal is pending. It is built here so the snackbar effect below can show it
    // without calling stringResource.
    val removedText = ui.removalNotice?.let { stringResource(R.string.wishlist_place_removed, it.placeName) }
    // Keyed on the id, so a different wishlistId reloads while recomposition does not.
    LaunchedEffect(wishlistId) { viewModel.load(wishlistId) }
    // Also runs after deleteList succeeds, which is how confirming deletion leaves the page.
    LaunchedEffect(ui.deleted) { if (ui.deleted) onNavigateBack() }
    // Each new save token closes the editor. On the first run the flag is already false, so
    // nothing changes.
    LaunchedEffect(ui.savedToken) { editing = false }
    // A removal staged on this page is written when the page goes.
    DisposableEffect(viewModel) { FlushPendingRemovalOnDispose(viewModel) }
    // Keyed on the notice's token, so every staged removal gets its own snackbar even when the
    // same place name repeats.
    LaunchedEffect(ui.removalNotice?.token) {
        val notice = ui.removalNotice ?: return@LaunchedEffect
        // showSnackbar suspends until the user taps Undo or the short duration runs out.
        val result = snackbar.showSnackbar(removedText.orEmpty(), actionLabel = undoLabel, duration = SnackbarDuration.Short)
        // Tapping Undo restores the place. A timeout or a dismissal commits the removal.
        if (result == SnackbarResult.ActionPerformed) viewModel.undoRemoval(notice.placeId) else viewModel.commitRemoval(notice.placeId)
    }
    // Null while the first load runs or after it fails; the body below shows a spinner or the
    // error in that case.
    val detail = ui.detail
    Scaffold(
        snackbarHost = { SnackbarHost(snackbar) },
        topBar = {
            TopAppBar(
                title = { Text(detail?.name.orEmpty(), maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.wishlist_back))
                    }
                },
                actions = {
                    if (detail != null) TextButton(onClick = { exporting = true }) { Text(stringResource(R.string.wishlist_export)) }
                    if (detail != null && reorder == null) {
                        // Share appears only for public lists, and only when WeChat sharing is
                        // available on the device.
                        if (detail.isPublic && viewModel.wechatShareAvailable()) {
                            IconButton(onClick = { viewModel.shareToWeChat(shareFailed) }) {
                                Icon(Icons.Filled.Share, contentDescription = stringResource(R.string.wishlist_share))
                            }
                        }
                        // The menu is hidden during reorder. Choosing reorder seeds the working
                        // copy from the server's order.
                        WishlistDetailMenu(
                            isPublic = detail.isPublic,
                            onEdit = { editing = true },
                            onCover = { editingCover = true },
                            onVisibility = { viewModel.setVisibility(!detail.isPublic) },
                            onReorder = { reorder = detail.places },
                            onDelete = { confirmDelete = true },
                        )
                    }
                    reorder?.let { order ->
                        TextButton(onClick = { viewModel.reorderRoute(order.map { it.id }) { reorder = null } }) {
                            // Done sends the place ids in the working order. Reorder mode ends
                            // only when reorderRoute calls back, so the working list stays on
                            // screen until then.
                            Text(stringResource(R.string.wishlist_reorder_done))
                        }
                    }
                },
            )
        },
        floatingActionButton = {
            if (detail != null && reorder == null) {
                // Hidden during reorder, so no place can be added while the working order is being
                // edited.
                FloatingActionButton(onClick = { addingPlace = true }) {
                    Icon(Icons.Filled.Add, contentDescription = stringResource(R.string.wishlist_add_place))
                }
            }
        },
    ) { padding ->
        if (detail == null) {
            // Without a detail, a spinner shows while loading; otherwise the error shows, as empty
            // text when there is no message.
            Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                if (ui.loading) CircularProgressIndicator() else Text(ui.errorMessage.orEmpty(), color = SysaTraColors.error)
            }
            // Skips the list entirely, so nothing below reads a null detail.
            return@Scaffold
        }
        // During reorder the rows follow the working order, not the server's.
        val places = reorder ?: detail.places
        // The hero, covers and error items always come first, so the place at index i is list item
        // i + 3. The empty item appears only when there are no places to scroll to.
        LazyColumn(modifier = Modifier.fillMaxSize().padding(padding), state = listState) {
            item(key = "hero") {
                // With the route on, the hero is the route map. Tapping a stop scrolls to its row:
                // the place at index 2 scrolls to item 5. An id not found gives -1 and is ignored.
                if (detail.isRouteEnabled) {
                    WishlistRouteHeroCard(
                        detail = detail,
                        plan = ui.route,
                        photoUris = ui.routePhotos,
                        visiblePlaceIds = detail.places.map { it.id }.toSet(),
                        showOwner = false,
                        onRevealStop = { id ->
                            val index = places.indexOfFirst { it.id == id }
                            if (index >= 0) scope.launch { listState.animateScrollToItem(index + 3) }
                        },
                        modifier = Modifier.padding(16.dp),
                    )
                } else {
                    // wishlistDetailHeroCoverUrls chooses from the list's own cover URLs, the
                    // uploaded covers and the locally picked cover uri, based on the public flag.
                    WishlistDetailHeroCard(
                        detail = detail,
                        coverUrls = wishlistDetailHeroCoverUrls(detail.isPublic, detail.coverImageUrls, ui.covers.map { it.url }, ui.localCoverUri),
                        showOwner = false,
                        modifier = Modifier.padding(16.dp),
                    )
                }
            }
            // One line per uploaded cover, numbered from 1, with its review status. Every cover
            // can be removed, and every cover except the first can move up.
            item(key = "covers") {
                ui.covers.forEachIndexed { index, cover ->
                    Row(modifier = Modifier.padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(stringResource(R.string.wishlist_cover_line, index + 1, cover.reviewStatus), modifier = Modifier.weight(1f), fontSize = 13.sp)
                        if (index > 0) {
                            IconButton(onClick = { viewModel.moveCoverUp(index) }) {
                                Icon(Icons.Filled.KeyboardArrowUp, contentDescription = stringResource(R.string.wishlist_move_up))
                            }
                        }
                        TextButton(onClick = { viewModel.removeCover(cover.id) }) { Text(stringResource(R.string.wishlist_cover_remove)) }
                    }
                }
            }
            // The inline error row stays until Close clears it. It sits after the covers so the
            // place offset above stays fixed.
            item(key = "error") {
                ui.errorMessage?.let { message ->
                    Row(modifier = Modifier.padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(message, modifier = Modifier.weight(1f), color = SysaTraColors.error)
                        TextButton(onClick = viewModel::clearError) { Text(stringResource(R.string.wishlist_close)) }
                    }
                }
            }
            if (places.isEmpty()) {
                item(key = "empty") {
                    Text(
                        stringResource(R.string.wishlist_detail_empty_hint),
                        modifier = Modifier.padding(16.dp),
                        color = SysaTraColors.textSecondary,
                    )
                }
            }
            // Keyed by place id, so rows keep their identity and menu state while reorder moves
            // them.
            itemsIndexed(places, key = { _, place -> place.id }) { index, place ->
                Row(modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 12.dp, bottom = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        // Visits are looked up by place id; a place with no entry shows no visited
                        // line.
                        WishlistDetailPlaceLines(place, ui.visits[place.id])
                        // The rate chip never shows during reorder. Otherwise
                        // wishlistShowsContributeChip decides from the kind, the scope,
                        // eligibility, bound photos and the user's own comment and rating.
                        if (reorder == null && wishlistShowsContributeChip(
                                isCollection = place.kind == "collection",
                                isCity = place.scope == "city",
                                contributionEligible = place.contributionEligible,
                                hasBoundPhoto = ui.visits[place.id]?.bound.orEmpty().isNotEmpty(),
                                myComment = place.myComment,
                                myRating = place.myRating,
                            )
                        ) {
                            SysaTraAssistChip(label = stringResource(R.string.wishlist_poi_rate_prompt), onClick = { contributing = place })
                        }
                    }
                    // Copied to a local val so it smart-casts; the delegated reorder var cannot.
                    val order = reorder
                    if (order != null) {
                        if (index > 0) {
                            // Moves this row up by one: removeAt(2) on [A, B, C] leaves [A, B],
                            // and add(1, C) gives [A, C, B]. The first row has no button.
                            IconButton(onClick = { reorder = order.toMutableList().apply { add(index - 1, removeAt(index)) } }) {
                                Icon(Icons.Filled.KeyboardArrowUp, contentDescription = stringResource(R.string.wishlist_move_up))
                            }
                        }
                    } else {
                        // Share location is offered only when the view model can share it.
                        // Collections get no deck of their own; their member rows below carry
                        // decks. Photos browse in the server's order, not the working one.
                        WishlistPlaceMenu(
                            visit = ui.visits[place.id],
                            onBlurb = { blurbPlace = place },
                            onNavigate = { navigatePlace = place },
                            onShareLocation = { viewModel.sharePlaceLocation(place, shareFailed) }.takeIf { viewModel.canSharePlaceLocation() },
                            onManualVisit = { viewModel.toggleManualVisit(place.id) },
                            onPhotos = { openBoundBrowser(detail.places, ui.visits, boundBrowser, place) },
                            onDeck = PlaceDeckModeHandler(openDeck, place).takeIf { place.kind != "collection" },
                            onRemove = { viewModel.stageRemoval(place) },
                        )
                    }
                }
                // A collection's members, each with its own bound photos and photo deck.
                if (reorder == null) {
                    // Non-collection places presumably yield no members. Each member's visit is
                    // keyed by the id built from the collection's id and the member's poiId, the
                    // same id openMemberBound and openMemberDeck use.
                    wishlistCollectionMembers(place).forEach { member ->
                        WishlistMemberRow(
                            name = member.name,
                            visit = ui.visits[wishlistMemberPlaceId(place.id, member.poiId)],
                            onPhotos = { openMemberBound(ui.visits, boundBrowser, place, member) },
                            onDeck = { mode -> openMemberDeck(ui.visits, viewModel, detail.places, scope, deckLaunchState, place, member, mode) },
                        )
                    }
                }
                HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp), color = SysaTraColors.border)
            }
        }
    }
    // The export preview needs a loaded detail and is passed the current route plan.
    if (exporting && detail != null) {
        WishlistExportPreviewDialog(detail = detail, route = ui.route, scope = null, onDismiss = { exporting = false })
    }
    if (addingPlace) {
        // The add-place sheet works through the same view model, so added places arrive through
        // ui.
        WishlistAddPlaceSheet(viewModel = viewModel, onDismiss = { addingPlace = false })
    }
    // Composed on every pass with the quota recovery from state. Every action clears the quota;
    // Upgrade also hands off to onUpgrade.
    WishlistQuotaDialog(
        recovery = ui.quota,
        onDismiss = viewModel::clearQuota,
        onUpgrade = { viewModel.clearQuota(); onUpgrade() },
        onManage = { viewModel.clearQuota() },
    )
    // Seeded from the loaded detail. A successful save closes it through the savedToken effect;
    // dismissing also clears any field error.
    if (editing && detail != null) {
        WishlistEditorSheet(
            title = stringResource(R.string.wishlist_edit),
            initialName = detail.name,
            initialDescription = detail.description,
            initialCategory = WishlistCategory.fromWire(detail.category),
            initialRouteIsPublic = detail.isRouteEnabled,
            isSaving = ui.saving,
            initialError = ui.fieldError,
            placeFailure = null,
            onDismiss = {
                editing = false
                viewModel.clearFieldError()
            },
            onSave = viewModel::update,
        )
    }
    // The cover editor is given the server's places and the same view model.
    if (editingCover && detail != null) {
        WishlistCoverEditorSheet(places = detail.places, viewModel = viewModel, onDismiss = { editingCover = false })
    }
    // Confirming deletes without detaching followers. Leaving the page then happens through the
    // deleted effect, not here.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text(stringResource(R.string.wishlist_delete_confirm)) },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    viewModel.deleteList(detachFollowers = false)
                }) { Text(stringResource(R.string.wishlist_delete)) }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text(stringResource(R.string.wishlist_cancel)) } },
        )
    }
    // Edits one place's blurb; saving goes to the view model by place id.
    blurbPlace?.let { place ->
        WishlistBlurbSheet(
            placeName = place.displayName,
            initialBlurb = place.blurb,
            onDismiss = { blurbPlace = null },
            onSave = { viewModel.saveBlurb(place.id, it) },
        )
    }
    // navigatePlace is the place chosen from a place menu; onDismiss clears it back to null.
    WishlistNavigationHost(dto = navigatePlace, onDismiss = { navigatePlace = null })
    // Shows whatever openDeck, openBoundBrowser or the member helpers last put into these two
    // states.
    WishlistPlacePhotoDialogs(deckLaunchState, boundBrowser, source = viewModel)
    // The region line is built the same way as in the place lines. The coordinates come from the
    // place's first point, or null when it has no points. A save refreshes the detail.
    contributing?.let { place ->
        WishlistContributionSheet(
            placeName = place.displayName,
            poiId = place.poiId,
            placeCategory = place.category,
            listCategory = detail?.category.orEmpty(),
            rating = place.myRating,
            existingComment = place.myComment,
            placeAddress = place.address,
            placeRegion = listOf(place.province, place.city).filter { it.isNotBlank() }.distinct().joinToString(" · "),
            placeSource = null,
            isEditable = true,
            bound = ui.visits[place.id]?.bound.orEmpty(),
            latitude = place.points.firstOrNull()?.lat,
            longitude = place.points.firstOrNull()?.lng,
            onSubmit = null,
            onSaved = viewModel::refresh,
            onDismiss = { contributing = null },
        )
    }
}

/** A place's name, region, blurb and visited line. */
@Composable
private fun WishlistDetailPlaceLines(place: WishlistPlaceDto, visit: WishlistPlaceVisit?) {
    // Long names are cut to one line with an ellipsis.
    Text(place.displayName, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    // Blank parts are dropped and a repeat is removed: province and city both "Beijing" give
    // "Beijing", "Zhejiang" with "Hangzhou" gives "Zhejiang · Hangzhou", and both blank give no
    // line.
    val region = listOf(place.province, place.city).filter { it.isNotBlank() }.distinct().joinToString(" · ")
    if (region.isNotEmpty()) Text(region, fontSize = 13.sp, color = SysaTraColors.textSecondary)
    if (place.blurb.isNotBlank()) Text(place.blurb, fontSize = 13.sp, color = SysaTraColors.textSecondary)
    // The visited line needs a visit entry whose visited flag is true; a missing visit counts as
    // not visited.
    if (visit?.visited == true) {
        Text(stringResource(R.string.wishlist_detail_visited), fontSize = 13.sp, color = SysaTraColors.brandPrimary)
    }
}

/** The list's menu: edit, cover, visibility, reorder, delete. */
@Composable
private fun WishlistDetailMenu(
    isPublic: Boolean,
    onEdit: () -> Unit,
    onCover: () -> Unit,
    onVisibility: () -> Unit,
    onReorder: () -> Unit,
    onDelete: () -> Unit,
) {
    // Each menu instance keeps its own open flag, so opening it affects no other row.
    var open by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { open = true }) {
            Icon(Icons.Filled.MoreVert, contentDescription = stringResource(R.string.wishlist_detail_more))
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Wraps every entry so a tap first closes the menu and then runs its action.
            val item: @Composable (Int, () -> Unit) -> Unit = { label, action ->
                DropdownMenuItem(text = { Text(stringResource(label)) }, onClick = { open = false; action() })
            }
            item(R.string.wishlist_edit, onEdit)
            item(R.string.wishlist_cover_edit, onCover)
            // The visibility entry offers the opposite of the current setting.
            item(if (isPublic) R.string.wishlist_make_private else R.string.wishlist_make_public, onVisibility)
            item(R.string.wishlist_reorder, onReorder)
            item(R.string.wishlist_delete, onDelete)
        }
    }
}

/** A collection member's row: its name and a menu of its bound photos and the photo deck. */
@Composable
private fun WishlistMemberRow(
    name: String,
    visit: WishlistPlaceVisit?,
    onPhotos: () -> Unit,
    onDeck: (WishlistPhotoDeckMode) -> Unit,
) {
    // Indented 32dp, twice the place rows' 16dp, to sit under its collection.
    Row(modifier = Modifier.fillMaxWidth().padding(start = 32.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(name, modifier = Modifier.weight(1f), fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Members get only the photos and deck entries of the place menu.
        WishlistPlaceMenu(visit = visit, onPhotos = onPhotos, onDeck = onDeck)
    }
}

/** Opens the bound-photo browser on [place]'s photos, in the order of the shown rows. */
internal fun openBoundBrowser(
    shownRows: List<WishlistPlaceDto>,
    visits: Map<String, WishlistPlaceVisit>,
    boundBrowserState: MutableState<BoundBrowserLaunch?>,
    place: WishlistPlaceDto,
) {
    // wishlistBoundBrowsingPlaces picks which shown rows to browse with [place]. Their bound photo
    // ids then form one sequence grouped by place, in that order.
    val places = wishlistBoundBrowsingPlaces(shownRows, place)
    val sequence = wishlistBoundPhotoSequence(
        places.map { p -> WishlistBoundPhotoPlace(p.id, p.poiId, p.displayName, visits[p.id]?.bound.orEmpty().map { it.id }) },
    )
    // The lookup from asset id to still spans every browsed place; if two places share an id,
    // associateBy keeps the later one.
    val stills = places.flatMap { visits[it.id]?.bound.orEmpty() }.associateBy { it.id }
    // The start comes from the sequence, given the tapped place's first bound photo id. When none
    // results, nothing opens.
    val start = wishlistBoundStartAssetId(sequence.assetIds, visits[place.id]?.bound?.firstOrNull()?.id) ?: return
    boundBrowserState.value = BoundBrowserLaunch(sequence, stills, start)
}

/** Opens the bound-photo browser on [member]'s photos, among those of the collection [place]'s members. */
internal fun openMemberBound(
    visits: Map<String, WishlistPlaceVisit>,
    boundBrowserState: MutableState<BoundBrowserLaunch?>,
    place: WishlistPlaceDto,
    member: WishlistCollectionMember,
) {
    // Members are turned into place DTOs so the browser logic above serves them unchanged, with
    // visits looked up by the member ids.
    val members = wishlistCollectionMembers(place).map { wishlistMemberAsPlace(place, it) }
    openBoundBrowser(members, visits, boundBrowserState, wishlistMemberAsPlace(place, member))
}

/**
 * Opens the photo deck in [mode] on [member] of the collection [place]; its queue starts at the member,
 * then the member's collection mates that have visits, then the shown rows.
 */
internal fun openMemberDeck(
    visits: Map<String, WishlistPlaceVisit>,
    deckSource: WishlistPhotoDeckSource,
    shownRows: List<WishlistPlaceDto>,
    deckScope: CoroutineScope,
    deckLaunchState: MutableState<DeckLaunch?>,
    place: WishlistPlaceDto,
    member: WishlistCollectionMember,
    mode: WishlistPhotoDeckMode,
) {
    // The same converted place is used for both the cards and the queue, so its id matches the
    // visit keys.
    val memberPlace = wishlistMemberAsPlace(place, member)
    deckScope.launch {
        val cards = deckSource.deckCardsFor(memberPlace, mode, visits)
        // The chain is built only from members whose ids appear among the visit keys, which gives
        // the collection-mates part of the queue.
        val chain = wishlistMemberDeckChain(place, memberPlace, visits.keys)
        // bindUnbound puts the member and its chain ahead of the shown rows, and the launch is
        // published only once the cards are fetched.
        deckLaunchState.value = DeckLaunch(mode, WishlistPhotoPlaceQueue.bindUnbound(shownRows, memberPlace, chain), cards)
    }
}
