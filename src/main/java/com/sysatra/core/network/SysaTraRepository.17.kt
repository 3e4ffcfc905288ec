package com.sysatra.core.network

import com.sysatra.core.model.EmptyJsonBody
import com.sysatra.core.model.WishlistDetailDto
import com.sysatra.core.model.WishlistFollowResponse
import com.sysatra.core.model.WishlistListResponse
import com.sysatra.core.model.WishlistOkResponse
import com.sysatra.core.model.WishlistReportRequest
import com.sysatra.core.model.WishlistSummaryDto
import com.sysatra.core.model.WishlistVisitRequest
import com.sysatra.core.model.WishlistVisitResponse
import javax.inject.Inject
import javax.inject.Singleton

// Wishlist calls: discovery, following, reporting, copying and place check-ins,
// each run with the signed-in token.
@Singleton
class SysaTraRepository @Inject constructor(
    private val api: SysaTraApi,
) {

    /**
     * A query of only spaces is trimmed to empty and sent as null, so " " and "" both mean no
     * query. Category is not trimmed: only "" becomes null, and " " is passed as it is.
     */
    suspend fun discoverWishlists(
        query: String?,
        category: String?,
        limit: Int,
        offset: Int,
    ): WishlistListResponse =
        withAuth { token ->
            api.discoverWishlists(
                authHeader = bearer(token),
                query = query?.trim()?.takeIf { it.isNotEmpty() },
                category = category?.takeIf { it.isNotEmpty() },
                limit = limit,
                offset = offset,
            )
        }

    suspend fun listFollowedWishlists(): WishlistListResponse =
        withAuth { token -> api.listFollowedWishlists(bearer(token)) }

    /**
     * countView goes out as 1 or 0, never as a boolean.
     */
    suspend fun getPublicWishlist(wishlistId: String, countView: Boolean): WishlistDetailDto =
        withAuth { token -> api.getPublicWishlist(bearer(token), wishlistId, if (countView) 1 else 0) }

    suspend fun followWishlist(wishlistId: String): WishlistFollowResponse =
        withAuth { token -> api.followWishlist(bearer(token), wishlistId, EmptyJsonBody) }

    suspend fun unfollowWishlist(wishlistId: String): WishlistFollowResponse =
        withAuth { token -> api.unfollowWishlist(bearer(token), wishlistId, EmptyJsonBody) }

    /**
     * The call's result is dropped and the function returns Unit. Callers learn only whether it
     * completed or threw.
     */
    suspend fun reportWishlist(wishlistId: String, reason: String) {
        withAuth { token ->
            api.reportWishlist(bearer(token), wishlistId, WishlistReportRequest(reason))
        }
    }

    suspend fun copyWishlist(wishlistId: String): WishlistSummaryDto =
        withAuth { token -> api.copyWishlist(bearer(token), wishlistId, EmptyJsonBody) }

    /**
     * Each check-in sends a default WishlistVisitRequest, so callers cannot pass any visit fields.
     */
    suspend fun checkInWishlistPlace(wishlistId: String, placeId: String): WishlistVisitResponse =
        withAuth { token ->
            api.checkInWishlistPlace(
                bearer(token),
                wishlistId,
                placeId,
                WishlistVisitRequest(),
            )
        }

    suspend fun uncheckWishlistPlace(wishlistId: String, placeId: String): WishlistOkResponse =
        withAuth { token -> api.uncheckWishlistPlace(bearer(token), wishlistId, placeId) }

}
