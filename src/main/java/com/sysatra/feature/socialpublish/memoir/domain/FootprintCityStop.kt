package com.sysatra.feature.socialpublish.memoir.domain

/**
 * One stop on the footprint map: a city the user has visited, with its
 * center coordinate and a representative memory photo.
 */
data class FootprintCityStop(
    val cityKey: String,
    val cityName: String,
    val coordinate: CityCoordinate,
    val firstVisitMillis: Long,
    val representativeRef: String?,
    val photoCount: Int,
) {
    /**
     * Stops are keyed per city, so the city key also serves as the stable id.
     */
    val id: String get() = cityKey
}
