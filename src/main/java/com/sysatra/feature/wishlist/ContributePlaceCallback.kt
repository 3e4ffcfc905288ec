/*
 * Captures one place and a contribute handler; invoking it calls the handler with that place.
 */
package com.sysatra.feature.wishlist

import com.sysatra.core.model.WishlistPlaceDto

private class ContributePlaceCallback(
    private val onContribute: (WishlistPlaceDto) -> Unit,
    private val place: WishlistPlaceDto,
) : () -> Unit {
    override fun invoke() {
        onContribute(place)
    }
}
