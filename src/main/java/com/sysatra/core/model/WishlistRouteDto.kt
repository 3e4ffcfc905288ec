/*
 * Models a route as serializable lists of stops and legs plus two place counts read from
 * snake_case keys.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so JSON that omits any key still decodes to empty lists or zero.
 */
@Serializable
data class WishlistRouteDto(
    val stops: List<WishlistRouteStopDto> = emptyList(),
    val legs: List<WishlistRouteLegDto> = emptyList(),
    @SerialName("unlocated_place_count") val unlocatedPlaceCount: Int = 0,
    @SerialName("container_place_count") val containerPlaceCount: Int = 0,
)
