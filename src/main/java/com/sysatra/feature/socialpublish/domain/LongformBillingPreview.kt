package com.sysatra.feature.socialpublish.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Longform billing-formula preview.
 */
@Serializable
data class LongformBillingPreview(
    @SerialName("billable_image_count") val billableImageCount: Int = 0,
    @SerialName("included_text_quota") val includedTextQuota: Int = 0,
    @SerialName("target_text_length") val targetTextLength: Int = 0,
    @SerialName("required_image_credits") val requiredImageCredits: Int = 0,
    @SerialName("required_text_credits") val requiredTextCredits: Int = 0,
    @SerialName("image_delta") val imageDelta: Int = 0,
    @SerialName("text_delta") val textDelta: Int = 0,
    @SerialName("total_credits") val totalCredits: Int = 0,
    @SerialName("regenerate_credits") val regenerateCredits: Int = 0,
    @SerialName("billable_photo_consumption") val billablePhotoConsumption: Int = 0,
)
