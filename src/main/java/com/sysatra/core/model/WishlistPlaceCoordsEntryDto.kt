/*
 * Serializable entry holding a save time (serialized as saved_at), an etag and a place list;
 * missing fields decode to the defaults.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WishlistPlaceCoordsEntryDto(
    @SerialName("saved_at") val savedAt: Long = 0L,
    val etag: String = "",
    val places: List<WishlistPlacesBatchPlaceDto> = emptyList(),
)
