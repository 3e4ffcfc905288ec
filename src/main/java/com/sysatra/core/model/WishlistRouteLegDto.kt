/*
 * Holds one serialized route leg between two indexed points, mapping snake_case JSON keys onto its
 * properties.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys decode to zero, false or an empty polyline.
 */
@Serializable
data class WishlistRouteLegDto(
    @SerialName("from_index") val fromIndex: Int = 0,
    @SerialName("to_index") val toIndex: Int = 0,
    val fallback: Boolean = false,
    @SerialName("distance_m") val distanceM: Int = 0,
    @SerialName("duration_s") val durationS: Int = 0,
    val polyline: List<WishlistRoutePointDto> = emptyList(),
)
