/*
 * Draws one row of a lazy list of nearby places by looking up the place at the given index and
 * showing its name with a subtitle from nearbySubtitle. Clicks go to a NearbyPlaceSubmit for that
 * place.
 */
package com.sysatra.feature.wishlist

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.sysatra.feature.wishlist.domain.WishlistAddNearbyPlace
import com.sysatra.feature.wishlist.domain.WishlistPlaceError

private class NearbyItemContent(
    private val items: List<WishlistAddNearbyPlace>,
    private val viewModel: WishlistDetailViewModel,
    private val onDismiss: () -> Unit,
    private val unknown: String,
    private val adding: MutableState<Boolean>,
    private val placeError: MutableState<WishlistPlaceError?>,
    private val errorMessage: MutableState<String>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun LazyItemScope.invoke(index: Int) {
        // This throws if index is outside items, so the list must be sized from this same items
        // list.
        val place = items[index]
        // Reading adding.value here disables every row while a submission is in progress.
        ResultRow(
            primary = place.name,
            secondary = nearbySubtitle(place),
            enabled = !adding.value,
            onClick = remember(viewModel, onDismiss, unknown, place) {
                // Rebuilt only when viewModel, onDismiss, unknown or place changes, because the
                // state holders are not keys.
                NearbyPlaceSubmit(
                    place,
                    viewModel,
                    adding,
                    onDismiss,
                    placeError,
                    unknown,
                    errorMessage,
                )
            },
        )
    }
}
