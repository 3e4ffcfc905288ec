/*
 * Shows a full-screen search over the user's own wishlists, taken from the view model's
 * `state.mine`. The query lives in local Compose state. Each recomposition refilters the list
 * through `wishlistMineSearch`, matching on name, description, family name and the localized
 * category label. The body then shows a hint, an empty-result message or the matching rows.
 * Tapping a row passes the wishlist to `WishlistDetailSeedStore.remember` before `onOpenWishlist`
 * is called with its id.
 */
package com.sysatra.feature.wishlist

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Backspace
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.wishlist.domain.WishlistCategory
import com.sysatra.feature.wishlist.domain.wishlistMineSearch

@Composable
fun WishlistMineSearchScreen(
    onBack: () -> Unit,
    onOpenWishlist: (String) -> Unit,
    viewModel: WishlistHomeViewModel,
) {
    // Collecting with the lifecycle means new `uiState` values trigger recomposition only while
    // the screen is at least started.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // Plain `remember` keeps the query across recompositions, but the query is lost if the
    // composable leaves the composition or the activity is recreated.
    var searchQuery by remember { mutableStateOf("") }
    val searchFocus = remember { FocusRequester() }
    // Keying on `Unit` runs the effect once when the screen enters composition, so focus is
    // requested on first display and not after each keystroke.
    LaunchedEffect(Unit) { searchFocus.requestFocus() }

    // Maps each category's wire value to its label so the matcher can search the text the user
    // actually sees.
    val categoryLabels = WishlistCategory.entries.associate { c -> c.wire to wishlistCategoryLabel(c) }
    // The filter reruns on every recomposition with the raw, untrimmed query. A category with no
    // entry in the map contributes an empty string.
    val visibleItems = wishlistMineSearch(state.mine, searchQuery) { w ->
        listOf(w.name, w.description, w.familyName, categoryLabels[w.category].orEmpty())
    }
    // The trimmed query only selects the branch below. For example, a query of "  " shows the hint
    // rather than the empty message.
    val trimmed = searchQuery.trim()

    Scaffold(
        containerColor = SysaTraColors.background,
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding).imePadding()) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp, end = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1f gives the field all the width the cancel button leaves.
                OutlinedTextField(
                    value = searchQuery,
                    onValueChange = { searchQuery = it },
                    modifier = Modifier.weight(1f).focusRequester(searchFocus),
                    singleLine = true,
                    placeholder = { Text("ウィッシュ探す") },
                    leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                    trailingIcon = {
                        if (searchQuery.isNotEmpty()) {
                            // The clear button appears only for a non-empty query. Clearing it
                            // sends the body back to the hint branch.
                            IconButton(onClick = { searchQuery = "" }) {
                                Icon(Icons.Default.Backspace, stringResource(R.string.common_clear))
                            }
                        }
                    },
                )
                TextButton(onClick = onBack) { Text(stringResource(R.string.wishlist_search_cancel)) }
            }

            when {
                // The blank-query check comes first, so the hint wins whatever `visibleItems`
                // holds for an empty or whitespace query.
                trimmed.isEmpty() -> {
                    Text(
                        stringResource(R.string.wishlist_mine_search_hint),
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                        color = SysaTraColors.textSecondary,
                        fontSize = 15.sp,
                    )
                }
                visibleItems.isEmpty() -> {
                    Text(
                        stringResource(R.string.wishlist_mine_search_empty),
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                        color = SysaTraColors.textSecondary,
                        fontSize = 15.sp,
                    )
                }
                else -> {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Top,
                    ) {
                        // Keying by id keeps rows stable as the filter changes. Compose rejects
                        // duplicate keys, so ids in `state.mine` must be unique.
                        items(visibleItems, key = { it.id }) { w ->
                            Column(modifier = Modifier.padding(horizontal = 16.dp)) {
                                // `state.hits[w.id]` is null for a wishlist with no entry, and
                                // that null is what `wishlistMineVisitLine` receives.
                                WishlistMineRow(
                                    wishlist = w,
                                    onClick = {
                                        WishlistDetailSeedStore.remember(w)
                                        onOpenWishlist(w.id)
                                    },
                                    visitLine = wishlistMineVisitLine(state.hits[w.id]),
                                )
                                // The divider sits inside each item's column, so every row gets
                                // one, including the last.
                                HorizontalDivider(color = SysaTraColors.border)
                            }
                        }
                    }
                }
            }
        }
    }
}
