package com.sysatra.core.network

import com.sysatra.core.model.PoiReviewCaptionRequest
import com.sysatra.core.model.PoiReviewCaptionResponse
import com.sysatra.core.model.WishlistAiDraftRequest
import com.sysatra.core.model.WishlistAiDraftResponse
import com.sysatra.core.model.WishlistCitySignalRequest
import com.sysatra.core.model.WishlistPlaceSuggestionsAnchor
import com.sysatra.core.model.WishlistPlaceSuggestionsRequest
import com.sysatra.core.model.WishlistPlaceSuggestionsResponse
import com.sysatra.core.model.WishlistPoiReviewDto
import com.sysatra.core.model.WishlistPoiReviewListResponse
import com.sysatra.core.model.WishlistPoiReviewWriteRequest
import com.sysatra.core.model.WishlistRouteDto
import com.sysatra.core.model.WishlistRoutePointDto
import com.sysatra.core.model.WishlistRoutePreviewRequest
import javax.inject.Inject
import javax.inject.Singleton

// Wishlist calls (route preview, city signal, place suggestions, AI draft) and the
// POI review and caption calls. Each call authenticates through withAuth.
// Members used here, declared elsewhere in the class:
//   private suspend fun <T> withAuth(block: suspend (String) -> T): T
//   fun bearer(token: String): String
@Singleton
class SysaTraRepository @Inject constructor(
    internal val api: SysaTraApi,
    private val authTokenProvider: AuthTokenProvider,
    private val sessionEvents: SessionEvents
) {
    suspend fun previewWishlistRoute(points: List<WishlistRoutePointDto>): WishlistRouteDto = withAuth {
        api.previewWishlistRoute(bearer(it), WishlistRoutePreviewRequest(points = points))
    }

    suspend fun recordWishlistCitySignal(
        cityName: String,
        countryCode: String? = null
    ) {
        // The block body discards whatever withAuth returns; callers get no response from the
        // signal call.
        withAuth {
            // This method always sends the "add_unlisted" action; countryCode may be null and is
            // passed on unchanged.
            api.recordWishlistCitySignal(
                bearer(it),
                WishlistCitySignalRequest("add_unlisted", cityName = cityName, countryCode = countryCode)
            )
        }
    }

    suspend fun wishlistPlaceSuggestions(
        anchors: List<WishlistPlaceSuggestionsAnchor>
    ): WishlistPlaceSuggestionsResponse = withAuth {
        api.wishlistPlaceSuggestions(
            bearer(it),
            WishlistPlaceSuggestionsRequest(anchors = anchors)
        )
    }

    suspend fun generateWishlistAiDraft(body: WishlistAiDraftRequest): WishlistAiDraftResponse = withAuth {
        api.generateWishlistAiDraft(bearer(it), body)
    }

    /**
     * The defaults fetch the first page of up to 50 reviews; the next page uses offset 50, then
     * 100.
     */
    suspend fun listPoiReviews(poiId: String, limit: Int = 50, offset: Int = 0): WishlistPoiReviewListResponse = withAuth {
        api.listPoiReviews(bearer(it), poiId, limit, offset)
    }

    suspend fun upsertPoiReview(poiId: String, body: WishlistPoiReviewWriteRequest): WishlistPoiReviewDto = withAuth {
        api.upsertPoiReview(bearer(it), poiId, body)
    }

    suspend fun deletePoiReview(poiId: String) {
        // The explicit Unit type lets the lambda's last expression be discarded, so this returns
        // nothing whatever the API call yields.
        withAuth<Unit> {
            api.deletePoiReview(bearer(it), poiId)
        }
    }

    suspend fun deletePoiMedia(poiId: String) {
        // Same as deletePoiReview: the explicit Unit type drops the API result.
        withAuth<Unit> {
            api.deletePoiMedia(bearer(it), poiId)
        }
    }

    suspend fun generatePoiReviewCaption(body: PoiReviewCaptionRequest): PoiReviewCaptionResponse = withAuth {
        api.generatePoiReviewCaption(bearer(it), body)
    }
}
