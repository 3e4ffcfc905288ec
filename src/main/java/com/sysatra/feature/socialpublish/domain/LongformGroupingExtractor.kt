/*
 * Groups photo metadata into a two-level article outline without reading anything beyond the given
 * snapshots. The outer level is calendar day of capture, and within each day photos are grouped by
 * distance to a GPS seed photo. autoGroupLocally checks the style against the template registry
 * and then delegates to autoGroupByDay. autoGroupByDay orders snapshots by orderedRefs, buckets
 * them by local midnight, titles each bucket, and passes it to clusterByLocation to build the
 * child sections. haversineMeters supplies the distance test, and the date helpers use the default
 * calendar and time zone.
 */
package com.sysatra.feature.socialpublish.domain

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale
import java.util.UUID
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * 本地自动分组：
 * 1. 按拍摄日期分 Day N
 * 2. 每个 Day 内按 GPS 距离不超过 ~500m 二次聚类成 POI
 * 3. 全程查询局限在本地已读取的 [PhotoMetadataSnapshot] 列表，不发起额外 EXIF 读取
 */
object LongformGroupingExtractor {

    /** 距离阈值：约 500m，使用 Haversine 粗略计算 */
    const val PROXIMITY_THRESHOLD_METERS: Double = 500.0

    /** 日期分组数与每日地点数的上限 */
    const val MAX_DAYS: Int = 30
    const val MAX_POIS_PER_DAY: Int = 20
    const val UNKNOWN_DAY_TITLE: String = "未分组日期"

    /**
     * @param style 当前选中的长文版式；不支持自动分组时直接返回 null，不触发分组。
     * @param snaps 已从本地读取的元数据
     * @param orderedRefs 照片引用，用于保持展示顺序
     */
    fun autoGroupLocally(
        style: LongformArticleStyle,
        snaps: List<PhotoMetadataSnapshot>,
        orderedRefs: List<String>,
    ): ArticlePhotoGrouping? {
        if (!ArticleLayoutTemplateRegistry.supportsAutoGrouping(style)) return null
        return autoGroupByDay(snaps, orderedRefs)
    }

    /**
     * 核心实现：
     * 1. 按日期分组（有拍摄时间）
     * 2. 无拍摄时间归入"未分组日期"
     * 3. 每个日期分组内部按 GPS 距离不超过 500m 聚类成子 POI
     * 4. 无 GPS 照片每张单独成组，排在同日期地点组之后
     */
    fun autoGroupByDay(
        snaps: List<PhotoMetadataSnapshot>,
        orderedRefs: List<String>,
    ): ArticlePhotoGrouping? {
        if (snaps.isEmpty() || orderedRefs.isEmpty()) return null
        val byRef = snaps.associateBy { it.ref }
        // Refs with no matching snapshot are dropped, and a ref listed twice yields its snapshot
        // twice; the result follows orderedRefs order, not snaps order.
        val ordered = orderedRefs.mapNotNull(byRef::get)

        // One Calendar is reused for every photo, since startOfDay overwrites its time on each
        // call.
        val cal = Calendar.getInstance()
        val buckets: LinkedHashMap<Long?, MutableList<PhotoMetadataSnapshot>> = LinkedHashMap()
        for (snap in ordered) {
            // A missing or non-positive timestamp gives a null key, which collects the undated
            // photos into one bucket.
            val day = snap.takenAtMillis
                ?.takeIf { it > 0 }
                ?.let { startOfDay(cal, it) }
            buckets.getOrPut(day) { mutableListOf() }.add(snap)
        }

        // Sorting by midnight millis makes Day 1 the earliest date whatever the photo order; photo
        // order survives only inside each bucket.
        val dayKeys = buckets.entries
            .mapNotNull { (k, v) -> k?.let { it to v } }
            .sortedBy { it.first }
        val unknownBucket = buckets[null].orEmpty()

        // The year is shown when the days span several years or their single year differs from the
        // current one; an empty dayKeys gives false.
        val withYear = run {
            val currentYear = Calendar.getInstance().get(Calendar.YEAR)
            val years = dayKeys.map { yearOf(it.first) }.toSet()
            years.size > 1 || (years.size == 1 && years.first() != currentYear)
        }

        val dayGroups = mutableListOf<Pair<String, List<PhotoMetadataSnapshot>>>()
        dayKeys.forEachIndexed { idx, (dayMillis, bucket) ->
            dayGroups += "Day ${idx + 1} · ${formatDayLabel(dayMillis, withYear)}" to bucket
        }
        if (unknownBucket.isNotEmpty()) {
            dayGroups += UNKNOWN_DAY_TITLE to unknownBucket
        }

        // Only the first MAX_DAYS groups become sections, and the undated group sits last.
        // Top-level sections hold no refs themselves; photos live in their children. Ids are
        // random, so each run produces new ones.
        val articleSections = dayGroups.take(MAX_DAYS).map { (dayTitle, dayPhotos) ->
            ArticleSection(
                id = UUID.randomUUID().toString(),
                title = dayTitle,
                refs = emptyList(),
                children = clusterByLocation(dayPhotos),
            )
        }

        return ArticlePhotoGrouping(articleSections, false, 0)
    }

