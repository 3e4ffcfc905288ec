package com.sysatra.feature.wishlist

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.wishlist.domain.wishlistMyReviewRatingText

/** The places I reviewed, a page at a time; a row opens my review of that place. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WishlistMyReviewsScreen(
    onBack: () -> Unit,
    viewModel: WishlistReviewsViewModel = hiltViewModel(),
) {
    val ui by viewModel.uiState.collectAsStateWithLifecycle()
    // Held with remember, not rememberSaveable, so the open review is lost if the activity is
    // recreated.
    var openPoiId by remember { mutableStateOf<String?>(null) }
    val opened = openPoiId
    // While a review is open, the whole list screen, including its Scaffold, is replaced.
    // BackHandler and the place screen's own back button both clear the id, which returns to the
    // list.
    if (opened != null) {
        BackHandler { openPoiId = null }
        WishlistMyReviewPlaceScreen(poiId = opened, onBack = { openPoiId = null }, viewModel = viewModel)
        return
    }
    Scaffold(
        topBar = { WishlistBackBar(onBack, title = stringResource(R.string.wishlist_my_reviews)) },
        containerColor = SysaTraColors.background,
    ) { padding ->
        if (ui.loading) {
            // The first load shows a spinner and nothing else, so errors and empty text appear
            // only after it ends.
            Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            return@Scaffold
        }
        // The list lives inside the refresh box, so a pull shows the `ui.refreshing` indicator
        // over the existing rows.
        PullToRefreshBox(isRefreshing = ui.refreshing, onRefresh = viewModel::pullRefresh, modifier = Modifier.fillMaxSize().padding(padding)) {
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // The error is the list's first item and shows above the rows; tapping it calls
                // clearError.
                ui.errorMessage?.let { message ->
                    item(key = "error") { TextButton(onClick = viewModel::clearError) { Text(message, color = SysaTraColors.error) } }
                }
                // The empty text and the error can both show, for example when the first page
                // failed.
                if (ui.items.isEmpty()) {
                    item(key = "empty") { Text(stringResource(R.string.wishlist_poi_reviews_empty), modifier = Modifier.padding(16.dp), color = SysaTraColors.textSecondary) }
                }
                // Rows are keyed by poiId, so the list can hold only one review per place. The
                // last row starts loadMore in an effect keyed by the list size, so it fires once
                // per size; a new page moves the last row and fires again, while an unchanged size
                // does not repeat it.
                itemsIndexed(ui.items, key = { _, review -> review.poiId }) { index, review ->
                    if (index == ui.items.lastIndex) LaunchedEffect(ui.items.size) { viewModel.loadMore() }
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { openPoiId = review.poiId }
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                    ) {
                        Text(review.displayName, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // When the rating text comes back null, the row shows only the place name.
                        wishlistMyReviewRatingText(review.rating)?.let { rating ->
                            Text(stringResource(R.string.wishlist_my_rating, rating), fontSize = 13.sp, color = SysaTraColors.textSecondary)
                        }
                    }
                    HorizontalDivider(color = SysaTraColors.border)
                }
            }
        }
    }
}
