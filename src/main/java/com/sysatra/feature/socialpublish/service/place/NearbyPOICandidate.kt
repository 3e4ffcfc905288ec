/*
 * Holds one place suggestion with its name, address line and coordinates, plus an optional
 * distance, category, hotel-history match and server-side POI id.
 */
package com.sysatra.feature.socialpublish.service.place

import com.sysatra.core.model.HotelHistoryProperty

data class NearbyPOICandidate(
    val id: String,
    val name: String,
    val subtitle: String?,
    val latitude: Double,
    val longitude: Double,
    val distanceMeters: Double? = null,
    val categoryRaw: String? = null,
    val hotelHistory: HotelHistoryProperty? = null,
    /** 服务端回传的 POI 标准 ID */
    val canonicalPoiId: String? = null,
)
