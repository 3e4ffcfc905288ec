/*
 * Renders one lazy-list row of the export adjust sheet: it looks up the city at the index and
 * shows it as a chip that reports the city's poiId when tapped.
 */
package com.sysatra.feature.wishlist

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.sysatra.feature.wishlist.domain.WishlistExportCity

private class WishlistExportAdjustSheetItem(
    private val items: List<WishlistExportCity>,
    private val onPick: (String) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val city = items[index]
        // Keyed on city and onPick, so the chip keeps getting the same lambda across
        // recompositions until one of them changes.
        val pick = remember(city, onPick) { { onPick(city.poiId) } }
        WishlistExportCityChip(city, pick)
    }
}
