package com.sysatra.feature.wishlist

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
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
import com.sysatra.feature.wishlist.domain.WishlistHitCounts

/**
 * The Wishlist tab: the user's own wishlists (a page at a time), then the followed ones and the
 * recommendations. A tap opens the wishlist through [onOpenWishlist].
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun WishlistHomeScreen(
    onOpenWishlist: (String) -> Unit,
    viewModel: WishlistHomeViewModel = hiltViewModel(),
    onOpenDiscover: () -> Unit = {},
    onOpenFollowed: () -> Unit = {},
    onOpenMyCity: () -> Unit = {},
    onOpenMyReviews: () -> Unit = {},
    onOpenNotInterested: () -> Unit = {},
) {
    val state = viewModel.uiState.collectAsStateWithLifecycle()
    val ui by state
    if (ui.loading && ui.mine.isEmpty() && ui.followed.isEmpty()) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        return
    }
    LazyColumn(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
        item(key = "entries") {
            FlowRow(modifier = Modifier.padding(horizontal = 8.dp)) {
                TextButton(onClick = onOpenDiscover) { Text(stringResource(R.string.wishlist_discover)) }
                TextButton(onClick = onOpenFollowed) { Text(stringResource(R.string.wishlist_followed_list)) }
                TextButton(onClick = onOpenMyCity) { Text(stringResource(R.string.wishlist_my_city)) }
                TextButton(onClick = onOpenMyReviews) { Text(stringResource(R.string.wishlist_my_reviews)) }
                TextButton(onClick = onOpenNotInterested) { Text(stringResource(R.string.wishlist_not_interested_list)) }
            }
        }
        ui.errorMessage?.let { message ->
            item(key = "error") {
                Text(
                    message,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    color = SysaTraColors.error,
                )
            }
        }
        wishlistHomeSection(R.string.wishlist_home_mine, ui.mine.take(ui.mineShown), state, onOpenWishlist)
        wishlistHomeSection(R.string.wishlist_home_followed, ui.followed, state, onOpenWishlist)
        wishlistHomeSection(R.string.wishlist_home_recommended, ui.recommended, state, onOpenWishlist)
    }
}

private fun androidx.compose.foundation.lazy.LazyListScope.wishlistHomeSection(
    titleRes: Int,
    rows: List<WishlistSummaryDto>,
    state: State<WishlistHomeUiState>,
    onOpenWishlist: (String) -> Unit,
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
    items(rows, key = { "$titleRes-${it.id}" }) { w ->
        Column(modifier = Modifier.padding(horizontal = 16.dp)) {
            WishlistMineRow(
                wishlist = w,
                onClick = {
                    WishlistDetailSeedStore.remember(w)
                    onOpenWishlist(w.id)
                },
                visitLine = wishlistMineVisitLine(wishlistHomeStateOf(state).hits[w.id]),
            )
            HorizontalDivider(color = SysaTraColors.border)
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
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp),
    ) {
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
        if (visitLine != null) {
            Text(visitLine, fontSize = 13.sp, color = SysaTraColors.textSecondary)
        }
    }
}

/** "Visited n · maybe m" for a wishlist's photo hits; null when nothing matched. */
@Composable
internal fun wishlistMineVisitLine(hits: WishlistHitCounts?): String? {
    if (hits == null || !hits.hasHit) return null
    return stringResource(R.string.wishlist_mine_visit_line, hits.visited, hits.possibly)
}
