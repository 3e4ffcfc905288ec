/*
 * Describes one serializable gallery image; the keys media_id and author_name map to camelCase
 * properties, and every field may be absent.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WishlistPoiGalleryImageDto(
    val url: String = "",
    @SerialName("media_id") val mediaId: String? = null,
    @SerialName("author_name") val authorName: String? = null,
)
