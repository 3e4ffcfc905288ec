/*
 * Serializable geographic point for a wishlist place, carrying coordinates plus optional place and
 * region names.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only lat and lng are required when decoding; absent keys fall back to empty strings, and
 * snake_case JSON keys map onto camelCase properties.
 */
@Serializable
data class WishlistPlacePointDto(
    val lat: Double,
    val lng: Double,
    val label: String = "",
    @SerialName("poi_id") val poiId: String = "",
    val country: String = "",
    @SerialName("country_code") val countryCode: String = "",
    val province: String = "",
    val city: String = "",
    @SerialName("province_en") val provinceEnglish: String = "",
    @SerialName("city_en") val cityEnglish: String = ""
)
