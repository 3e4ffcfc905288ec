/*
 * Holds the shown rows, visit map and launch state so that openBoundBrowser can be passed wherever
 * a single-place callback is expected.
 */
package com.sysatra.feature.wishlist

import androidx.compose.runtime.MutableState

import com.sysatra.core.model.WishlistPlaceDto
import com.sysatra.feature.wishlist.domain.WishlistPlaceVisit

internal class OpenBoundBrowserFunction9(
    private val shownRows: List<WishlistPlaceDto>,
    private val visits: Map<String, WishlistPlaceVisit>,
    private val boundBrowserState: MutableState<BoundBrowserLaunch?>,
) : (WishlistPlaceDto) -> Unit {
    override fun invoke(place: WishlistPlaceDto) {
        // Each call reuses the captured values, and only the place changes.
        openBoundBrowser(shownRows, visits, boundBrowserState, place)
    }
}
