/*
 * Serializable draft patch where blocks is required, title, targetTextLength and placeName default
 * to null, and the last two use snake_case JSON keys.
 */
package com.sysatra.feature.socialpublish.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PatchArticleDraftRequest(
    val title: String? = null,
    val blocks: List<ArticleBlock>,
    @SerialName("target_text_length") val targetTextLength: Int? = null,
    @SerialName("place_name") val placeName: String? = null,
)
