/*
 * Holds the facts for captioning one batch of photos as a kotlinx serialization data class, with
 * the trailing optional fields defaulting to null so that input missing them still decodes.
 */
package com.sysatra.feature.socialpublish.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PhotoBatchCaptionContext(
    @SerialName("batch_id") val batchId: String,
    @SerialName("photo_count") val photoCount: Int,
    @SerialName("vl_photo_count") val vlPhotoCount: Int,
    @SerialName("photos") val photos: List<PhotoCaptionFacts>,
    @SerialName("batch_hints") val batchHints: List<String>,
    @SerialName("topic") val topic: String,
    @SerialName("publish_context_lines") val publishContextLines: List<String>,
    @SerialName("freshness_tier") val freshnessTier: CaptionFreshnessTier? = null,
    @SerialName("vision_cached_at") val visionCachedAt: String? = null,
    @SerialName("review_type") val reviewType: String? = null,
    @SerialName("environment") val environment: CaptionEnvironmentContext? = null,
    @SerialName("capture_summary") val captureSummary: String? = null,
    @SerialName("capture_confidence") val captureConfidence: CaptionContextConfidence? = null,
)
