/*
 * Models one article block for kotlinx JSON serialization.
 */
package com.sysatra.feature.socialpublish.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Nullable fields default to null, so JSON without those keys still decodes.
 */
@Serializable
data class ArticleBlock(
    val id: String,
    val kind: String,
    val text: String? = null,
    @SerialName("image_asset_id") val imageAssetId: String? = null,
    val caption: String? = null,
)
