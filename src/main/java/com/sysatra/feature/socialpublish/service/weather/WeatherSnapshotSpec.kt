/*
 * Holds constants and pure helpers for weather snapshots: thresholds read by
 * SessionEnvironmentAnchorBuilder, plus functions deriving a cache key and a coarsened coordinate
 * from a precision-6 geohash. cacheId relies on hourStartUtcMillis, so readings in one cell and
 * one UTC hour share a key.
 */
package com.sysatra.feature.socialpublish.service.weather

import java.time.Instant
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.concurrent.TimeUnit

/**
 * 天气快照非网络部分的协议常量与工具。
 *
 * 关键契约：
 * - 缓存 ID 形如 `geohash_hourStartUnixSeconds`；
 * - geohash 精度 6、anchor-cluster geohash 精度 5；
 * - hourStart 取 UTC 整点（floor to hour，去掉分/秒/毫秒）。
 */
object WeatherSnapshotSpec {
    const val SCHEMA_VERSION: Int = 1
    const val GEOHASH_PRECISION: Int = 6
    /**
     * Coarser than GEOHASH_PRECISION; used for clustering session candidates, while precision 6
     * keys caches and coarsening.
     */
    const val ANCHOR_CLUSTER_GEOHASH_PRECISION: Int = 5

    /** 请求超时（秒）。 */
    const val REQUEST_TIMEOUT_SECONDS: Long = 8L

    /** 单个锚点允许的最大会话时间跨度：24 小时。 */
    val MAX_SESSION_SPAN_FOR_SINGLE_ANCHOR_MILLIS: Long = TimeUnit.HOURS.toMillis(24L)

    /**
     * 主导簇（dominant cluster）占比门禁。低于该阈值 → anchor = null。
     * 区分于 MAX_SESSION_SPAN_FOR_SINGLE_ANCHOR 这条"时间跨度"门禁，两者不同轴。
     */
    const val MIN_DOMINANT_CLUSTER_RATIO: Double = 0.6

    /** 失败快照在重新允许重试之前的等待间隔。 */
    val FAILED_RETRY_BACKOFF_MILLIS: Long = TimeUnit.MINUTES.toMillis(15L)

    /** 把时间戳截断到 UTC 整点（毫秒）。 */
    fun hourStartUtcMillis(dateMillis: Long): Long =
        Instant.ofEpochMilli(dateMillis)
            .atZone(ZoneOffset.UTC)
            .truncatedTo(ChronoUnit.HOURS)
            .toInstant()
            .toEpochMilli()

    /** 缓存主键：`geohash6_hourStartUnixSeconds`。 */
    fun cacheId(latitude: Double, longitude: Double, takenAtMillis: Long): String {
        val geohash = Geohash.encode(
            latitude = latitude,
            longitude = longitude,
            precision = GEOHASH_PRECISION,
        )
        // Example: 1,700,000,123,456 ms truncates to 1,699,999,200,000 ms, so the key ends in
        // 1699999200.
        val hourStartSeconds = hourStartUtcMillis(takenAtMillis) / 1000L
        return "${geohash}_$hourStartSeconds"
    }

    /** 把坐标粗化到 geohash6 中心点。 */
    fun approximateCoordinate(latitude: Double, longitude: Double): Pair<Double, Double> {
        // Returns the cell center, not the input point, so all inputs in one cell map to the same
        // coordinate.
        val geohash = Geohash.encode(latitude, longitude, GEOHASH_PRECISION)
        return Geohash.decodeCenter(geohash)
    }
}
