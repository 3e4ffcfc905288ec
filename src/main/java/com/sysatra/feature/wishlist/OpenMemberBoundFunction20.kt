/*
 * Holds the visit map and launch state so that openMemberBound can be passed as a two-argument
 * callback taking a place and one of its collection members.
 */
package com.sysatra.feature.wishlist

import androidx.compose.runtime.MutableState

import com.sysatra.core.model.WishlistPlaceDto
import com.sysatra.feature.wishlist.domain.WishlistCollectionMember
import com.sysatra.feature.wishlist.domain.WishlistPlaceVisit

internal class OpenMemberBoundFunction20(
    private val visits: Map<String, WishlistPlaceVisit>,
    private val boundBrowserState: MutableState<BoundBrowserLaunch?>,
) : (WishlistPlaceDto, WishlistCollectionMember) -> Unit {
    override fun invoke(place: WishlistPlaceDto, member: WishlistCollectionMember) {
        // Captured values are passed first, then the place and the member, in the helper's
        // parameter order.
        openMemberBound(visits, boundBrowserState, place, member)
    }
}
