/*
 * Serializable latitude and longitude pair locating a city.
 */
package com.sysatra.feature.socialpublish.memoir.domain

import kotlinx.serialization.Serializable

@Serializable
data class CityCoordinate(
    val latitude: Double,
    val longitude: Double,
)
