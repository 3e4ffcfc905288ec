package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** AI-generated wishlist draft, together with the credit balance after the request. */
@Serializable
data class WishlistAiDraftResponse(
    val title: String = "",
    @SerialName("description") val intro: String = "",
    val stops: List<WishlistAiDraftStopDto> = emptyList(),
    @SerialName("credits_remaining") val creditsRemaining: Int = 0,
    @SerialName("credits_charged") val creditsCharged: Int = 0,
    /** Free calls remaining; null when the response doesn't include it. */
    @SerialName("free_remaining") val freeRemaining: Int? = null,
)
