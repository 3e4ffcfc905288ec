/*
 * Serializable payload of an asset id, its plaintext byte size, width, height and source; the
 * first two serialize under snake_case keys.
 */
package com.sysatra.feature.socialpublish.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ArticleImageUploadInitRequest(
    @SerialName("asset_id")
    val assetId: String,
    @SerialName("plaintext_size_bytes")
    val plaintextSizeBytes: Int,
    val width: Int,
    val height: Int,
    val source: String,
)
