/*
 * Serializable latitude and longitude pair; missing coordinates decode as 0.0.
 */
package com.sysatra.core.model

import kotlinx.serialization.Serializable

@Serializable
data class MyCityPointDto(
    val lat: Double = 0.0,
    val lng: Double = 0.0,
)
