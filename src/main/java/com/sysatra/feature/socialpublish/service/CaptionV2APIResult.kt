/*
 * Holds the caption V2 API response as decoded by kotlinx.serialization; snake_case JSON keys map
 * to properties, and fields with defaults may be absent from the payload.
 */
package com.sysatra.feature.socialpublish.service

import com.sysatra.feature.socialpublish.domain.CaptionBodyVariantV2
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Result payload from the caption V2 API.
 */
@Serializable
data class CaptionV2APIResult(
    @SerialName("generation_id") val generationId: String,
    val titles: List<String>,
    val bodies: List<CaptionBodyVariantV2>,
    val hashtags: List<String>,
    @SerialName("flagged_terms") val flaggedTerms: List<String>? = null,
    @SerialName("credits_remaining") val creditsRemaining: Int,
    @SerialName("credits_monthly_available") val creditsMonthlyAvailable: Int = 0,
    /** Quote pairings; empty when the payload has none. */
    val quotes: List<QuoteMatchAPIItem> = emptyList(),
) {
    /**
     * Recomputed on each access, so a missing or null flagged_terms key gives callers an empty
     * list instead of null.
     */
    val flagged: List<String> get() = flaggedTerms ?: emptyList()
}
