/*
 * Adds one dropdown entry to an item's menu. A tap first resets the menu item id state to null,
 * then asks the view model to mark that item not interested.
 */
package com.sysatra.feature.wishlist

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.sysatra.core.model.WishlistSummaryDto

@Composable
internal fun ColumnScope.DiscoverMenuContent(
    viewModel: WishlistDiscoverViewModel,
    item: WishlistSummaryDto,
    menuItemIdState: MutableState<String?>,
) {
    // The id reset undoes the id that WishlistDiscoverRowContent's more click stores. The label is
    // fixed text, and the close icon is decorative, so it has no content description.
    DropdownMenuItem(
        text = { Text("不再感兴趣") },
        onClick = {
            menuItemIdState.value = null
            viewModel.markNotInterested(item)
        },
        leadingIcon = { Icon(Icons.Default.Close, contentDescription = null) },
    )
}
