/*
 * Captures one place and a browser-opening handler; invoking it calls the handler with that place.
 */
package com.sysatra.feature.wishlist

import com.sysatra.core.model.WishlistPlaceDto

private class OpenPlaceBrowserCallback(
    private val openBoundBrowser: (WishlistPlaceDto) -> Unit,
    private val place: WishlistPlaceDto,
) : () -> Unit {
    override fun invoke() {
        openBoundBrowser(place)
    }
}
