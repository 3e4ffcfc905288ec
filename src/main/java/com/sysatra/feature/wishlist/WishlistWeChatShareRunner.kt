/*
 * Builds the text and bitmap for a WeChat card from a wishlist or a single place, then passes them
 * to the injected WishlistWeChatSharer. Wishlist shares run only for public wishlists. Each share
 * path creates its bitmap before calling the sharer and recycles it in a finally block. Missing
 * data is reported as WishlistWeChatShareUnavailable.
 */
package com.sysatra.feature.wishlist

import android.content.Context
import android.graphics.Bitmap
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.model.WishlistDetailDto
import com.sysatra.core.model.WishlistPlaceDto
import com.sysatra.feature.wishlist.domain.wishlistClampUtf8
import com.sysatra.feature.wishlist.domain.wishlistPublicShareUrl
import com.sysatra.feature.wishlist.domain.wishlistShareCardTitle
import com.sysatra.feature.wishlist.domain.wishlistWeChatMapWebpageUrl
import com.sysatra.feature.wishlist.domain.wishlistWeChatPlaceCardDescription
import com.sysatra.feature.wishlist.domain.wishlistWeChatPlaceCardTitle
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

const val WISHLIST_PLACE_SHARE_SETTLE_MS = 280L

/** Builds WeChat share cards for wishlists and single places and hands them to the sharer. */
@Singleton
class WishlistWeChatShareRunner @Inject constructor(
    @ApplicationContext private val context: Context,
    private val tokenStore: AuthTokenStore,
    private val sharer: WishlistWeChatSharer,
) {
    fun isAvailable(): Boolean = sharer.isAvailable()

    fun canSharePlaceLocation(): Boolean = sharer.canSharePlaceLocation()

    suspend fun sharePlaceLocation(place: WishlistPlaceDto) {
        // Only the first point feeds the map URL; a place with no points throws before any bitmap
        // is created.
        val point = place.points.firstOrNull() ?: throw WishlistWeChatShareUnavailable()
        val thumb = wishlistWeChatPlaceThumb()
        // The sharer contract leaves bitmap ownership with the caller, so this runner recycles the
        // thumb whether sharing succeeds or throws.
        try {
            // Title and description are clamped with wishlistClampUtf8 to 512 and 1024
            // respectively.
            sharer.sharePlaceLocation(
                url = wishlistWeChatMapWebpageUrl(point.lat, point.lng, place.displayName),
                title = wishlistClampUtf8(
                    wishlistWeChatPlaceCardTitle(
                        place.displayName,
                        context.getString(R.string.wishlist_place_wechat_card_title_fallback),
                    ),
                    512,
                ),
                description = wishlistClampUtf8(
                    wishlistWeChatPlaceCardDescription(
                        place.address,
                        place.city,
                        place.province,
                        place.country,
                        context.getString(R.string.wishlist_place_wechat_card_hint),
                    ),
                    1024,
                ),
                thumb = thumb,
            )
        } finally {
            if (!thumb.isRecycled) thumb.recycle()
        }
    }

    suspend fun share(detail: WishlistDetailDto, visitedCount: Int) {
        // A private wishlist returns silently, with no exception and no sharer call.
        if (!detail.isPublic) return
        // A null name, or one that is blank after trimming, falls back to the default name string.
        val displayName = tokenStore.getDisplayName()?.trim().orEmpty()
            .ifEmpty { context.getString(R.string.wishlist_share_default_name) }
        // For example, visitedCount 3 gives the checked-in text with the name and 3; a count of
        // zero or less shows the place count instead.
        val subtitle = if (visitedCount > 0) {
            context.getString(R.string.wishlist_share_card_checked_in, displayName, visitedCount)
        } else {
            context.getString(R.string.wishlist_place_count, detail.placeCount)
        }
        // This is null when the list is null or every URL is blank.
        val coverUrl = detail.coverImageUrls?.firstOrNull { it.isNotBlank() }
        // The cover always gets the place-count text, whatever visitedCount is. A null cover
        // aborts the share with WishlistWeChatShareUnavailable.
        val bitmap = wishlistWeChatCover(
            context,
            coverUrl,
            detail.places,
            context.getString(R.string.wishlist_place_count, detail.placeCount),
        ) ?: throw WishlistWeChatShareUnavailable()
        try {
            sharer.share(
                wishlistId = detail.id,
                webpageUrl = wishlistPublicShareUrl("https://share.example", detail.id),
                cardTitle = wishlistShareCardTitle(subtitle, detail.name),
                cover = bitmap,
            )
        } finally {
            if (!bitmap.isRecycled) bitmap.recycle()
        }
    }
}
