/*
 * Serializable image asset record; the JSON key asset_id fills assetId, and url and phash default
 * to null when absent.
 */
package com.sysatra.feature.socialpublish.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ArticleImageAsset(
    @SerialName("asset_id") val assetId: String,
    val url: String? = null,
    val width: Int,
    val height: Int,
    val phash: String? = null,
)
