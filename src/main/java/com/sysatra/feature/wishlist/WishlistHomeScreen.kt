/*
 * Composes the Wishlist tab from the view model's `uiState` and a few local flags. `searching`,
 * `createStep` and `editing` pick what covers the list: the search screen, the create-path sheet
 * or the editor sheet. Creating a wishlist follows one path: the action row opens the path sheet,
 * which either opens the editor or moves to the footprint step. When `ui.createdId` turns up, an
 * effect closes both sheets and navigates to the new wishlist. Marking a recommendation not
 * interested yields an undo value that a snackbar offers back. Rows read their hit counts through
 * the `State` object itself rather than the snapshot passed down with it.
 */
package com.sysatra.feature.wishlist

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.model.WishlistSummaryDto
import com.sysatra.feature.wishlist.domain.WishlistCategory
import com.sysatra.feature.wishlist.domain.WishlistHitCounts

/**
 * The Wishlist tab: the user's own wishlists (a page at a time, more on request), then the followed
 * ones and the recommendations. A tap opens one of mine through [onOpenWishlist] and a followed or
 * recommended one through [onOpenPublic]. The action row searches my wishlists and creates one
 * (blank through the editor sheet, or from footprints); [onUpgrade] answers the quota dialog. Back on
 * screen, the visit lines are scored again when photos were bound or unbound meanwhile.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun WishlistHomeScreen(
    onOpenWishlist: (String) -> Unit,
    onOpenPublic: (String) -> Unit,
    onUpgrade: () -> Unit,
    viewModel: WishlistHomeViewModel = hiltViewModel(),
    onOpenDiscover: () -> Unit = {},
    onOpenFollowed: () -> Unit = {},
    onOpenMyCity: () -> Unit = {},
    onOpenMyReviews: () -> Unit = {},
    onOpenNotInterested: () -> Unit = {},
) {
    // The `State` holder is kept alongside the delegated value so it can be passed down to each
    // row, which reads `hits` through it when that row composes.
    val state = viewModel.uiState.collectAsStateWithLifecycle()
    val ui by state
    // Only the search flag uses `rememberSaveable` and so survives recreation; the sheet flags use
    // plain `remember` and start closed again.
    var searching by rememberSaveable { mutableStateOf(false) }
    var createStep by remember { mutableStateOf<WishlistCreateStep?>(null) }
    var editing by remember { mutableStateOf(false) }
    // Goes up by one each time the footprint path is picked and is handed to the path sheet as
    // `myMemberId`, so every footprint choice passes a new value.
    var footprintSession by remember { mutableIntStateOf(0) }
    val snackbar = remember { SnackbarHostState() }
    val undo by viewModel.notInterestedUndo.collectAsStateWithLifecycle()
    // Both strings are resolved here because `stringResource` is composable and cannot be called
    // inside the effect's coroutine below.
    val notInterested = stringResource(R.string.wishlist_not_interested)
    val undoLabel = stringResource(R.string.wishlist_undo)
    // Every resume of the screen calls `refreshVisits`, including the first one after entering
    // composition.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { viewModel.refreshVisits() }
    // Keyed on `createdId`, so this runs again only when the id changes. It closes the editor and
    // the path sheet before calling `consumeCreated` and then navigating, so no sheet is left open
    // behind the opened wishlist.
    LaunchedEffect(ui.createdId) {
        ui.createdId?.let { id ->
            editing = false
            createStep = null
            viewModel.consumeCreated()
            onOpenWishlist(id)
        }
    }
    // `showSnackbar` suspends until the snackbar is dismissed or its action is tapped; the undo
    // happens only on the action, and settle follows in both cases. If `undo` changes while a
    // snackbar is up, the effect restarts and cancels the old coroutine, so settle is not reached
    // for the earlier block.
    LaunchedEffect(undo) {
        undo?.let { block ->
            val result = snackbar.showSnackbar("$notInterested: ${block.wishlistName}", actionLabel = undoLabel)
            if (result == SnackbarResult.ActionPerformed) viewModel.undoNotInterested(block)
            viewModel.settleNotInterestedUndo(block)
        }
    }
    // Search replaces the whole tab. `BackHandler` makes system back leave search instead of the
    // tab, and the early return also keeps the sheets and the quota dialog out of composition
    // while searching.
    if (searching) {
        BackHandler { searching = false }
        WishlistMineSearchScreen(onBack = { searching = false }, onOpenWishlist = onOpenWishlist, viewModel = viewModel)
        return
    }
    Box(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize()) {
            WishlistHomeActions(onSearch = { searching = true }, onCreate = { createStep = WishlistCreateStep.Path })
            // The spinner shows only while loading with no mine or followed rows. Once either list
            // has rows, it stays visible and refreshes show through the pull indicator;
            // recommended rows alone still give way to the spinner.
            if (ui.loading && ui.mine.isEmpty() && ui.followed.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            } else {
                FlowRow(modifier = Modifier.padding(horizontal = 8.dp)) {
                    TextButton(onClick = onOpenDiscover) { Text(stringResource(R.string.wishlist_discover)) }
                    TextButton(onClick = onOpenFollowed) { Text(stringResource(R.string.wishlist_followed_list)) }
                    TextButton(onClick = onOpenMyCity) { Text(stringResource(R.string.wishlist_my_city)) }
                    TextButton(onClick = onOpenMyReviews) { Text(stringResource(R.string.wishlist_my_reviews)) }
                    TextButton(onClick = onOpenNotInterested) { Text(stringResource(R.string.wishlist_not_interested_list)) }
                }
                PullToRefreshBox(isRefreshing = ui.refreshing, onRefresh = viewModel::pullRefresh, modifier = Modifier.fillMaxSize()) {
                    WishlistHomeList(ui, state, viewModel, onOpenWishlist, onOpenPublic)
                }
            }
        }
        SnackbarHost(snackbar, modifier = Modifier.align(Alignment.BottomCenter))
    }
    // A null step means no sheet. The blank and manual choices swap the sheet for the editor, the
    // footprint choice moves to the footprint step, and back returns to the path step. Upgrade,
    // manage and dismiss simply close the sheet.
    createStep?.let { step ->
        WishlistCreatePathSheet(
            step = step,
            myMemberId = footprintSession,
            onChooseBlank = { createStep = null; editing = true },
            onChooseFootprint = { footprintSession++; createStep = WishlistCreateStep.Footprint },
            onBackToPath = { createStep = WishlistCreateStep.Path },
            onManualCreate = { createStep = null; editing = true },
            onCreated = viewModel::noteCreated,
            onUpgrade = { createStep = null; onUpgrade() },
            onManage = { createStep = null },
            onDismiss = { createStep = null },
        )
    }
    // The editor always opens blank, with the Other category and a private route. Dismissing it
    // also asks the view model to clear the field error and the save error, which would otherwise
    // come back as `initialError` and `placeFailure` the next time it opens.
    if (editing) {
        WishlistEditorSheet(
            title = stringResource(R.string.wishlist_create),
            initialName = "",
            initialDescription = "",
            initialCategory = WishlistCategory.Other,
            initialRouteIsPublic = false,
            isSaving = ui.saving,
            initialError = ui.fieldError,
            placeFailure = ui.saveError,
            onDismiss = {
                editing = false
                viewModel.clearFieldError()
                viewModel.clearSaveError()
            },
            onSave = viewModel::create,
        )
    }
    // The dialog is always in composition, and `ui.quota` is handed over as its `recovery`. Both
    // upgrade and manage clear the quota and also close the editor.
    WishlistQuotaDialog(
        recovery = ui.quota,
        onDismiss = viewModel::clearQuota,
        onUpgrade = { viewModel.clearQuota(); editing = false; onUpgrade() },
        onManage = { viewModel.clearQuota(); editing = false },
    )
}

/** The tab's action row: search my wishlists and create one. */
@Composable
private fun WishlistHomeActions(onSearch: () -> Unit, onCreate: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp), horizontalArrangement = Arrangement.End) {
        IconButton(onClick = onSearch) { Icon(Icons.Filled.Search, contentDescription = stringResource(R.string.wishlist_mine_search)) }
        IconButton(onClick = onCreate) { Icon(Icons.Filled.Add, contentDescription = stringResource(R.string.wishlist_create)) }
    }
}

