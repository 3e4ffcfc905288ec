/*
 * Models one review entry for a point of interest, carrying the place's naming, location, rating,
 * comment and optional image, for JSON conversion with kotlinx.serialization; SerialName maps
 * snake_case JSON keys onto camelCase properties.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required: JSON lacking the other keys still decodes through the defaults, so a
 * missing rating becomes 0.0 and missing points an empty list, while radiusOverrideM, reviewStatus
 * and myImage become null.
 */
@Serializable
data class MyPoiReviewDto(
    val id: String,
    @SerialName("poi_id") val poiId: String = "",
    @SerialName("display_name") val displayName: String = "",
    val category: String = "",
    val country: String = "",
    @SerialName("country_code") val countryCode: String = "",
    val province: String = "",
    val city: String = "",
    @SerialName("province_en") val provinceEnglish: String = "",
    @SerialName("city_en") val cityEnglish: String = "",
    val kind: String = "",
    @SerialName("radius_override_m") val radiusOverrideM: Int? = null,
    val points: List<WishlistPlacePointDto> = emptyList(),
    val rating: Double = 0.0,
    val comment: String = "",
    @SerialName("review_status") val reviewStatus: String? = null,
    @SerialName("updated_at") val updatedAt: String = "",
    @SerialName("my_image") val myImage: WishlistPoiImageDto? = null,
)
