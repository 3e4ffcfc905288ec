/*
 * Sorts the members by capture time and walks them in order. A new bin starts whenever the next
 * member fails the same-day, gap or distance test against the member just before it. Inside each
 * bin, members are merged bottom-up over the cosine distances of their embeddings. Every merged
 * cluster of two or more members gets one shared id, built from its earliest timestamp and the ref
 * of its first member. Members left alone, or lacking a usable embedding, get no entry in the
 * result.
 */
package com.sysatra.feature.socialpublish.service

import java.time.Instant
import java.time.ZoneId
import kotlin.math.cos
import kotlin.math.sqrt

/**
 * 弱连接/软合并聚类引擎：先把按时间排序的成员按「同日」「相邻时间≤1h」「相邻位置≤500m」分箱，
 * 再在每个箱内使用完全链接法（complete-linkage）按视觉距离聚类。
 *
 * - 任意簇内成员两两视觉距离都要 ≤ 阈值。
 * - 位置不完整或缺失时视为位置兼容。
 */
object SocialPublishSoftMergeEngine {
    /**
     * Number of leading characters of the first member's ref kept in the id; take() returns the
     * whole ref when it is shorter.
     */
    private const val GROUP_ID_ANCHOR_REF_LENGTH = 8
    /**
     * Approximate meters per degree of latitude; longitude differences reuse it, scaled by
     * cos(latitude).
     */
    private const val METERS_PER_DEGREE_LATITUDE = 111_000.0
    /**
     * Larger than any threshold, so a pair at this distance never merges.
     */
    private const val MISSING_EMBEDDING_DISTANCE = Double.MAX_VALUE

    /**
     * ref is the key of the result map, so members sharing a ref overwrite each other's group id.
     */
    data class Member(
        val ref: String,
        /** 拍摄时间（UTC 秒）；日期比较时按业务时区换算为本地日期。 */
        val takenAtEpochSeconds: Long,
        val latitude: Double? = null,
        val longitude: Double? = null,
        val embedding: FloatArray? = null,
    )

    /**
     * 对候选成员集合执行时间/位置分箱 + 完全链接视觉聚类。
     * 返回 `ref -> 软组 id`；未被同簇装配的 ref 不出现在 map 中。
     * 时间比较与 [members] 的 [Member.takenAtEpochSeconds] 同一时间轴，日期按 [zoneId]（业务时区）解释。
     */
    fun softGroupIds(
        members: List<Member>,
        zoneId: ZoneId = ZoneId.systemDefault(),
    ): Map<String, String> {
        if (members.size < 2) return emptyMap()
        /**
         * sortedBy is stable, so members with equal timestamps keep their input order.
         */
        val sorted = members.sortedBy { it.takenAtEpochSeconds }
        // 1) 分箱：同日 + 相邻两张时间间隔 ≤ 1h + 位置兼容
        val bins = ArrayList<List<Member>>()
        var current = mutableListOf<Member>()
        for (m in sorted) {
            val last = current.lastOrNull()
            // Only the previous member is checked, so bins chain. For example, shots at 10:00,
            // 10:50 and 11:40 share one bin, although the first and last are 100 minutes apart.
            if (last != null && shouldChain(last, m, zoneId)) {
                current.add(m)
            } else {
                if (current.isNotEmpty()) bins.add(current)
                current = mutableListOf(m)
            }
        }
        /**
         * Flushes the last open bin, which the loop never adds itself.
         */
        if (current.isNotEmpty()) bins.add(current)
        // 2) 每个 bin 内完全链接视觉聚类
        val result = mutableMapOf<String, String>()
        for (bin in bins) {
            if (bin.size < 2) continue
            // The distance lambda maps cluster indices back into this bin's list.
            val cliques = completeLinkageClusters(
                count = bin.size,
                maxDistance = SocialPublishSoftMergeSpec.MAX_VISUAL_DISTANCE,
            ) { a, b -> pairDistance(bin[a].embedding, bin[b].embedding) }
            for (clique in cliques) {
                // Singletons are skipped, so their refs stay absent from the map.
                if (clique.size < 2) continue
                val groupIds = clique.map { bin[it] }
                // Clique indices are sorted, and the bin is time-sorted, so the first member is
                // also the earliest. For example, times 1700000000 and 1700000100 with first ref
                // "abcdef123456" give "soft:1700000000-abcdef12".
                val id = softGroupId(groupIds)
                for (s in groupIds) result[s.ref] = id
            }
        }
        return result
    }

    /** 软组 id：带前缀 + 最早时间戳 + 首成员 ref 前缀。 */
    private fun softGroupId(members: List<Member>): String {
        val minEpoch = members.minOf { it.takenAtEpochSeconds }
        return "${SocialPublishSoftMergeSpec.GROUP_ID_PREFIX}${minEpoch}-${members.first().ref.take(GROUP_ID_ANCHOR_REF_LENGTH)}"
    }

