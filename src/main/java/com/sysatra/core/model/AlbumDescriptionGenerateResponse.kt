/*
 * Carries a decoded reply of description candidates plus two credit counts read from snake_case
 * JSON keys.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys decode to an empty list or zero instead of failing.
 */
@Serializable
data class AlbumDescriptionGenerateResponse(
    val candidates: List<AlbumDescriptionCandidateDto> = emptyList(),
    @SerialName("credits_remaining") val creditsRemaining: Int = 0,
    @SerialName("credits_monthly_available") val creditsMonthlyAvailable: Int = 0,
)
