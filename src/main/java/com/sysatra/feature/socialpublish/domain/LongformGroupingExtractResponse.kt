/*
 * Describes a JSON reply carrying a grouping payload, per-photo contexts and credit and attempt
 * counts, mapping snake_case keys onto properties through kotlinx.serialization.
 */
package com.sysatra.feature.socialpublish.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only grouping is required; an absent key decodes to its default, so a missing grouping_attempts
 * reads as 1 and max_attempts_per_tier as 3.
 */
@Serializable
data class LongformGroupingExtractResponse(
    val grouping: LongformGroupingResponsePayload,
    @SerialName("photo_contexts")
    val photoContexts: Map<String, LongformGroupingPhotoContextResponse> = emptyMap(),
    @SerialName("credit_cost")
    val creditCost: Int = 0,
    @SerialName("remaining_credits")
    val remainingCredits: Int = 0,
    @SerialName("paid_photo_cap")
    val paidPhotoCap: Int = 0,
    @SerialName("grouping_attempts")
    val groupingAttempts: Int = 1,
    @SerialName("max_attempts_per_tier")
    val maxAttemptsPerTier: Int = 3,
)
