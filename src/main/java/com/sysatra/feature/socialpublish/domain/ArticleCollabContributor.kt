/*
 * Models an article contributor for kotlinx serialization.
 */
package com.sysatra.feature.socialpublish.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * photo_count has no default, so JSON without it fails to decode.
 */
@Serializable
data class ArticleCollabContributor(
    @SerialName("user_id") val userId: String,
    @SerialName("display_name") val displayName: String? = null,
    @SerialName("photo_count") val photoCount: Int,
)
