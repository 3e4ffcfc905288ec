/*
 * Holds one poll response for a caption job, decoded with kotlinx.serialization, which maps
 * snake_case keys such as job_id and credits_remaining onto these properties.
 */
package com.sysatra.feature.socialpublish.service

import com.sysatra.feature.socialpublish.domain.VisionPhotoFacts
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload missing any key still decodes, yielding an empty
 * string, zero, false, null or an empty list for that key.
 */
@Serializable
data class CaptionJobPollResult(
    @SerialName(value = "job_id")
    val jobId: String = "",
    val status: String = "",
    val phase: String = "",
    val attempt: Int = 0,
    val retryable: Boolean = false,
    @SerialName(value = "credits_charged")
    val creditsCharged: Int = 0,
    @SerialName(value = "credits_remaining")
    val creditsRemaining: Int = 0,
    @SerialName(value = "credits_monthly_available")
    val creditsMonthlyAvailable: Int = 0,
    val result: CaptionV2APIResult? = null,
    @SerialName(value = "vision_photos")
    val visionPhotos: List<VisionPhotoFacts> = emptyList(),
    val error: CaptionJobAPIError? = null,
)
