/*
 * Renders one discover result row and wires its callbacks to the view model, the shared menu item
 * id state and the open callback.
 */
package com.sysatra.feature.wishlist

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.sysatra.core.model.WishlistSummaryDto

@Composable
internal fun WishlistDiscoverRowContent(
    item: WishlistSummaryDto,
    onOpenPublic: (String) -> Unit,
    viewModel: WishlistDiscoverViewModel,
    state: State<WishlistDiscoverUiState>,
    menuItemIdState: MutableState<String?>,
) {
    // Reading state.value here makes the row recompose when the ui state changes. The item's entry
    // in hits is looked up by id and formatted by wishlistMineVisitLine.
    val meta = wishlistMineVisitLine(state.value.hits[item.id])
    // Opening stores the item in WishlistDetailSeedStore before calling onOpenPublic with its id.
    // The more click writes this item's id into the menu state that DiscoverMenuContent later
    // resets.
    WishlistDiscoverRow(
        item = item,
        metaLine = meta,
        onOpenPublic = {
            WishlistDetailSeedStore.remember(item)
            onOpenPublic(item.id)
        },
        onToggleLike = { viewModel.toggleFollow(item) },
        onMoreClick = { menuItemIdState.value = item.id },
        modifier = Modifier.padding(start = 16.dp),
    )
}
