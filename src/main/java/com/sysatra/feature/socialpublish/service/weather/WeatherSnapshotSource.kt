/*
 * Where a weather snapshot came from, each paired with a lowercase string value.
 */
package com.sysatra.feature.socialpublish.service.weather

/**
 * 天气快照的来源。
 */
enum class WeatherSnapshotSource(val rawValue: String) {
    OPEN_METEO_ARCHIVE("open_meteo_archive"),

    /** 服务器代理来源。 */
    SERVER_PROXY("server_proxy"),
}
