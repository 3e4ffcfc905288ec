package com.sysatra.core.network

import com.sysatra.core.model.BlobUploadInitResponse
import com.sysatra.core.model.POISearchItem
import com.sysatra.core.model.PoiIdentityItemRequest
import com.sysatra.core.model.PoiIdentityRequest
import com.sysatra.core.model.RegeoSearchResponse
import com.sysatra.core.model.WishlistPoiCommunityRequest
import com.sysatra.core.model.WishlistPoiCommunitySliceDto
import com.sysatra.core.model.WishlistPoiImageDto
import com.sysatra.core.model.WishlistPoiMediaCompleteRequest
import com.sysatra.core.model.WishlistPoiMediaInitRequest
import com.sysatra.core.model.WishlistReportRequest
import javax.inject.Inject
import javax.inject.Singleton

/*
 * Network calls for POI media uploads, community listings, UGC reports, and
 * POI resolution and identity lookups. Each call runs through withAuth.
 */
@Singleton
class SysaTraRepository @Inject constructor(
    private val api: SysaTraApi,
) {
    suspend fun initPoiMediaUpload(
        poiId: String,
        body: WishlistPoiMediaInitRequest,
    ): BlobUploadInitResponse = withAuth { api.initPoiMediaUpload(bearer(it), poiId, body) }

    suspend fun completePoiMediaUpload(
        poiId: String,
        body: WishlistPoiMediaCompleteRequest,
    ): WishlistPoiImageDto = withAuth { api.completePoiMediaUpload(bearer(it), poiId, body) }

    /**
     * Each batch gets its own withAuth call; if any batch throws, the exception propagates and
     * slices from earlier batches are not returned.
     */
    suspend fun listPoiCommunity(poiIds: List<String>): List<WishlistPoiCommunitySliceDto> {
        // Ids are trimmed, blanks dropped and duplicates removed before batching, so 450 distinct
        // ids go out as three requests of 200, 200 and 50, with results concatenated in that
        // order.
        val ids = poiIds.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        // An empty or all-blank input returns without any network call.
        if (ids.isEmpty()) return emptyList()
        // Request in batches of at most 200 ids
        return ids.chunked(200).flatMap { chunk ->
            withAuth { token ->
                api.listPoiCommunity(bearer(token), WishlistPoiCommunityRequest(chunk)).items
            }
        }
    }

    /**
     * The response value is discarded; only a thrown failure reaches the caller.
     */
    suspend fun reportPoiUgc(targetType: String, targetId: String, reason: String) {
        withAuth {
            api.reportPoiUgc(bearer(it), targetType, targetId, WishlistReportRequest(reason))
        }
    }

    suspend fun resolvePoi(
        name: String,
        lat: Double,
        lng: Double,
    ): POISearchItem = withAuth {
        api.resolvePoi(bearer(it), name, lat, lng).item
    }

    // Blank ids come back as null
    suspend fun resolvePoiIdentities(items: List<PoiIdentityItemRequest>): List<String?> =
        withAuth { token ->
            api.resolvePoiIdentities(bearer(token), PoiIdentityRequest(items)).items.map { item ->
                item.poiId.trim().takeIf { it.isNotEmpty() }
            }
        }

    suspend fun searchRegeo(
        lat: Double,
        lng: Double,
    ): RegeoSearchResponse = withAuth { api.searchRegeo(bearer(it), lat, lng) }
}