    private fun pairDistance(a: FloatArray?, b: FloatArray?): Double {
        // A null, empty or length-mismatched embedding yields the sentinel instead of a score.
        if (a == null || b == null || a.size != b.size || a.isEmpty()) return MISSING_EMBEDDING_DISTANCE
        var dot = 0.0
        var na = 0.0
        var nb = 0.0
        for (i in a.indices) {
            val va = a[i]
            val vb = b[i]
            // Each product is computed in Float and widened; the sums accumulate in Double.
            dot += (va * vb).toDouble()
            na += (va * va).toDouble()
            nb += (vb * vb).toDouble()
        }
        val denom = sqrt(na) * sqrt(nb)
        // A zero vector has no direction, so it is treated like a missing embedding.
        if (denom == 0.0) return MISSING_EMBEDDING_DISTANCE
        // Cosine distance. For example, [1,0] and [1,1] give 1 - 1/1.414 ≈ 0.293, which is under
        // 0.58, while [1,0] and [0,1] give 1.0.
        return 1.0 - dot / denom
    }

    private fun shouldChain(last: Member, next: Member, zoneId: ZoneId): Boolean {
        if (!isSameDay(last.takenAtEpochSeconds, next.takenAtEpochSeconds, zoneId)) return false
        // Sorting makes the difference non-negative; a gap of exactly 3600 s still chains.
        if (next.takenAtEpochSeconds - last.takenAtEpochSeconds > SocialPublishSoftMergeSpec.MAX_ADJACENT_GAP_SECONDS) return false
        if (!locationsCompatible(last, next)) return false
        return true
    }

    private fun isSameDay(aEpochSeconds: Long, bEpochSeconds: Long, zoneId: ZoneId): Boolean =
        Instant.ofEpochSecond(aEpochSeconds).toLocalDateIn(zoneId) ==
            Instant.ofEpochSecond(bEpochSeconds).toLocalDateIn(zoneId)

    private fun locationsCompatible(a: Member, b: Member): Boolean {
        val aLat = a.latitude
        val aLng = a.longitude
        val bLat = b.latitude
        val bLng = b.longitude
        // If any coordinate is missing, the pair is treated as compatible.
        if (aLat == null || aLng == null || bLat == null || bLng == null) return true
        // Flat-earth approximation at a's latitude. At the equator, a 0.004° latitude shift is
        // about 444 m and chains, while 0.005° is about 555 m and breaks the bin.
        val dx = (bLng - aLng) * METERS_PER_DEGREE_LATITUDE * cos(Math.toRadians(aLat))
        val dy = (bLat - aLat) * METERS_PER_DEGREE_LATITUDE
        return sqrt(dx * dx + dy * dy) <= SocialPublishSoftMergeSpec.MAX_LOCATION_DISTANCE_METERS
    }

    /** 完全链接聚类（自下而上）：簇间距离取两簇跨簇成员的最大值。 */
    internal fun completeLinkageClusters(
        count: Int,
        maxDistance: Double,
        distance: (Int, Int) -> Double,
    ): List<List<Int>> {
        // Complete linkage: the largest cross pair decides, so a merge keeps every in-cluster pair
        // within the threshold.
        fun clusterDistance(dists: Array<DoubleArray>, a: List<Int>, b: List<Int>): Double {
            var maxDist = 0.0
            for (i in a) for (j in b) {
                maxDist = maxOf(maxDist, dists[i][j])
            }
            return maxDist
        }

        if (count < 1) return emptyList()
        if (count == 1) return listOf(listOf(0))
        // The matrix is symmetric, with each unordered pair computed once; the diagonal stays 0.
        val dists = Array(count) { DoubleArray(count) }
        for (i in 0 until count) {
            for (j in i + 1 until count) {
                val d = distance(i, j)
                dists[i][j] = d
                dists[j][i] = d
            }
        }
        val clusters: MutableList<MutableList<Int>> = (0 until count).map { mutableListOf(it) }.toMutableList()

        while (clusters.size > 1) {
            var bestI = -1
            var bestJ = -1
            var best = Double.MAX_VALUE
            for (i in clusters.indices) {
                for (j in i + 1 until clusters.size) {
                    val d = clusterDistance(dists, clusters[i], clusters[j])
                    // Strict < keeps the lowest-index pair on ties.
                    if (d < best) {
                        best = d
                        bestI = i
                        bestJ = j
                    }
                }
            }
            // When every pair is at the sentinel, bestI stays -1, so the loop stops as well.
            if (bestI < 0 || best > maxDistance) break
            // Since bestJ > bestI, removing bestJ leaves bestI's position valid; sorting keeps
            // indices ascending.
            clusters[bestI].addAll(clusters[bestJ])
            clusters[bestI].sort()
            clusters.removeAt(bestJ)
        }
        return clusters.map { it.toList() }
    }
}
