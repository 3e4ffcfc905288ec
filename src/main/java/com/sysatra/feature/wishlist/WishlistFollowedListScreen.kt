package com.sysatra.feature.wishlist

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.model.WishlistSummaryDto
import com.sysatra.feature.wishlist.domain.wishlistListSearch

/**
 * The wishlists I follow, a page at a time, filtered by the search field; a row opens the public
 * wishlist, its button unfollows it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WishlistFollowedListScreen(
    onBack: () -> Unit,
    onOpenPublic: (String) -> Unit,
    viewModel: WishlistFollowedListViewModel = hiltViewModel(),
) {
    val ui by viewModel.uiState.collectAsStateWithLifecycle()
    val unfollowLabel = stringResource(R.string.wishlist_public_unfollow)
    var query by rememberSaveable { mutableStateOf("") }
    Scaffold(
        topBar = { WishlistBackBar(onBack, title = stringResource(R.string.wishlist_home_followed)) },
        containerColor = SysaTraColors.background,
    ) { padding ->
        if (ui.loading) {
            Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            return@Scaffold
        }
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            OutlinedTextField(
                value = query,
                onValueChange = {
                    query = it
                    viewModel.noteQuery(it)
                },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                singleLine = true,
                placeholder = { Text(stringResource(R.string.wishlist_followed_search_hint)) },
            )
            PullToRefreshBox(
                isRefreshing = ui.refreshing,
                onRefresh = { viewModel.pullRefresh(query) },
                modifier = Modifier.fillMaxSize(),
            ) {
                val shownItems = wishlistListSearch(ui.items, query) { listOf(it.name, it.description, it.ownerName) }.take(ui.shown)
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    ui.errorMessage?.let { message ->
                        item(key = "error") {
                            TextButton(onClick = viewModel::clearError) { Text(message, color = SysaTraColors.error) }
                        }
                    }
                    itemsIndexed(shownItems, key = { _, item -> item.id }) { index, item ->
                        if (index == shownItems.lastIndex) {
                            LaunchedEffect(shownItems.size) { viewModel.onTail(shownItems.size, hasKeyword = query.isNotBlank()) }
                        }
                        val unfollowAction = remember(viewModel, item) { wishlistFollowedUnfollowAction(viewModel, item) }
                        WishlistFollowedSwipeRow(unfollowLabel = unfollowLabel, onUnfollow = unfollowAction) {
                            WishlistFollowedMainRow(item = item, onClick = { onOpenPublic(item.id) })
                        }
                    }
                }
            }
        }
    }
}

/** Unfollows [item] through the followed list's view model. */
internal fun wishlistFollowedUnfollowAction(viewModel: WishlistFollowedListViewModel, item: WishlistSummaryDto): () -> Unit =
    { viewModel.unfollow(item.id) }

/** A followed wishlist's row with its unfollow button beside it. */
@Composable
internal fun WishlistFollowedSwipeRow(unfollowLabel: String, onUnfollow: () -> Unit, content: @Composable () -> Unit) {
    Column(modifier = Modifier.padding(horizontal = 16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(modifier = Modifier.weight(1f)) { content() }
            TextButton(onClick = onUnfollow) { Text(unfollowLabel) }
        }
        HorizontalDivider(color = SysaTraColors.border)
    }
}

/** A followed wishlist's name and place count. */
@Composable
internal fun WishlistFollowedMainRow(item: WishlistSummaryDto, onClick: () -> Unit) {
    WishlistMineRow(
        wishlist = item,
        onClick = {
            WishlistDetailSeedStore.remember(item)
            onClick()
        },
        visitLine = null,
    )
}
