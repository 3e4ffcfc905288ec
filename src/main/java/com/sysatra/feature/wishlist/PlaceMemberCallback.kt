/*
 * Captures a place so that a callback taking only a member can reach a two-argument handler.
 */
package com.sysatra.feature.wishlist

import com.sysatra.core.model.WishlistPlaceDto
import com.sysatra.feature.wishlist.domain.WishlistCollectionMember

private class PlaceMemberCallback(
    private val openMemberBound: (WishlistPlaceDto, WishlistCollectionMember) -> Unit,
    private val place: WishlistPlaceDto,
) : (WishlistCollectionMember) -> Unit {
    override fun invoke(member: WishlistCollectionMember) {
        // The captured place goes first and the member supplied by the caller goes second.
        openMemberBound(place, member)
    }
}
