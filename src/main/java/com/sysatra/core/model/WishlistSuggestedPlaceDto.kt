/*
 * Holds one suggested place, mapped from JSON keys such as poi_id and distance_m.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails without poiId, lat or lng; every other field falls back to its default.
 */
@Serializable
data class WishlistSuggestedPlaceDto(
    @SerialName("poi_id") val poiId: String,
    val name: String = "",
    val type: String? = null,
    val lat: Double,
    val lng: Double,
    @SerialName("distance_m") val distanceM: Int = 0,
    val province: String? = null,
    val city: String? = null
)
