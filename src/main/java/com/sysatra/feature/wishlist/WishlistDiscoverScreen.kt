/*
 * Lists public wishlists from WishlistDiscoverViewModel, with a search field and category chips
 * that send changes through remembered actions. Pull to refresh and a tail trigger on the last row
 * page the list. Each row can open, follow, copy or hide a wishlist. A swipe to copy only stages
 * the wishlist; a confirm dialog then copies it. Hiding goes through the view model and offers an
 * undo bar until it is settled. Only one row's more menu is open at a time, tracked by a shared
 * id. Opening a row stores its summary in WishlistDetailSeedStore before navigating.
 */
package com.sysatra.feature.wishlist

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.model.WishlistSummaryDto
import com.sysatra.feature.wishlist.domain.WishlistCategory

/**
 * Discover public wishlists: search, a category filter, pull to refresh and more pages; a row opens
 * the public wishlist, follows it, or (swiped) copies it or hides it; its menu marks it not interested.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WishlistDiscoverScreen(
    onBack: () -> Unit,
    onOpenPublic: (String) -> Unit,
    viewModel: WishlistDiscoverViewModel = hiltViewModel(),
) {
    // Kept as a State object as well as delegated, so the row's hit lookup can read state.value
    // inside a lazy item.
    val state = viewModel.uiState.collectAsStateWithLifecycle()
    val ui by state
    val undo by viewModel.notInterestedUndo.collectAsStateWithLifecycle()
    // Holds the id of the row whose menu is open; null means all menus are closed.
    val menuItemIdState = remember { mutableStateOf<String?>(null) }
    val pendingCopyState = remember { mutableStateOf<WishlistSummaryDto?>(null) }
    // Remembered per view model, so the same action instances are passed on every recomposition.
    val onQuery = remember(viewModel) { QueryChangeAction(viewModel) }
    val onCategory = remember(viewModel) { CategorySelectAction(viewModel) }
    Scaffold(
        topBar = { WishlistBackBar(onBack, title = stringResource(R.string.wishlist_discover)) },
        containerColor = SysaTraColors.background,
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            OutlinedTextField(
                value = ui.query,
                onValueChange = onQuery,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                singleLine = true,
                placeholder = { Text(stringResource(R.string.wishlist_discover_search_hint)) },
            )
            Row(modifier = Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp)) {
                // The "all" chip is selected when no category is set, and it clears the filter by
                // sending an empty category.
                FilterChip(selected = ui.category.isBlank(), onClick = { onCategory("") }, label = { Text(stringResource(R.string.wishlist_filter_region_all)) })
                WishlistCategory.entries.forEach { category ->
                    FilterChip(
                        selected = ui.category == category.wire,
                        onClick = { onCategory(category.wire) },
                        label = { Text(wishlistCategoryLabel(category)) },
                        modifier = Modifier.padding(start = 4.dp),
                    )
                }
            }
            // An error takes precedence over a notice. Only one message shows, red for an error
            // and brand-coloured for a notice.
            val message = ui.errorMessage ?: wishlistDiscoverNoticeText(ui.notice)
            if (message != null) {
                // Tapping the message clears both the error and the notice, whichever is showing.
                TextButton(onClick = { viewModel.clearError(); viewModel.clearNotice() }) {
                    Text(message, color = if (ui.errorMessage != null) SysaTraColors.error else SysaTraColors.brandPrimary)
                }
            }
            // The undo bar for the last hidden wishlist. Undo reverses the hide and then settles
            // the block; Close only settles it, which keeps the wishlist hidden.
            undo?.let { block ->
                Row(modifier = Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.wishlist_not_interested_hidden, block.wishlistName), modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    TextButton(onClick = { viewModel.undoNotInterested(block); viewModel.settleNotInterestedUndo(block) }) {
                        Text(stringResource(R.string.wishlist_undo))
                    }
                    TextButton(onClick = { viewModel.settleNotInterestedUndo(block) }) { Text(stringResource(R.string.wishlist_close)) }
                }
            }
            // The first load replaces the whole list area with a spinner; the search field and
            // chips stay usable.
            if (ui.loading) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                return@Column
            }
            PullToRefreshBox(isRefreshing = ui.refreshing, onRefresh = PullRefreshAction(viewModel), modifier = Modifier.fillMaxSize()) {
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // The empty text shows both when blocking emptied the results and when nothing
                    // matched.
                    if (ui.emptyBecauseBlocked || ui.items.isEmpty()) {
                        item(key = "empty") {
                            Text(stringResource(R.string.wishlist_filter_empty), modifier = Modifier.padding(16.dp), color = SysaTraColors.textSecondary)
                        }
                    }
                    itemsIndexed(ui.items, key = { _, item -> item.id }) { index, item ->
                        if (index == ui.items.lastIndex) LaunchedEffect(ui.items.size) { viewModel.onTail() }
                        WishlistDiscoverSwipeRow(
                            copyLabel = stringResource(R.string.wishlist_public_copy),
                            hideLabel = stringResource(R.string.wishlist_not_interested),
                            onCopy = SetPendingCopyAction(item, pendingCopyState),
                            onHide = MarkNotInterestedAction(viewModel, item),
                        ) {
                            Box {
                                // The row reuses the mine row, with this wishlist's photo hits as
                                // its meta line.
                                WishlistDiscoverRow(
                                    item = item,
                                    metaLine = wishlistMineVisitLine(state.value.hits[item.id]),
                                    onOpenPublic = {
                                        WishlistDetailSeedStore.remember(item)
                                        onOpenPublic(item.id)
                                    },
                                    onToggleLike = { viewModel.toggleFollow(item) },
                                    onMoreClick = { menuItemIdState.value = item.id },
                                    modifier = Modifier.padding(start = 16.dp),
                                )
                                // Every row has a menu, but it is expanded only in the row whose
                                // id matches the shared id.
                                DropdownMenu(
                                    expanded = menuItemIdState.value == item.id,
                                    onDismissRequest = ClearMenuItemIdAction(menuItemIdState),
                                ) {
                                    DiscoverMenuContent(viewModel, item, menuItemIdState)
                                }
                            }
                        }
                        HorizontalDivider(color = SysaTraColors.border)
                    }
                    // A footer spinner while the next page loads, below the last row.
                    if (ui.loadingMore) {
                        item(key = "more") { Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() } }
                    }
                }
            }
        }
    }
    // Composed outside the Scaffold and shown only while a copy is staged.
    WishlistDiscoverCopyConfirm(pendingCopyState, onCopy = viewModel::copy)
    // On this screen, Upgrade only clears the quota; there is no upgrade callback to call.
    WishlistQuotaDialog(recovery = ui.quota, onDismiss = viewModel::clearQuota, onUpgrade = viewModel::clearQuota, onManage = { viewModel.clearQuota() })
}

/** One discovered wishlist: name, place count and owner, its photo hits, a follow toggle and a more menu. */
@Composable
internal fun WishlistDiscoverRow(
    item: WishlistSummaryDto,
    metaLine: String?,
    onOpenPublic: () -> Unit,
    onToggleLike: () -> Unit,
    onMoreClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(modifier = modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The left part takes the remaining width and opens the wishlist on tap.
        Box(modifier = Modifier.weight(1f)) { WishlistMineRow(wishlist = item, onClick = onOpenPublic, visitLine = metaLine) }
        TextButton(onClick = onToggleLike) {
            // The follow button's label shows the opposite of the current follow state.
            Text(stringResource(if (item.isFollowing) R.string.wishlist_public_unfollow else R.string.wishlist_public_follow), fontSize = 13.sp)
        }
        IconButton(onClick = onMoreClick) {
            Icon(Icons.Filled.MoreVert, contentDescription = stringResource(R.string.wishlist_more))
        }
    }
}

