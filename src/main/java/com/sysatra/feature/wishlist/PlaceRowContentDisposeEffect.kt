/*
 * Clears a place row's visible-member report when Compose disposes the row's effect.
 */
package com.sysatra.feature.wishlist

import androidx.compose.runtime.DisposableEffectResult

import com.sysatra.core.model.WishlistPlaceDto

class PlaceRowContentDisposeEffect(
    private val community: WishlistCommunityActions,
    private val place: WishlistPlaceDto,
) : DisposableEffectResult {
    override fun dispose() {
        // Sends an empty list under the place's id.
        community.onVisibleMembers(place.id, emptyList())
    }
}
