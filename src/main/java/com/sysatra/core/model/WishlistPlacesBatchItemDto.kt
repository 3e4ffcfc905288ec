/*
 * Serializable record of one wishlist's places within a batch payload, keyed by wishlist ID.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding requires only wishlist_id; any other field missing from the input takes its declared
 * default.
 */
@Serializable
data class WishlistPlacesBatchItemDto(
    @SerialName("wishlist_id") val wishlistId: String,
    val changed: Boolean = true,
    val places: List<WishlistPlacesBatchPlaceDto> = emptyList(),
    val etag: String = "",
)
