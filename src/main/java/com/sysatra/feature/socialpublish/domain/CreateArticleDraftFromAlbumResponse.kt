package com.sysatra.feature.socialpublish.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails if draft, images_imported or images_skipped is missing; only variants may be
 * omitted.
 */
@Serializable
data class CreateArticleDraftFromAlbumResponse(
    val draft: ArticleDraftResponse,
    /** 多风格稿；响应中未返回时为 null。 */
    val variants: List<LongformGenerateVariant>? = null,
    @SerialName("images_imported") val imagesImported: Int,
    @SerialName("images_skipped") val imagesSkipped: Int,
)
