/*
 * Holds one lat/lng point; both keys must be present to decode.
 */
package com.sysatra.core.model

import kotlinx.serialization.Serializable

@Serializable
data class WishlistRoutePointDto(
    val lat: Double,
    val lng: Double,
)
