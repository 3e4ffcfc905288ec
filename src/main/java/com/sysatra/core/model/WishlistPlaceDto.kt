/*
 * Describes one wishlist place as decoded from JSON with kotlinx.serialization, carrying location
 * text, images, rating totals, the current user's own rating, comment and visit time, and nested
 * lists of points and member regions.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WishlistPlaceDto(
    val id: String,
    @SerialName("poi_id") val poiId: String = "",
    @SerialName("display_name") val displayName: String = "",
    val blurb: String = "",
    val category: String = "",
    val country: String = "",
    @SerialName("country_code") val countryCode: String = "",
    val province: String = "",
    val city: String = "",
    @SerialName("province_en") val provinceEnglish: String = "",
    @SerialName("city_en") val cityEnglish: String = "",
    val address: String = "",
    @SerialName("sort_order") val sortOrder: Int = 0,
    @SerialName("official_images") val officialImages: List<String> = emptyList(),
    @SerialName("official_image_credits") val officialImageCredits: List<String> = emptyList(),
    @SerialName("poi_images") val poiImages: List<WishlistPoiGalleryImageDto> = emptyList(),
    @SerialName("user_images") val userImages: List<WishlistPoiImageDto> = emptyList(),
    @SerialName("rating_avg") val ratingAvg: Double = 0.0,
    @SerialName("rating_count") val ratingCount: Int = 0,
    @SerialName("my_rating") val myRating: Double? = null,
    @SerialName("my_comment") val myComment: String = "",
    @SerialName("my_review_status") val myReviewStatus: String? = null,
    @SerialName("contribution_eligible") val contributionEligible: Boolean = false,
    val kind: String = "",
    val scope: String = "place",
    @SerialName("city_qid") val cityQid: String = "",
    @SerialName("radius_override_m") val radiusOverrideM: Int? = null,
    val points: List<WishlistPlacePointDto> = emptyList(),
    @SerialName("member_regions") val memberRegions: List<WishlistMemberRegionDto> = emptyList(),
    @SerialName("my_visited_at") val myVisitedAt: String? = null,
    @SerialName("search_aliases") val searchAliases: List<String> = emptyList(),
)
