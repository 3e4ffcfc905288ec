/*
 * Serializable request body with no default values; assetId and ossKey map to the JSON keys
 * asset_id and oss_key.
 */
package com.sysatra.feature.socialpublish.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ArticleImageUploadCompleteRequest(
    @SerialName("asset_id") val assetId: String,
    @SerialName("oss_key") val ossKey: String,
    val width: Int,
    val height: Int,
    val source: String,
)
