/*
 * Serializable payload for creating an article draft; the target length, target preset and
 * optional grouping session id use snake_case JSON keys.
 */
package com.sysatra.feature.socialpublish.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CreateArticleDraftRequest(
    val title: String,
    val blocks: List<ArticleBlock>,
    @SerialName("target_text_length") val targetTextLength: Int,
    @SerialName("target_preset") val targetPreset: String,
    @SerialName("grouping_session_id") val groupingSessionId: String? = null
)
