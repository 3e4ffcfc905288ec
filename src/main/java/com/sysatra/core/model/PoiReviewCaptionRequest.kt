/*
 * Carries the data for a request to generate a review caption for a place, serialized with
 * snake_case JSON keys.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails when a field without a default is missing; the lists, userComment and antiRepeat
 * may be absent.
 */
@Serializable
data class PoiReviewCaptionRequest(
    val mode: String,
    @SerialName("poi_id") val poiId: String,
    @SerialName("place_name") val placeName: String,
    val rating: Double,
    @SerialName("venue_kind") val venueKind: String,
    val facets: List<String> = emptyList(),
    @SerialName("custom_keywords") val customKeywords: List<String> = emptyList(),
    @SerialName("user_comment") val userComment: String? = null,
    @SerialName("anti_repeat") val antiRepeat: PoiReviewCaptionAntiRepeat? = null,
    @SerialName("expected_credits") val expectedCredits: Int,
    @SerialName("generation_id") val generationId: String,
)
