package com.sysatra.feature.socialpublish.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Server-side collab metadata; serialized keys are snake_case. */
@Serializable
data class ArticleCollabMetadata(
    @SerialName("album_id") val albumId: String,
    @SerialName("album_title") val albumTitle: String? = null,
    /** Id of the article template. */
    val template: String? = null,
    val contributors: List<ArticleCollabContributor>? = null,
)
