package com.sysatra.feature.socialpublish.service

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 金句匹配 API 请求体。
 */
@Serializable
data class QuoteMatchAPIRequest(
    val query: String,
    @SerialName("mood_tags") val moodTags: List<String> = emptyList(),
    @SerialName("exclude_ids") val excludeIDs: List<String> = emptyList(),
    @SerialName("photo_context") val photoContext: String = "",
    @SerialName("charge_credits") val chargeCredits: Boolean = true,
    @SerialName("session_key") val sessionKey: String? = null,
    @SerialName("persona_prompt") val personaPrompt: String? = null
)
