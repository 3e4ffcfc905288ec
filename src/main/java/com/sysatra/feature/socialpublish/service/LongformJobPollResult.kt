/*
 * Holds one decoded poll response for a longform job: its status, phase and retry flag, progress
 * counts, credits, an optional result, vision photo facts and an optional error, with snake_case
 * JSON keys mapped through SerialName.
 */
package com.sysatra.feature.socialpublish.service

import com.sysatra.feature.socialpublish.domain.VisionPhotoFacts
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization fills absent keys with empty strings,
 * zero, false, null or an empty list; progressPercent defaults to null rather than 0, so a missing
 * value stays distinct from zero progress.
 */
@Serializable
data class LongformJobPollResult(
    @SerialName("job_id") val jobId: String = "",
    val status: String = "",
    val phase: String = "",
    val retryable: Boolean = false,
    @SerialName("draft_token") val draftToken: String = "",
    @SerialName("target_text_length") val targetTextLength: Int = 0,
    @SerialName("target_preset") val targetPreset: String = "",
    @SerialName("progress_percent") val progressPercent: Double? = null,
    @SerialName("vl_completed") val vlCompleted: Int = 0,
    @SerialName("vl_total") val vlTotal: Int = 0,
    @SerialName("credits_charged") val creditsCharged: Int = 0,
    @SerialName("credits_remaining") val creditsRemaining: Int = 0,
    val result: LongformJobResult? = null,
    @SerialName("vision_photos") val visionPhotos: List<VisionPhotoFacts> = emptyList(),
    val error: CaptionJobAPIError? = null,
)
