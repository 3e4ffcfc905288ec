package com.sysatra.core.network

import com.sysatra.core.model.EmptyJsonBody
import com.sysatra.core.model.MyCityDetailDto
import com.sysatra.core.model.MyCityGuessLinkResponse
import com.sysatra.core.model.MyCityListResponse
import com.sysatra.core.model.MyCityLocationUnlockRequest
import com.sysatra.core.model.MyCityLocationUnlockResponse
import com.sysatra.core.model.MyCityPlacesResponse
import com.sysatra.core.model.MyCitySaveRequest
import com.sysatra.core.model.MyCitySaveResponse
import com.sysatra.core.model.MyCityVisitResponse
import javax.inject.Singleton

// This file is an excerpt of SysaTraRepository. It covers the my-city calls (listing, details,
// places, saving, unlocking by location, guess links) and the check-in call, all run with a token.
// Members used here but declared elsewhere in the class:
//   private suspend fun <T> withAuth(block: suspend (String) -> T): T
//   internal fun bearer(token: String): String
@Singleton
class SysaTraRepository(
    internal val api: SysaTraApi
) {
    suspend fun myCities(): MyCityListResponse =
        withAuth { token -> api.myCities(bearer(token)) }

    /**
     * A blank category or "all" becomes null, as does a blank bbox, so neither filter is passed on
     * and the call is not narrowed. At most 40 entries are asked for unless the caller gives
     * another limit.
     */
    suspend fun myCityDetail(
        cityId: String,
        category: String? = null,
        bbox: String? = null,
        limit: Int = 40
    ): MyCityDetailDto =
        withAuth { token ->
            api.myCityDetail(
                authorization = bearer(token),
                cityId = cityId,
                category = category?.takeIf { it.isNotBlank() && it != "all" },
                bbox = bbox?.takeIf { it.isNotBlank() },
                limit = limit
            )
        }

    /**
     * A blank cursor becomes null, the same as having no cursor. The category rule matches
     * myCityDetail: blank or "all" means no filter.
     */
    suspend fun myCityPlaces(
        cityId: String,
        group: String,
        cursor: String? = null,
        category: String? = null,
        limit: Int = 50
    ): MyCityPlacesResponse =
        withAuth { token ->
            api.myCityPlaces(
                authorization = bearer(token),
                cityId = cityId,
                group = group,
                cursor = cursor?.takeIf { it.isNotBlank() },
                category = category?.takeIf { it.isNotBlank() && it != "all" },
                limit = limit
            )
        }

    suspend fun saveMyCityPlace(cityId: String, poiId: String): MyCitySaveResponse =
        withAuth { token ->
            api.saveMyCityPlace(
                authorization = bearer(token),
                cityId = cityId,
                body = MyCitySaveRequest(poiId)
            )
        }

    /**
     * Unlike saving, the poiId goes to the api directly rather than wrapped in a request body.
     */
    suspend fun unsaveMyCityPlace(cityId: String, poiId: String): MyCitySaveResponse =
        withAuth { token ->
            api.unsaveMyCityPlace(
                authorization = bearer(token),
                cityId = cityId,
                poiId = poiId
            )
        }

    suspend fun unlockMyCityByLocation(
        latitude: Double,
        longitude: Double,
        accuracy: Double
    ): MyCityLocationUnlockResponse =
        withAuth { token ->
            api.unlockMyCityByLocation(
                authorization = bearer(token),
                body = MyCityLocationUnlockRequest(latitude, longitude, accuracy)
            )
        }

    /**
     * A null cityId is passed through unchanged.
     */
    suspend fun myCityGuessLink(cityId: String? = null): MyCityGuessLinkResponse =
        withAuth { token -> api.myCityGuessLink(bearer(token), cityId) }

    /**
     * The call always carries EmptyJsonBody as its body, never a null one.
     */
    suspend fun checkInMyCityPlace(poiId: String): MyCityVisitResponse =
        withAuth { token -> api.checkInMyCityPlace(bearer(token), poiId, EmptyJsonBody) }

}
