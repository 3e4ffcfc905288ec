/*
 * Captures a place so that callers supply only the member and photo deck mode to a three-argument
 * handler.
 */
package com.sysatra.feature.wishlist

import com.sysatra.core.model.WishlistPlaceDto
import com.sysatra.feature.wishlist.domain.WishlistCollectionMember
import com.sysatra.feature.wishlist.domain.WishlistPhotoDeckMode

private class PlaceMemberDeckCallback(
    private val openMemberDeck: (
        WishlistPlaceDto,
        WishlistCollectionMember,
        WishlistPhotoDeckMode,
    ) -> Unit,
    private val place: WishlistPlaceDto,
) : (WishlistCollectionMember, WishlistPhotoDeckMode) -> Unit {
    override fun invoke(
        member: WishlistCollectionMember,
        mode: WishlistPhotoDeckMode,
    ) {
        // The arguments go in the order place, member, mode, where the place is the one fixed at
        // construction.
        openMemberDeck(place, member, mode)
    }
}
