/*
 * Shows the cities of my places and, once one is opened, that city's places split into visited,
 * want and discover tabs. Every value comes from the view model's uiState, and every tap calls
 * back into the view model. Whether a city is open is decided only by `ui.detail`. While it is
 * null the screen lists cities; once it is set, the top bar title, the back button and system back
 * all act on that city instead. The add-to-wishlist picker sits outside the Scaffold and is driven
 * only by `ui.wishlistPickerOpen`.
 */
package com.sysatra.feature.wishlist

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
import com.sysatra.core.model.MyCityPlaceDto

/**
 * My cities: the cities of the places I saved, visited or wishlisted; a city opens its places by
 * group (visited, want, discover), each saved as want, unsaved, checked in or added to a wishlist.
 */
@Composable
fun WishlistMyCityScreen(
    onBack: () -> Unit,
    viewModel: WishlistMyCityViewModel = hiltViewModel(),
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so
    // updates made in the background show up when the screen returns.
    val ui by viewModel.uiState.collectAsStateWithLifecycle()
    val detail = ui.detail
    // System back is intercepted only while a city is open, and then it closes that city; with no
    // city open, back falls through to the default handling outside this screen.
    BackHandler(enabled = detail != null) { viewModel.closeDetail() }
    Scaffold(
        topBar = {
            WishlistBackBar(
                onBack = if (detail != null) viewModel::closeDetail else onBack,
                title = detail?.city?.name ?: stringResource(R.string.wishlist_my_city),
            )
        },
        containerColor = SysaTraColors.background,
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // The error sits above the loading and list branches, so it shows even while loading;
            // tapping it calls clearError.
            ui.errorMessage?.let { message ->
                TextButton(onClick = viewModel::clearError) { Text(message, color = SysaTraColors.error) }
            }
            // While loading, a spinner replaces the lists and the return skips the rest of the
            // Column, but the picker dialog below the Scaffold is still composed.
            if (ui.loading) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                return@Column
            }
            // With no city open, the unlock button and the city list are shown, and the return
            // keeps the tab branch from running.
            if (detail == null) {
                // Disabled while `ui.working` is true, so it can't start a second request while
                // one is running.
                TextButton(onClick = viewModel::unlockCurrent, enabled = !ui.working) { Text(stringResource(R.string.wishlist_my_city_unlock)) }
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // LazyColumn keys must be unique, so two cities with the same cityId would
                    // make the list throw.
                    items(ui.cities, key = { it.cityId }) { city ->
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable(onClick = WishlistMyCityListOpenAction({ viewModel.open(it) }, city))
                                .padding(horizontal = 16.dp, vertical = 12.dp),
                        ) {
                            Text(city.name, fontSize = 16.sp)
                            // A blank region gets no second line rather than an empty one.
                            if (city.region.isNotBlank()) Text(city.region, fontSize = 13.sp, color = SysaTraColors.textSecondary)
                        }
                        HorizontalDivider(color = SysaTraColors.border)
                    }
                }
                return@Column
            }
            // The tab order is fixed here, and the tab index comes from the position in this list,
            // not from the group value.
            val groups = listOf(GROUP_VISITED, GROUP_WANT, GROUP_DISCOVER)
            // indexOf gives -1 when `ui.group` is none of the three; coerceAtLeast(0) then
            // highlights the first tab (visited) while `detail.group(ui.group)` is still asked for
            // the unknown group.
            TabRow(selectedTabIndex = groups.indexOf(ui.group).coerceAtLeast(0)) {
                groups.forEach { group ->
                    Tab(
                        selected = ui.group == group,
                        onClick = { viewModel.selectGroup(group) },
                        text = { Text("${wishlistMyCityGroupLabel(group)} ${detail.group(group).count}") },
                    )
                }
            }
            // Only the selected group's places are listed; the other groups appear only as counts
            // in the tab labels.
            val shown = detail.group(ui.group)
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                items(shown.places, key = { it.id }) { place ->
                    MyCityPlaceRow(
                        place,
                        { viewModel.saveAsWant(place.id) },
                        { viewModel.unsave(place.id) },
                        { viewModel.markVisited(place.id) },
                        { viewModel.prepareAddToWishlist(place) },
                    )
                    HorizontalDivider(color = SysaTraColors.border)
                }
                // The more item exists only when the shown group has a non-null, non-blank cursor,
                // and that cursor is passed to loadMore as it stands.
                shown.nextCursor?.takeIf { it.isNotBlank() }?.let { cursor ->
                    item(key = "more") {
                        TextButton(onClick = { viewModel.loadMore(cursor) }, enabled = !ui.working) { Text(stringResource(R.string.wishlist_more)) }
                    }
                }
            }
        }
    }
    // The picker offers one button per entry of `ui.myWishlists`; with none, it shows only its
    // title and the cancel button, since confirmButton is empty.
    if (ui.wishlistPickerOpen) {
        AlertDialog(
            onDismissRequest = viewModel::dismissWishlistPicker,
            title = { Text(stringResource(R.string.wishlist_my_city_add_to_wishlist)) },
            text = {
                Column {
                    ui.myWishlists.forEach { wishlist ->
                        TextButton(onClick = { viewModel.addToWishlist(wishlist.id) }) { Text(wishlist.name) }
                    }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = viewModel::dismissWishlistPicker) { Text(stringResource(R.string.wishlist_cancel)) } },
        )
    }
}

/** One place of a city: its name and category, with the actions its group allows. */
@Composable
private fun MyCityPlaceRow(
    place: MyCityPlaceDto,
    onSaveAsWant: () -> Unit,
    onUnsave: () -> Unit,
    onMarkVisited: () -> Unit,
    onAddToWishlist: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp, top = 8.dp)) {
        Text(place.name, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (place.category.isNotBlank()) Text(place.category, fontSize = 13.sp, color = SysaTraColors.textSecondary)
        Row {
            // This `when` has no visited branch, so visited places get neither a save nor an
            // unsave button.
            when (place.group) {
                GROUP_DISCOVER -> TextButton(onClick = onSaveAsWant) { Text(stringResource(R.string.wishlist_my_city_save_want)) }
                GROUP_WANT -> TextButton(onClick = onUnsave) { Text(stringResource(R.string.wishlist_my_city_unsave)) }
            }
            // For example, a discover place gets save-as-want, mark visited and add; a want place
            // gets unsave, mark visited and add; a visited place gets only add.
            if (place.group != GROUP_VISITED) {
                TextButton(onClick = onMarkVisited) { Text(stringResource(R.string.wishlist_my_city_mark_visited)) }
            }
            // Add to wishlist is offered in every group; the row only calls prepareAddToWishlist,
            // and the view model decides whether the picker opens.
            TextButton(onClick = onAddToWishlist) { Text(stringResource(R.string.wishlist_my_city_add_to_wishlist)) }
        }
    }
}

/**
 * Any group other than want or discover, including an unknown string, gets the visited label.
 */
@Composable
private fun wishlistMyCityGroupLabel(group: String): String = stringResource(
    when (group) {
        GROUP_WANT -> R.string.wishlist_my_city_want
        GROUP_DISCOVER -> R.string.wishlist_my_city_discover
        else -> R.string.wishlist_detail_visited
    },
)
