package com.sysatra.feature.socialpublish.service.weather

/**
 * 天气快照的领域值对象。
 *
 * [temperatureC] / [weatherCode] / [precipitationMm] 对缺失量保留 nullable 语义；
 * [weatherCode] 是 WMO 天气代码。
 */
data class WeatherSnapshotValue(
    val id: String,
    val temperatureC: Double?,
    val weatherCode: Int?,
    val precipitationMm: Double?,
    val source: WeatherSnapshotSource,
    val fetchedAtMillis: Long,
)
