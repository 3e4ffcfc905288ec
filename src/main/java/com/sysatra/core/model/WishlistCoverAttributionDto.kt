package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Attribution for a wishlist cover image. Either field may be absent: a missing place name defaults to an empty
 * string and a missing author name to null.
 */
@Serializable
data class WishlistCoverAttributionDto(
    @SerialName("place_name") val placeName: String = "",
    @SerialName("author_name") val authorName: String? = null,
)
