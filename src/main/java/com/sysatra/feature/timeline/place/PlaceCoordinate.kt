package com.sysatra.feature.timeline.place

/** A point in decimal degrees used to anchor place-candidate searches. */
data class PlaceCoordinate(
    val latitude: Double,
    val longitude: Double,
)
