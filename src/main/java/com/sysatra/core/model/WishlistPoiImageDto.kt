/*
 * Serializable record of one wishlist POI image, whose snake_case JSON keys map to properties
 * through SerialName.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so missing JSON keys decode to empty strings, false, 0.0 or null
 * instead of failing.
 */
@Serializable
data class WishlistPoiImageDto(
    val id: String = "",
    val url: String = "",
    @SerialName("is_mine") val isMine: Boolean = false,
    @SerialName("review_status") val reviewStatus: String? = null,
    @SerialName("author_name") val authorName: String = "",
    val rating: Double = 0.0,
    val comment: String = "",
    @SerialName("reviewed_at") val reviewedAt: String? = null,
    @SerialName("uploaded_at") val uploadedAt: String? = null,
)
