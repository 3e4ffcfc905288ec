package com.sysatra.core.model

import kotlinx.serialization.Serializable

/**
 * A city's bounding box; a missing corner decodes as 0.0.
 */
@Serializable
data class MyCityBoundsDto(
    val minLat: Double = 0.0,
    val minLng: Double = 0.0,
    val maxLat: Double = 0.0,
    val maxLng: Double = 0.0,
)
