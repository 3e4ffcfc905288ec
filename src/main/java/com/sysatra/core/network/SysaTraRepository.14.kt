package com.sysatra.core.network

import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.model.FamilyOriginalConsentDto
import com.sysatra.core.model.HotelHistorySearchResponse
import com.sysatra.core.model.HotelStayListResponse
import com.sysatra.core.model.HotelStayRecord
import com.sysatra.core.model.HotelStayWriteRequest
import com.sysatra.core.model.POISearchResponse
import com.sysatra.core.model.SetFamilyOriginalConsentBody
import com.sysatra.core.model.WishlistOkResponse
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class SysaTraRepository @Inject constructor(
    private val api: SysaTraApi,
    private val tokenStore: AuthTokenStore
) {

    suspend fun getFamilyOriginalConsent(): FamilyOriginalConsentDto =
        withAuth { api.getFamilyOriginalConsent(bearer(it)) }

    suspend fun setFamilyOriginalConsent(enabled: Boolean): FamilyOriginalConsentDto =
        withAuth { api.setFamilyOriginalConsent(bearer(it), SetFamilyOriginalConsentBody(enabled)) }


    /**
     * Every filter is nullable and forwarded unchanged, so callers decide which of location, query
     * and radius to send.
     */
    suspend fun searchPOIs(lat: Double?, lng: Double?, query: String?, radius: Int?): POISearchResponse =
        withAuth {
            api.searchPOIs(bearer(it), lat, lng, query, radius)
        }

    suspend fun searchCatalogPOIs(query: String): POISearchResponse =
        withAuth { api.searchCatalogPOIs(bearer(it), query) }

    suspend fun hotelHistoryCatalog(): HotelHistorySearchResponse =
        withAuth { api.hotelHistoryCatalog(bearer(it)) }

    suspend fun searchHotelHistory(query: String): HotelHistorySearchResponse =
        withAuth { api.searchHotelHistory(bearer(it), query) }

    /**
     * The empty default is forwarded as the cursor value itself.
     */
    suspend fun listHotelStays(cursor: String = ""): HotelStayListResponse =
        withAuth { api.listHotelStays(bearer(it), cursor) }

    suspend fun saveHotelStay(body: HotelStayWriteRequest, editing: Boolean): HotelStayRecord =
        withAuth {
            // Abort when the signed-in account no longer matches the one the request was built for.
            if (tokenStore.getUserId() != body.userId) {
                // Coroutines treat CancellationException as cancellation rather than failure, so
                // launch does not hand it to an uncaught-exception handler and the stale write
                // ends quietly.
                throw CancellationException("Account changed")
            }
            // Only the editing flag picks the call. An edit addresses body.id, while a create
            // sends the body without a separate id.
            if (editing) api.editHotelStay(bearer(it), body.id, body)
            else api.createHotelStay(bearer(it), body)
        }

    suspend fun deleteHotelStay(id: String, userId: String): WishlistOkResponse =
        withAuth { api.deleteHotelStay(bearer(it), id, userId) }


}