@Composable
private fun WishlistHomeList(
    ui: WishlistHomeUiState,
    state: State<WishlistHomeUiState>,
    viewModel: WishlistHomeViewModel,
    onOpenWishlist: (String) -> Unit,
    onOpenPublic: (String) -> Unit,
) {
    // Rows are listed in this order: the two error lines, then mine, the load-more button,
    // followed and recommended. Any section with no rows is left out entirely.
    LazyColumn(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
        ui.errorMessage?.let { message ->
            item(key = "error") {
                WishlistHomeErrorLine(message, viewModel::clearHomeError)
            }
        }
        if (ui.notInterestedFailed) {
            item(key = "not-interested-failed") {
                WishlistHomeErrorLine(stringResource(R.string.wishlist_not_interested_failed), viewModel::clearNotInterestedFailed)
            }
        }
        // Only the first `mineShown` entries are listed. Tapping one stores its summary in
        // `WishlistDetailSeedStore` before navigating by id.
        wishlistHomeSection(R.string.wishlist_home_mine, ui.mine.take(ui.mineShown), state, onOpen = { w ->
            WishlistDetailSeedStore.remember(w)
            onOpenWishlist(w.id)
        })
        // The button shows only when entries remain hidden and passes the current count. For
        // example, with 45 entries and `mineShown` 20, rows 0–19 show and the tap calls
        // `onMineTail(20)`.
        if (ui.mineShown < ui.mine.size) {
            item(key = "mine-more") {
                TextButton(onClick = { viewModel.onMineTail(ui.mineShown) }, modifier = Modifier.padding(horizontal = 8.dp)) {
                    Text(stringResource(R.string.wishlist_home_load_more))
                }
            }
        }
        // Followed rows get neither a tail callback nor a menu, so the shelf never asks for more
        // on its own.
        wishlistHomeSection(R.string.wishlist_home_followed, ui.followed, state, onOpen = { onOpenPublic(it.id) })
        // Only the recommended shelf pages on scroll and offers the not-interested menu.
        wishlistHomeSection(
            R.string.wishlist_home_recommended,
            ui.recommended,
            state,
            onOpen = { onOpenPublic(it.id) },
            onTail = viewModel::onRecommendationTail,
            onNotInterested = viewModel::markNotInterested,
        )
    }
}

