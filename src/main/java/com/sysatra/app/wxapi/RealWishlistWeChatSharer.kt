/*
 * Shares a wishlist to WeChat in one of two forms: a mini-program card built from a cover bitmap,
 * or a webpage link with a small JPEG thumbnail. Each share method re-runs its own availability
 * check, then prepares the image bytes on the caller's context. It then sends through
 * WeChatApiHolder on Dispatchers.Main. A failed check, a failed image step or a false send result
 * all end in WishlistWeChatShareUnavailable, so callers handle a single exception type. The class
 * keeps no state beyond its companion constants.
 */
package com.sysatra.app.wxapi

import android.graphics.Bitmap

import com.sysatra.core.common.Config
import com.sysatra.feature.albums.WeChatMiniProgramCardBuilder
import com.sysatra.feature.wishlist.WishlistWeChatShareUnavailable
import com.sysatra.feature.wishlist.WishlistWeChatSharer

import java.io.ByteArrayOutputStream

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Singleton
class RealWishlistWeChatSharer @Inject constructor() : WishlistWeChatSharer {

    /**
     * Card sharing needs the mini-program flag and an installed WeChat, whereas place sharing
     * relies on the general wechatConfigured flag.
     */
    override fun isAvailable(): Boolean =
        Config.wechatMiniProgramShareConfigured && WeChatApiHolder.isWeChatInstalled()

    override suspend fun share(
        wishlistId: String,
        webpageUrl: String,
        cardTitle: String,
        cover: Bitmap,
    ) {
        // Rechecked here, so a caller that skipped isAvailable gets the exception rather than a
        // send attempt.
        if (!isAvailable()) throw WishlistWeChatShareUnavailable()
        // The cover is bounded to 640 per side, and a null result is reported exactly like
        // unavailability.
        val imageData =
            WeChatMiniProgramCardBuilder.hdImageData(
                cover,
                maxDimension = WISHLIST_CARD_IMAGE_SIDE,
            ) ?: throw WishlistWeChatShareUnavailable()
        val sent =
            withContext(Dispatchers.Main) {
                WeChatApiHolder.sendMiniProgramCard(
                    userName = "gh_000000000000",
                    path = WeChatMiniProgramCardBuilder.wishlistCardPath(wishlistId),
                    webpageUrl = webpageUrl,
                    cardTitle = cardTitle,
                    hdImageData = imageData,
                )
            }
        // A false result means the holder did not hand the request to WeChat.
        if (!sent) throw WishlistWeChatShareUnavailable()
    }

    override fun canSharePlaceLocation(): Boolean =
        Config.wechatConfigured && WeChatApiHolder.isWeChatInstalled()

    override suspend fun sharePlaceLocation(
        url: String,
        title: String,
        description: String,
        thumb: Bitmap,
    ) {
        if (!canSharePlaceLocation()) throw WishlistWeChatShareUnavailable()
        // The thumbnail must fit in 32 * 1024 = 32768 bytes.
        val thumbData = jpegWithin(thumb, PLACE_THUMB_MAX_BYTES)
            ?: throw WishlistWeChatShareUnavailable()
        val sent =
            withContext(Dispatchers.Main) {
                WeChatApiHolder.sendWebpage(
                    url = url,
                    title = title,
                    description = description,
                    thumbData = thumbData,
                )
            }
        if (!sent) throw WishlistWeChatShareUnavailable()
    }

    /** Compresses to JPEG at falling quality until the result fits [maxBytes]; null if it never does. */
    private fun jpegWithin(bitmap: Bitmap, maxBytes: Int): ByteArray? {
        val out = ByteArrayOutputStream()
        // For example, if quality 80 gives 40000 bytes and 60 gives 30000, the quality-60 bytes
        // are returned and 40 is never tried.
        for (quality in intArrayOf(80, 60, 40)) {
            // Resetting the buffer makes size() measure only this attempt's output.
            out.reset()
            // A failed compress moves on to the next lower quality instead of aborting.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) continue
            if (out.size() <= maxBytes) return out.toByteArray()
        }
        return null
    }

    private companion object {
        const val WISHLIST_CARD_IMAGE_SIDE = 640
        const val PLACE_THUMB_MAX_BYTES = 32 * 1024
    }
}
