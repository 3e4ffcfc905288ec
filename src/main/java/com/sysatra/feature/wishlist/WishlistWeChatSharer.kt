package com.sysatra.feature.wishlist

import android.graphics.Bitmap

/**
 * Shares wishlists and single places to WeChat as cards.
 */
interface WishlistWeChatSharer {

    /** WeChat sharing can be used on this device. */
    fun isAvailable(): Boolean

    /** WeChat can open a shared place. */
    fun canSharePlaceLocation(): Boolean

    /**
     * Share the public wishlist link as a WeChat card.
     *
     * @param webpageUrl public link of the wishlist
     * @param cardTitle already-localized card title
     * @param cover cover image passed as the card thumb. Bitmap ownership stays with the caller.
     */
    suspend fun share(wishlistId: String, webpageUrl: String, cardTitle: String, cover: Bitmap)

    /** Share one geocoded place as a WeChat card. */
    @Throws(WishlistWeChatShareUnavailable::class)
    suspend fun sharePlaceLocation(url: String, title: String, description: String, thumb: Bitmap)
}
