/*
 * Fixes the place argument of a two-argument deck opener, which leaves a callback that needs only
 * the chosen deck mode.
 */
package com.sysatra.feature.wishlist

import com.sysatra.core.model.WishlistPlaceDto
import com.sysatra.feature.wishlist.domain.WishlistPhotoDeckMode

internal class PlaceDeckModeHandler(
    private val openDeck: (WishlistPlaceDto, WishlistPhotoDeckMode) -> Unit,
    private val place: WishlistPlaceDto,
) : (WishlistPhotoDeckMode) -> Unit {
    override fun invoke(mode: WishlistPhotoDeckMode) {
        openDeck(place, mode)
    }
}
