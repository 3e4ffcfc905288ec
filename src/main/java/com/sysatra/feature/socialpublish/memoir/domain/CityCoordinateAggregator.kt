package com.sysatra.feature.socialpublish.memoir.domain

/**
 * Reduces a city's photo coordinates to the one point its cluster is drawn at.
 */
object CityCoordinateAggregator {
    /** The mean latitude and longitude of [coordinates]; null when there are none. */
    fun centerPoint(coordinates: List<CityCoordinate>): CityCoordinate? {
        if (coordinates.isEmpty()) return null
        return CityCoordinate(
            latitude = coordinates.sumOf { it.latitude } / coordinates.size,
            longitude = coordinates.sumOf { it.longitude } / coordinates.size,
        )
    }
}
