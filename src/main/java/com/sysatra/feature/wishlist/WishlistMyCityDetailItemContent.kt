/*
 * Renders one place row by list position, passing four lambdas that call view-model actions; three
 * pass the place's id, while the fourth passes the whole place.
 */
package com.sysatra.feature.wishlist

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.sysatra.core.model.MyCityPlaceDto

private class WishlistMyCityDetailItemContent(private val items: List<MyCityPlaceDto>, private val viewModel: WishlistMyCityViewModel) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // Throws IndexOutOfBoundsException when index is outside items.
        val place = items[index]
        MyCityPlaceRow(
            place,
            { viewModel.saveAsWant(place.id) },
            { viewModel.unsave(place.id) },
            { viewModel.markVisited(place.id) },
            {
                viewModel.prepareAddToWishlist(place)
            },
        )
    }
}
