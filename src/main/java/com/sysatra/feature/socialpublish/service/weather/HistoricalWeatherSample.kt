/*
 * Holds one weather reading with an optional temperature, code and precipitation, tagged with its
 * source.
 */
package com.sysatra.feature.socialpublish.service.weather

data class HistoricalWeatherSample(
    val temperatureC: Double?,
    val weatherCode: Int?,
    val precipitationMm: Double?,
    val source: WeatherSnapshotSource,
)
