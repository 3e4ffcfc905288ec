package com.sysatra.core.network

import com.sysatra.core.model.MyPoiReviewListResponse
import com.sysatra.core.model.WishlistDetailDto
import com.sysatra.core.model.WishlistListResponse
import com.sysatra.core.model.WishlistOkResponse
import com.sysatra.core.model.WishlistPlaceDto
import com.sysatra.core.model.WishlistPlaceWriteRequest
import com.sysatra.core.model.WishlistPlacesBatchRequest
import com.sysatra.core.model.WishlistPlacesBatchResponse
import com.sysatra.core.model.WishlistSummaryDto
import com.sysatra.core.model.WishlistWriteRequest
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Every call runs inside withAuth and passes the value it supplies through bearer, so no method
 * here takes a token from its caller.
 */
@Singleton
class SysaTraRepository @Inject constructor(
    private val api: SysaTraApi
) {
    // Wishlists
    suspend fun listMyWishlists(): WishlistListResponse =
        withAuth { api.listMyWishlists(bearer(it)) }

    suspend fun createWishlist(body: WishlistWriteRequest): WishlistSummaryDto =
        withAuth { api.createWishlist(bearer(it), body) }

    suspend fun getMyWishlist(wishlistId: String): WishlistDetailDto =
        withAuth { api.getMyWishlist(bearer(it), wishlistId) }

    /**
     * Create and update send the same request type.
     */
    suspend fun updateWishlist(wishlistId: String, body: WishlistWriteRequest): WishlistSummaryDto =
        withAuth { api.updateWishlist(bearer(it), wishlistId, body) }

    // The API expects 1 to detach followers and no value otherwise.
    suspend fun deleteWishlist(wishlistId: String, detachFollowers: Boolean = false): WishlistOkResponse =
        withAuth {
            api.deleteWishlist(bearer(it), wishlistId, if (detachFollowers) 1 else null)
        }

    suspend fun addWishlistPlace(wishlistId: String, body: WishlistPlaceWriteRequest): WishlistPlaceDto =
        withAuth { api.addWishlistPlace(bearer(it), wishlistId, body) }

    suspend fun deleteWishlistPlace(wishlistId: String, placeId: String): WishlistOkResponse =
        withAuth { api.deleteWishlistPlace(bearer(it), wishlistId, placeId) }

    // An empty etag map is sent as null.
    suspend fun wishlistPlacesBatch(
        ids: List<String>,
        knownEtags: Map<String, String> = emptyMap()
    ): WishlistPlacesBatchResponse =
        withAuth {
            // The ids go out exactly as given, in the caller's order and without removing
            // duplicates.
            api.wishlistPlacesBatch(
                bearer(it),
                WishlistPlacesBatchRequest(
                    ids,
                    knownEtags.takeIf { map -> map.isNotEmpty() }
                )
            )
        }

    /**
     * The defaults ask for the first 50 reviews. Passing offset = 50 with the same limit asks for
     * the next 50.
     */
    suspend fun listMyPoiReviews(limit: Int = 50, offset: Int = 0): MyPoiReviewListResponse =
        withAuth { api.listMyPoiReviews(bearer(it), limit, offset) }

}
