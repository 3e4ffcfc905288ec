/*
 * Reduces session candidates to one representative position and time, or null when they disagree.
 * build validates each candidate and tags it with a precision-5 geohash, rejects sessions spanning
 * over 24 hours, groups by geohash, requires the largest group to hold at least 60% of valid
 * candidates, then takes per-axis medians of that group.
 */
package com.sysatra.feature.socialpublish.service.weather

/**
 * 会话环境锚点构建器（分簇多数 + 中位数 + 24 小时跨度门禁）。
 *
 * 契约：
 * - candidate 缺坐标 / 时间戳 / 范围非法或极值 → 丢弃该候选；
 * - 有效候选为空 → null；
 * - 有效候选时间跨度 > 24 小时（[WeatherSnapshotSpec.MAX_SESSION_SPAN_FOR_SINGLE_ANCHOR_MILLIS]） → null；
 * - 按 5 字符 geohash 分簇，取样本最多的簇；若该簇占比 < 60% → null；
 * - anchor = (簇内纬度中位数, 簇内经度中位数, 簇内时间戳中位数)。
 */
object SessionEnvironmentAnchorBuilder {

    private data class ValidCandidate(
        val latitude: Double,
        val longitude: Double,
        val takenAtMillis: Long,
        val clusterKey: String,
    )

    fun build(candidates: List<SessionEnvironmentCandidate>): SessionEnvironmentAnchor? {
        /**
         * Invalid candidates are dropped silently, so the span and ratio below count only
         * survivors.
         */
        val valid = candidates.mapNotNull { it.toValidCandidate() }
        if (valid.isEmpty()) return null

        val minTime = valid.minOf { it.takenAtMillis }
        val maxTime = valid.maxOf { it.takenAtMillis }
        /**
         * The span covers all valid candidates, not just the dominant cluster; exactly 24 hours
         * passes because the test is strictly greater.
         */
        if (maxTime - minTime > WeatherSnapshotSpec.MAX_SESSION_SPAN_FOR_SINGLE_ANCHOR_MILLIS) {
            return null
        }

        val clusters = valid.groupBy { it.clusterKey }
        // 多数簇：主比较键为簇样本数升序，次键为 clusterKey 字典序升序，取其中最大者。
        val maxByCount = compareBy<Map.Entry<String, List<ValidCandidate>>> { it.value.size }
        /**
         * Map keys are unique, so equal counts go to the lexicographically greater geohash,
         * whatever the input order.
         */
        val dominant = clusters.entries.maxWithOrNull(
            maxByCount.thenComparator { lhs, rhs -> lhs.key.compareTo(rhs.key) },
        ) ?: return null
        /**
         * Example: 3 of 5 valid candidates gives 0.6, which passes; 2 of 4 gives 0.5 and returns
         * null.
         */
        val dominantRatio = dominant.value.size.toDouble() / valid.size.toDouble()
        if (dominantRatio < WeatherSnapshotSpec.MIN_DOMINANT_CLUSTER_RATIO) {
            return null
        }

        val dominantMembers = dominant.value
        val anchorLatitude = median(dominantMembers.map { it.latitude })
        val anchorLongitude = median(dominantMembers.map { it.longitude })
        val anchorTakenAt = medianMillis(dominantMembers.map { it.takenAtMillis })
        return SessionEnvironmentAnchor(
            latitude = anchorLatitude,
            longitude = anchorLongitude,
            representativeTakenAtMillis = anchorTakenAt,
        )
    }

    private fun median(values: List<Double>): Double {
        val sorted = values.sorted()
        val mid = sorted.size / 2
        return if (sorted.size % 2 == 0) {
            (sorted[mid - 1] + sorted[mid]) / 2.0
        } else {
            sorted[mid]
        }
    }

    private fun medianMillis(values: List<Long>): Long {
        val sorted = values.sorted()
        val mid = sorted.size / 2
        // Even counts average the middle pair with integer division, e.g. 1000 and 1001 give 1000.
        return if (sorted.size % 2 == 0) {
            (sorted[mid - 1] + sorted[mid]) / 2L
        } else {
            sorted[mid]
        }
    }

    private fun SessionEnvironmentCandidate.toValidCandidate(): ValidCandidate? {
        val lat = latitude ?: return null
        val lng = longitude ?: return null
        val time = takenAtMillis ?: return null
        if (!lat.isFinite() || !lng.isFinite()) return null
        // Bounds are inclusive, so poles and ±180° longitude are accepted; NaN and infinities were
        // rejected above.
        if (lat !in -90.0..90.0 || lng !in -180.0..180.0) return null
        return ValidCandidate(
            latitude = lat,
            longitude = lng,
            takenAtMillis = time,
            clusterKey = Geohash.encode(lat, lng, WeatherSnapshotSpec.ANCHOR_CLUSTER_GEOHASH_PRECISION),
        )
    }
}