/** An error line that the user clears with its close button. */
@Composable
private fun WishlistHomeErrorLine(message: String, onClear: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(message, modifier = Modifier.weight(1f), color = SysaTraColors.error)
        TextButton(onClick = onClear) { Text(stringResource(R.string.wishlist_close)) }
    }
}

/**
 * Adds one titled shelf to the lazy list and adds nothing for an empty list. Title keys use the
 * resource id, and row keys join that id with the wishlist id. The same wishlist can then appear
 * in two shelves, but a repeated id within one shelf would give a duplicate key, which
 * `LazyColumn` rejects.
 */
private fun androidx.compose.foundation.lazy.LazyListScope.wishlistHomeSection(
    titleRes: Int,
    rows: List<WishlistSummaryDto>,
    state: State<WishlistHomeUiState>,
    onOpen: (WishlistSummaryDto) -> Unit,
    onTail: ((Int) -> Unit)? = null,
    onNotInterested: ((WishlistSummaryDto) -> Unit)? = null,
) {
    if (rows.isEmpty()) return
    item(key = "title-$titleRes") {
        Text(
            stringResource(titleRes),
            modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 4.dp),
            color = SysaTraColors.textSecondary,
            fontSize = 13.sp,
        )
    }
    // The tail effect is keyed on the list size, so it fires once per size. With 20 rows,
    // composing row 19 calls `onTail(20)`. If 10 more arrive, row 29 becomes last and calls
    // `onTail(30)`; if none arrive, it does not fire again while that row stays composed.
    itemsIndexed(rows, key = { _, w -> "$titleRes-${w.id}" }) { index, w ->
        // The shelf's last row in sight asks for more.
        if (onTail != null && index == rows.lastIndex) LaunchedEffect(rows.size) { onTail(rows.size) }
        Column(modifier = Modifier.padding(horizontal = 16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(modifier = Modifier.weight(1f)) {
                    // The visit line comes from `hits` keyed by wishlist id, read through `state`
                    // at the time this row composes; a missing entry yields no line.
                    WishlistMineRow(
                        wishlist = w,
                        onClick = { onOpen(w) },
                        visitLine = wishlistMineVisitLine(wishlistHomeStateOf(state).hits[w.id]),
                    )
                }
                if (onNotInterested != null) WishlistNotInterestedMenu { onNotInterested(w) }
            }
            HorizontalDivider(color = SysaTraColors.border)
        }
    }
}

/** A recommended row's more menu with its one item, not interested. */
@Composable
private fun WishlistNotInterestedMenu(onNotInterested: () -> Unit) {
    // Each row keeps its own open flag, so at most that row's menu expands, and the flag closes
    // before the callback runs.
    var open by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { open = true }, modifier = Modifier.background(SysaTraColors.textTertiary, CircleShape)) {
            notInterestedMenuIcon()
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            DropdownMenuItem(
                text = notInterestedLabel,
                leadingIcon = notInterestedLeadingIcon,
                onClick = {
                    open = false
                    onNotInterested()
                },
            )
        }
    }
}

/** The home state held by a row's state delegate. */
internal fun wishlistHomeStateOf(state: State<*>): WishlistHomeUiState = state.value as WishlistHomeUiState

/** One wishlist in a list: its name, its place count and, when any photo matched, its visit line. */
@Composable
internal fun WishlistMineRow(
    wishlist: WishlistSummaryDto,
    onClick: () -> Unit,
    visitLine: String?,
) {
    // `clickable` comes before `padding`, so the vertical padding is part of the touch area.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp),
    ) {
        // The name is cut to one line with an ellipsis, so every row keeps the same top line
        // height.
        Text(
            wishlist.name,
            fontSize = 16.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            stringResource(R.string.wishlist_home_place_count, wishlist.placeCount),
            fontSize = 13.sp,
            color = SysaTraColors.textSecondary,
        )
        // The third line exists only when some photo matched, so rows differ in height.
        if (visitLine != null) {
            Text(visitLine, fontSize = 13.sp, color = SysaTraColors.textSecondary)
        }
    }
}

/** "Visited n · maybe m" for a wishlist's photo hits; null when nothing matched. */
@Composable
internal fun wishlistMineVisitLine(hits: WishlistHitCounts?): String? {
    // A null count, meaning no entry for that wishlist, is treated the same as counts without a
    // hit: no line.
    if (hits == null || !hits.hasHit) return null
    return stringResource(R.string.wishlist_mine_visit_line, hits.visited, hits.possibly)
}
