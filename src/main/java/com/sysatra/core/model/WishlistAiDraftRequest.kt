/*
 * Holds the serialized body of an AI wishlist draft request, with SerialName mapping several
 * properties to snake_case JSON keys.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Dates are plain strings with no format check; a missing selected key decodes as null.
 */
@Serializable
data class WishlistAiDraftRequest(
    @SerialName("city_names") val cityNames: List<String>,
    @SerialName("start_date") val startDate: String,
    @SerialName("end_date") val endDate: String,
    val anchors: List<WishlistAiDraftAnchor>,
    val selected: List<WishlistAiDraftSelectedStop>? = null,
    @SerialName("client_generation_id") val clientGenerationId: String,
    @SerialName("expected_credits") val expectedCredits: Int
)
