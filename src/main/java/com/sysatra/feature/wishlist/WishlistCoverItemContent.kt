/*
 * Draws one cover photo grid cell with its place in the selection and its review status, and
 * toggles selection on click. Selection and status are read and written through caller-owned
 * MutableState, so a toggle here updates the caller's state.
 */
package com.sysatra.feature.wishlist

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.sysatra.feature.wishlist.domain.WishlistCoverPhoto
import com.sysatra.feature.wishlist.domain.WishlistCoverReview
import com.sysatra.feature.wishlist.domain.wishlistCoverToggle

private class WishlistCoverItemContent(
    private val items: List<Any>,
    selectedState: MutableState<List<String>>,
    statusByAssetState: MutableState<Map<String, WishlistCoverReview>>,
) {

    private var selected by selectedState
    private val statusByAsset by statusByAssetState

    @Composable
    fun LazyGridItemScope.invoke(
        index: Int,
    ) {
        // The cast throws if the item at this index isn't a WishlistCoverPhoto.
        val photo = items[index] as WishlistCoverPhoto
        // One-based: the first selected photo shows 1, and an unselected photo gets null.
        val order = selected.indexOf(photo.id).takeIf { it >= 0 }?.plus(1)
        // The remembered lambda reads the current selection when clicked, not when created.
        val onClick = remember(photo) { { selected = wishlistCoverToggle(selected, photo.id) } }

        CoverCell(
            photo,
            order,
            statusByAsset[photo.id],
            onClick,
        )
    }
}
