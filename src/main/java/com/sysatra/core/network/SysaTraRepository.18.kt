package com.sysatra.core.network

import com.sysatra.core.model.WishlistBlurbRequest
import com.sysatra.core.model.WishlistCoverDto
import com.sysatra.core.model.WishlistCoverListResponse
import com.sysatra.core.model.WishlistCoverOrderRequest
import com.sysatra.core.model.WishlistCoverUploadCompleteRequest
import com.sysatra.core.model.WishlistCoverUploadInitRequest
import com.sysatra.core.model.WishlistPlaceDto
import com.sysatra.core.model.WishlistReorderRequest
import com.sysatra.core.model.WishlistRouteDto
import com.sysatra.core.model.WishlistSummaryDto
import com.sysatra.core.model.WishlistVisibilityRequest
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Wishlist operations: cover listing, replacement and upload, place blurbs and ordering,
// visibility, and route lookups. Each one runs an API call under the current auth token.
@Singleton
class SysaTraRepository(
    private val api: SysaTraApi,
) {

    suspend fun listWishlistCovers(wishlistId: String): WishlistCoverListResponse =
        withAuth { api.listWishlistCovers(bearer(it), wishlistId) }

    suspend fun replaceWishlistCovers(wishlistId: String, ids: List<String>): WishlistCoverListResponse =
        withAuth {
            api.replaceWishlistCovers(
                bearer(it),
                wishlistId,
                WishlistCoverOrderRequest(ids),
            )
        }

    /**
     * Three steps in a fixed order: init declares the byte count and returns the ossKey, the bytes
     * are sent, then complete names that same ossKey. One token serves all three calls.
     */
    suspend fun uploadWishlistCover(wishlistId: String, jpeg: ByteArray, clientAssetId: String?): WishlistCoverDto =
        withAuth { token ->
            val upload = api.initWishlistCoverUpload(
                bearer = bearer(token),
                wishlistId = wishlistId,
                request = WishlistCoverUploadInitRequest(jpeg.size),
            )
            // The byte transfer runs on Dispatchers.IO. Completion is only requested after it
            // returns; if it throws, complete is never called.
            withContext(Dispatchers.IO) { uploadWishlistCoverPart(upload, jpeg) }
            api.completeWishlistCoverUpload(
                bearer = bearer(token),
                wishlistId = wishlistId,
                request = WishlistCoverUploadCompleteRequest(ossKey = upload.ossKey, clientAssetId = clientAssetId),
            )
        }

    /**
     * A null blurb is passed through as is, not turned into an empty string.
     */
    suspend fun updateWishlistPlaceBlurb(wishlistId: String, placeId: String, blurb: String?): WishlistPlaceDto =
        withAuth { api.updateWishlistPlaceBlurb(bearer(it), wishlistId, placeId, WishlistBlurbRequest(blurb)) }

    // The server's acknowledgement body is discarded.
    suspend fun reorderWishlistPlaces(wishlistId: String, placeIds: List<String>) {
        withAuth { api.reorderWishlistPlaces(bearer(it), wishlistId, WishlistReorderRequest(placeIds)) }
    }

    suspend fun setWishlistVisibility(wishlistId: String, isPublic: Boolean): WishlistSummaryDto =
        withAuth { api.setWishlistVisibility(bearer(it), wishlistId, WishlistVisibilityRequest(isPublic)) }

    suspend fun getMyWishlistRoute(wishlistId: String): WishlistRouteDto =
        withAuth { api.getMyWishlistRoute(bearer(it), wishlistId) }

    /**
     * The public route is still fetched under withAuth with a bearer token, the same as
     * getMyWishlistRoute.
     */
    suspend fun getPublicWishlistRoute(wishlistId: String): WishlistRouteDto =
        withAuth { api.getPublicWishlistRoute(bearer(it), wishlistId) }

}
