/*
 * Carries one point-of-interest review decoded from JSON, mapping snake_case keys onto these
 * properties.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding requires only id; any other absent key defaults to an empty string, zero or false.
 */
@Serializable
data class WishlistPoiReviewDto(
    val id: String,
    @SerialName("poi_id")
    val poiId: String = "",
    @SerialName("author_name")
    val authorName: String = "",
    val rating: Double = 0.0,
    val comment: String = "",
    @SerialName("updated_at")
    val updatedAt: String = "",
    @SerialName("is_mine")
    val isMine: Boolean = false
)
