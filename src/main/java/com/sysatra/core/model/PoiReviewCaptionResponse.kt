/*
 * Models a caption reply payload, holding the replies and the credit accounting, and maps
 * snake_case JSON keys through SerialName.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys still decode, and an absent free count stays null.
 */
@Serializable
data class PoiReviewCaptionResponse(
    val replies: List<PoiReviewCaptionReply> = emptyList(),
    @SerialName("credits_charged") val creditsCharged: PoiReviewCreditsCharged = PoiReviewCreditsCharged(),
    @SerialName("credits_remaining") val creditsRemaining: Int = 0,
    @SerialName("poi_review_free_remaining") val poiReviewFreeRemaining: Int? = null
)
