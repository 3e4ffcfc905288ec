package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 願望清單內單一 POI 的社群段落。 */
@Serializable
data class WishlistPoiCommunitySliceDto(
  @SerialName("poi_id") val poiId: String,
  @SerialName("rating_avg") val ratingAvg: Double = 0.0,
  @SerialName("rating_count") val ratingCount: Int = 0,
  @SerialName("my_rating") val myRating: Double? = null,
  @SerialName("my_comment") val myComment: String = "",
  @SerialName("my_review_status") val myReviewStatus: String? = null,
  @SerialName("contribution_eligible") val contributionEligible: Boolean = false,
  @SerialName("user_images") val userImages: List<WishlistPoiImageDto> = emptyList(),
)