/** Asks before copying the wishlist held in [pendingCopyState]; nothing shows while it is null. */
@Composable
private fun WishlistDiscoverCopyConfirm(pendingCopyState: MutableState<WishlistSummaryDto?>, onCopy: (WishlistSummaryDto) -> Unit) {
    // Nothing is composed while no copy is staged.
    val item = pendingCopyState.value ?: return
    // Every button clears the staged copy, and only Confirm also copies it.
    AlertDialog(
        onDismissRequest = { pendingCopyState.value = null },
        title = { Text(item.name) },
        text = { Text(stringResource(R.string.wishlist_public_copy)) },
        confirmButton = {
            TextButton(onClick = {
                pendingCopyState.value = null
                onCopy(item)
            }) { Text(stringResource(R.string.wishlist_confirm)) }
        },
        dismissButton = { TextButton(onClick = { pendingCopyState.value = null }) { Text(stringResource(R.string.wishlist_cancel)) } },
    )
}

/**
 * Turns a discover notice into text, or null when there is none. A truncated copy shows how many
 * places were copied out of the source's count.
 */
@Composable
private fun wishlistDiscoverNoticeText(notice: WishlistDiscoverNotice?): String? = when (notice) {
    null -> null
    WishlistDiscoverNotice.Copied -> stringResource(R.string.wishlist_public_copied)
    is WishlistDiscoverNotice.Truncated -> stringResource(R.string.wishlist_public_copied_truncated, notice.copied, notice.source)
    WishlistDiscoverNotice.NotInterestedFailed -> stringResource(R.string.wishlist_error_unknown)
}
