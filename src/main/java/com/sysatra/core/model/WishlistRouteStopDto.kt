package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One stop in a route. */
@Serializable
data class WishlistRouteStopDto(
    @SerialName("place_id") val placeId: String,
    val lat: Double,
    val lng: Double,
)
