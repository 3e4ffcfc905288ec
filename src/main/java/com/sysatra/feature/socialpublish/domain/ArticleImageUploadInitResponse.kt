/*
 * Serializable reply that pairs the asset id, read from the asset_id key, with a nested
 * ArticleUploadInit value.
 */
package com.sysatra.feature.socialpublish.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ArticleImageUploadInitResponse(
    @SerialName("asset_id")
    val assetId: String,
    val upload: ArticleUploadInit,
)
