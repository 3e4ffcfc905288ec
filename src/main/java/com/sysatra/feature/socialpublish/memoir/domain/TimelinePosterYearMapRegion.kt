/*
 * Fits a map region around all stops' coordinates: one pass finds the latitude and longitude
 * bounds, the center is their midpoint, and each span is widened by padding and held to a minimum.
 */
package com.sysatra.feature.socialpublish.memoir.domain

/**
 * 年度海报整年地图的区域拟合。
 */
object TimelinePosterYearMapRegion {
    data class Fit(
        val centerLatitude: Double,
        val centerLongitude: Double,
        val latitudeDelta: Double,
        val longitudeDelta: Double,
    )

    const val paddingRatio = 0.35
    const val minimumSpanDegrees = 0.5

    fun fit(stops: List<FootprintCityStop>): Fit? {
        // An empty list has no region, so null is returned; the first stop seeds all four bounds.
        val first = stops.firstOrNull() ?: return null
        var minLatitude = first.coordinate.latitude
        var maxLatitude = first.coordinate.latitude
        var minLongitude = first.coordinate.longitude
        var maxLongitude = first.coordinate.longitude
        for (stop in stops.drop(1)) {
            minLatitude = minOf(minLatitude, stop.coordinate.latitude)
            maxLatitude = maxOf(maxLatitude, stop.coordinate.latitude)
            minLongitude = minOf(minLongitude, stop.coordinate.longitude)
            maxLongitude = maxOf(maxLongitude, stop.coordinate.longitude)
        }
        val centerLatitude = (minLatitude + maxLatitude) / 2
        val centerLongitude = (minLongitude + maxLongitude) / 2
        // 两侧各留 paddingRatio 的边距
        val latitudeDelta = maxOf((maxLatitude - minLatitude) * (1 + 2 * paddingRatio), minimumSpanDegrees)
        val longitudeDelta = maxOf((maxLongitude - minLongitude) * (1 + 2 * paddingRatio), minimumSpanDegrees)
        return Fit(centerLatitude, centerLongitude, latitudeDelta, longitudeDelta)
    }
}
