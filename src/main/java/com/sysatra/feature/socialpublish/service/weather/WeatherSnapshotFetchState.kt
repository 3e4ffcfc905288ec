/*
 * Two outcomes of fetching a snapshot, each with a lowercase string form.
 */
package com.sysatra.feature.socialpublish.service.weather

/**
 * 一条天气快照的获取状态：成功拿到数据 / 请求失败。
 */
enum class WeatherSnapshotFetchState(val rawValue: String) {
    RESOLVED("resolved"),
    FAILED("failed"),
}
