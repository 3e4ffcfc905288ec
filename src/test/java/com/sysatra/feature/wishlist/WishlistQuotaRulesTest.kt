/*
 * Checks wishlistQuotaRecovery, which turns a server error code and the account's counts into the
 * quota dialog to show, or null for none. Each of the four quota codes selects its own axis, its
 * own owned and max pair, and a manage target: Mine, Followed, or none for places. A code outside
 * the four, a null code, or a missing count for the selected axis gives no dialog.
 */
package com.sysatra.feature.wishlist

import com.sysatra.feature.wishlist.domain.WishlistQuotaAxis
import com.sysatra.feature.wishlist.domain.WishlistQuotaManage
import com.sysatra.feature.wishlist.domain.WishlistQuotaRecovery
import com.sysatra.feature.wishlist.domain.wishlistQuotaRecovery
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Which quota dialog a refused create/publish/follow/add-place shows, from the server's error code and counts. */
class WishlistQuotaRulesTest {

    @Test
    fun eachQuotaCodeOpensItsOwnAxisWithItsCountsAndManageTarget() {
        // Every count sits at its maximum, so each axis is full; the second argument is a single
        // space, yet every expected result carries "free".
        val counts = { code: String ->
            wishlistQuotaRecovery(code, " ", ownedPrivate = 5, maxPrivate = 5, ownedPublic = 3, maxPublic = 3,
                followed = 20, maxFollowed = 20, placeCount = 50, maxPlaces = 50)
        }
        assertEquals(WishlistQuotaRecovery(WishlistQuotaAxis.Private, "free", 5, 5, WishlistQuotaManage.Mine), counts("WISHLIST_QUOTA_EXCEEDED"))
        assertEquals(WishlistQuotaRecovery(WishlistQuotaAxis.Public, "free", 3, 3, WishlistQuotaManage.Mine), counts("WISHLIST_PUBLIC_QUOTA_EXCEEDED"))
        assertEquals(WishlistQuotaRecovery(WishlistQuotaAxis.Follow, "free", 20, 20, WishlistQuotaManage.Followed), counts("WISHLIST_FOLLOW_QUOTA_EXCEEDED"))
        assertEquals(WishlistQuotaRecovery(WishlistQuotaAxis.Place, "free", 50, 50, null), counts("WISHLIST_PLACE_QUOTA_EXCEEDED"))
    }

    @Test
    fun anUnknownCodeOrAMissingCountShowsNoQuotaDialog() {
        assertNull(wishlistQuotaRecovery("RATE_LIMITED", "plus", ownedPrivate = 5, maxPrivate = 5))
        assertNull(wishlistQuotaRecovery(null, "plus", ownedPrivate = 5, maxPrivate = 5))
        // Only maxPrivate is missing here, and that alone suppresses the dialog.
        assertNull(wishlistQuotaRecovery("WISHLIST_QUOTA_EXCEEDED", "plus", ownedPrivate = 5))
        assertNull(wishlistQuotaRecovery("WISHLIST_PLACE_QUOTA_EXCEEDED", "plus", maxPlaces = 50))
    }
}