    /**
     * 在同一天内按 GPS 距离不超过 500m 聚类。
     * 无 GPS 的照片作为独立组。
     */
    private fun clusterByLocation(
        dayPhotos: List<PhotoMetadataSnapshot>,
    ): List<ArticleSection> {
        if (dayPhotos.isEmpty()) return emptyList()

        val withGps = dayPhotos.filter { it.latitude != null && it.longitude != null }
        val withoutGps = dayPhotos.filter { it.latitude == null || it.longitude == null }

        val clusters = mutableListOf<Pair<List<String>, List<String>>>()
        val assigned = mutableSetOf<Int>()

        // Greedy seed clustering: each unassigned photo starts a cluster and takes later photos
        // within the threshold of that seed only, not of other members. With A–B 400 m, B–C 400 m
        // and A–C 800 m, A takes B, and C then seeds its own cluster.
        for (i in withGps.indices) {
            if (assigned.contains(i)) continue
            val seed = withGps[i]
            val cluster = mutableListOf(seed.ref)
            assigned += i
            val placeNames = mutableListOf<String>()
            seed.placeName?.trim()?.takeIf { it.isNotEmpty() }?.let(placeNames::add)

            for (j in (i + 1) until withGps.size) {
                if (assigned.contains(j)) continue
                val other = withGps[j]
                // The non-null assertions hold because withGps keeps only photos that have both
                // coordinates.
                val d = haversineMeters(
                    seed.latitude!!, seed.longitude!!,
                    other.latitude!!, other.longitude!!,
                )
                if (d <= PROXIMITY_THRESHOLD_METERS) {
                    cluster += other.ref
                    assigned += j
                    other.placeName?.trim()?.takeIf { it.isNotEmpty() }?.let(placeNames::add)
                }
            }
            clusters += cluster to placeNames
        }

        // 无 GPS 的照片：每张独立组
        for (snap in withoutGps) {
            clusters += listOf(snap.ref) to listOfNotNull(snap.placeName?.trim()?.takeIf { it.isNotEmpty() })
        }

        // Photos without GPS come last, so when a day has more than MAX_POIS_PER_DAY clusters they
        // are the first merged into the last kept cluster, which then holds every photo past the
        // cap.
        if (clusters.size > MAX_POIS_PER_DAY) {
            val overflow = clusters.subList(MAX_POIS_PER_DAY - 1, clusters.size)
            clusters[MAX_POIS_PER_DAY - 1] = overflow.flatMap { it.first } to overflow.flatMap { it.second }
        }
        // Titles use the most frequent non-blank place name in the cluster, or else a 1-based
        // fallback such as "地点 3" for the third cluster.
        return clusters
            .take(MAX_POIS_PER_DAY)
            .mapIndexed { locIdx, (refs, names) ->
                val title = names.groupingBy { it }.eachCount()
                    .maxByOrNull { it.value }?.key
                    ?: "地点 ${locIdx + 1}"
                ArticleSection(
                    id = UUID.randomUUID().toString(),
                    title = title,
                    refs = refs,
                )
            }
    }

    /** Haversine 大圆距离，单位米 */
    fun haversineMeters(
        lat1: Double, lon1: Double,
        lat2: Double, lon2: Double,
    ): Double {
        // Mean Earth radius in metres; the result is this radius times the central angle.
        val r = 6_371_000.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
            sin(dLon / 2) * sin(dLon / 2)
        // c is the central angle in radians between the two points.
        val c = 2 * atan2(sqrt(a), sqrt(1.0 - a))
        return r * c
    }

    /**
     * Truncates to midnight in the Calendar's time zone, so photos taken at 08:00 and at 23:59 on
     * the same day share one key. This mutates the passed-in Calendar.
     */
    private fun startOfDay(cal: Calendar, millis: Long): Long {
        cal.timeInMillis = millis
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        return cal.timeInMillis
    }

    private fun yearOf(dayMillis: Long): Int {
        val cal = Calendar.getInstance()
        cal.timeInMillis = dayMillis
        return cal.get(Calendar.YEAR)
    }

    /**
     * A new formatter is built on each call; the pattern gives month and day, with the year in
     * front when withYear is true.
     */
    private fun formatDayLabel(dayMillis: Long, withYear: Boolean): String {
        return if (withYear) {
            SimpleDateFormat("yyyy年M月d日", Locale.CHINA).format(Date(dayMillis))
        } else {
            SimpleDateFormat("M月d日", Locale.CHINA).format(Date(dayMillis))
        }
    }
}
