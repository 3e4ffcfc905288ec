/*
 * Groups photos into scene clusters in two passes. First, time-sorted candidates are split into
 * coarse runs. A frame joins a run only if it is in the same content bucket, follows a short gap,
 * keeps the run within a bounded span, passes a face-change guard and is nearby when both frames
 * have coordinates. Each run is then split by complete-linkage clustering on embedding cosine
 * distance. assignGroups converts eligible LocalAssetEntity rows to SceneInput, runs
 * sceneClusterGroups and gives every member of each cluster of two or more a shared burstGroupId,
 * with the earliest frame flagged as representative. The object holds no state between calls.
 */
package com.sysatra.feature.timeline

import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.ml.mobileclip.ClipEmbeddingBlob
import kotlin.math.cos
import kotlin.math.sqrt

/**
 * Derives auto scene-cluster metadata so representatives can surface similar-photo sets.
 */
object SceneClusterGrouper {
    /**
     * 300,000 ms: the largest gap allowed between consecutive frames of one coarse run.
     */
    const val MAX_ADJACENT_GAP_MS = 5 * 60 * 1000L

    /**
     * 1,800,000 ms, measured from the first frame of the run, not from the previous frame.
     */
    const val MAX_TOTAL_SPAN_MS = 30 * 60 * 1000L
    const val MAX_LOCATION_DISTANCE_METERS = 200.0
    /**
     * Cosine distance cut-off for merging clusters, so merged frames need a cosine similarity of
     * about 0.65 or more across every pair.
     */
    const val MAX_VISUAL_DISTANCE = 0.35

    fun assignGroups(records: List<LocalAssetEntity>): List<LocalAssetEntity> {
        // With zero or one record no cluster of two can form, so the input is returned unchanged.
        if (records.size < 2) return records

        fun LocalAssetEntity.hasExplicitBurstContract(): Boolean =
            userBurstDetached || userBurstRepresentativeOverride

        // Rows carrying either user burst flag are kept aside and returned exactly as given, never
        // regrouped.
        val preservedUserGroups = records.filter { it.hasExplicitBurstContract() }
        val inputs =
            records
                .filter {
                    // Rows with a zero or negative capture time are left out because time ordering
                    // and gaps would be meaningless.
                    it.dateTakenMillis > 0 &&
                        !it.userBurstDetached &&
                        !it.userBurstRepresentativeOverride &&
                        isEligibleForSceneClustering(it)
                }
                .sortedBy { it.dateTakenMillis }

        // Fewer than two eligible rows cannot form a cluster, so nothing is rewritten.
        if (inputs.size < 2) return records

        val groups =
            sceneClusterGroups(
                inputs.map { record ->
                    SceneInput(
                        id = record.mediaId,
                        takenAtMillis = record.dateTakenMillis,
                        faceCount = record.faceCount.coerceAtLeast(0),
                        latitude = record.latitude,
                        longitude = record.longitude,
                        embedding = ClipEmbeddingBlob.decode(record.clipEmbedding),
                        contentKind = PhotoContentKind.fromRaw(record.contentKindRaw),
                    )
                },
            )
        // No cluster reached two members, so every row keeps its existing grouping.
        if (groups.isEmpty()) return records

        // associateBy yields an insertion-ordered map, so the result keeps the order of records.
        // If mediaIds repeat, the last row wins.
        val entityById = records.associateBy { it.mediaId }.toMutableMap()
        for (sceneGroup in groups) {
            // sceneClusterGroups already drops singletons; this check keeps the rule local.
            if (sceneGroup.size < 2) continue
            // The earliest frame represents the scene. If capture times tie, minBy keeps the first
            // one in list order.
            val representative = sceneGroup.minBy { it.takenAtMillis }
            // For example, a representative taken at 90,500 ms with id 42 gives "scene-90-42". The
            // integer division drops the milliseconds.
            val groupId = "scene-${representative.takenAtMillis / 1000}-${representative.id}"
            for (sceneMember in sceneGroup) {
                // Every SceneInput came from records, so a missing entry is simply skipped.
                val entity = entityById[sceneMember.id] ?: continue
                entityById[sceneMember.id] =
                    entity.copy(
                        burstGroupId = groupId,
                        burstRepresentative = sceneMember.id == representative.id,
                    )
            }
        }
        val preservedIds = preservedUserGroups.map { it.mediaId }.toSet()
        // Preserved rows replace whatever is in the map for their id, so user choices are the
        // final output.
        return entityById.values.map { entity ->
            if (entity.mediaId in preservedIds) {
                preservedUserGroups.first { it.mediaId == entity.mediaId }
            } else {
                entity
            }
        }
    }

    data class SceneInput(
        val id: Long,
        val takenAtMillis: Long,
        val faceCount: Int = 0,
        val latitude: Double? = null,
        val longitude: Double? = null,
        val embedding: FloatArray? = null,
        val contentKind: PhotoContentKind = PhotoContentKind.Unknown,
    )

    /**
     * Sorting here lets callers pass an unordered pool. Coarse runs keep singletons so each run is
     * fully processed, but only clusters of two or more are returned.
     */
    fun sceneClusterGroups(pool: List<SceneInput>): List<List<SceneInput>> {
        val ordered = pool.sortedBy { it.takenAtMillis }
        return coarseTimeGroups(ordered)
            .flatMap { coarse -> visualClusters(coarse, keepSingletons = true) }
            .filter { it.size >= 2 }
    }

    /**
     * 120,000 ms. Without embeddings, a change between faces and no faces is tolerated only up to
     * this gap. For example, a 90 s gap passes while a 3 min gap splits the run.
     */
    const val FACE_BUCKET_RELAXATION_GAP_MS = 2 * 60 * 1000L

    /**
     * Content-type compatibility buckets. Only frames in the same bucket may merge.
     * Bucket 0 = casual/personal.
     * Bucket 1 = utility transfer, 2 = marked-up, 3 = forensic record,
     * 4+ = other non-utility (screen, document, scan, etc.) compatible within same bucket only.
     */
    internal fun contentKindBucket(kind: PhotoContentKind): Int = when (kind) {
        // Unknown shares bucket 0 with MemoryPhoto, so legacy rows without a kind can merge with
        // ordinary photos.
        PhotoContentKind.MemoryPhoto, PhotoContentKind.Unknown -> 0
        PhotoContentKind.UtilityShot -> 1
        PhotoContentKind.MarkedUp -> 2
        PhotoContentKind.ForensicRecord -> 3
        // Non-utility kinds are isolated by their own bucket (only same-kind merges).
        PhotoContentKind.ScreenCapture -> 4
        PhotoContentKind.Document -> 5
        PhotoContentKind.PaymentCard -> 6
        PhotoContentKind.IdentityDoc -> 7
        PhotoContentKind.Receipt -> 8
        PhotoContentKind.PhysicalReprint -> 9
        PhotoContentKind.Video -> 10
        PhotoContentKind.ExportThumbnail -> 11
    }

    /**
     * The kinds returned false here never reach sceneClusterGroups through assignGroups. Their
     * buckets in contentKindBucket still apply when sceneClusterGroups is called directly.
     */
    internal fun isEligibleForSceneClustering(record: LocalAssetEntity): Boolean {
        val kind = PhotoContentKind.fromRaw(record.contentKindRaw)
        return when (kind) {
            // Keep utility transfer and marked-up/media surfaces in the scene-cluster path.
            PhotoContentKind.UtilityShot,
            PhotoContentKind.MarkedUp -> true

            // Keep real-world photographs and unknown legacy rows eligible.
            PhotoContentKind.MemoryPhoto,
            PhotoContentKind.Unknown -> true

            PhotoContentKind.ForensicRecord -> true

            // Photo-surface captures remain excluded at the ingest boundary.
            PhotoContentKind.ScreenCapture,
            PhotoContentKind.Document,
            PhotoContentKind.PaymentCard,
            PhotoContentKind.IdentityDoc,
            PhotoContentKind.Receipt,
            PhotoContentKind.PhysicalReprint,
            PhotoContentKind.Video,
            PhotoContentKind.ExportThumbnail -> false
        }
    }

    /**
     * Whether [next] may follow [last] in the current coarse time group that was started at [startMillis].
     *
     * Rules (in order):
     * 1. Same contentKindBucket — always required.
     * 2. Gap to previous frame ≤ [MAX_ADJACENT_GAP_MS].
     * 3. Total span ≤ [MAX_TOTAL_SPAN_MS].
     * 4. If both frames lack an embedding, a change in face state (has/no faces) is rejected when
     *    the gap exceeds [FACE_BUCKET_RELAXATION_GAP_MS].
     * 5. Location compatibility (when both have coordinates): distance ≤ [MAX_LOCATION_DISTANCE_METERS].
     */
    internal fun shouldExtend(last: SceneInput, startMillis: Long, next: SceneInput): Boolean {
        // (1) content-kind bucket compatibility
        if (contentKindBucket(last.contentKind) != contentKindBucket(next.contentKind)) return false
        // (2) adjacent gap from previous frame
        if (next.takenAtMillis - last.takenAtMillis > MAX_ADJACENT_GAP_MS) return false
        // (3) total span from group start
        if (next.takenAtMillis - startMillis > MAX_TOTAL_SPAN_MS) return false
        // (4) embedding-free temporal-only adjacency guard
        if (last.embedding == null && next.embedding == null) {
            // The gap is measured to the previous frame, not to the start of the run.
            val gap = next.takenAtMillis - last.takenAtMillis
            val lastHasFaces = last.faceCount > 0
            val nextHasFaces = next.faceCount > 0
            // If face state changes across a gap > FACE_BUCKET_RELAXATION_GAP_MS, reject.
            if (lastHasFaces != nextHasFaces && gap > FACE_BUCKET_RELAXATION_GAP_MS) return false
        }
        // (5) location compatibility
        return locationsCompatible(last, next)
    }

    /**
     * If any coordinate is missing the pair counts as compatible, so location only splits frames
     * when both have a full position.
     */
    internal fun locationsCompatible(a: SceneInput, b: SceneInput): Boolean {
        val latA = a.latitude ?: return true
        val lonA = a.longitude ?: return true
        val latB = b.latitude ?: return true
        val lonB = b.longitude ?: return true
        // About 111 km per degree of latitude. For example, 0.001° is 111 m, within the 200 m
        // limit.
        val dLat = (latB - latA) * 111_000.0
        // Longitude degrees shrink by the cosine of latitude. At 60° latitude, 0.003° of longitude
        // is about 166.5 m.
        val dLon = (lonB - lonA) * 111_000.0 * cos(Math.toRadians(latA))
        return sqrt(dLat * dLat + dLon * dLon) <= MAX_LOCATION_DISTANCE_METERS
    }

    /**
     * Input must already be sorted by time, because each record is compared only with the last
     * member and the start of the open run.
     */
    private fun coarseTimeGroups(ordered: List<SceneInput>): List<List<SceneInput>> {
        if (ordered.isEmpty()) return emptyList()
        val result = mutableListOf<List<SceneInput>>()
        var current = mutableListOf<SceneInput>()
        var currentGroupStart: Long? = null

        // Stores the finished run as a copy and clears the start time, so the next record opens a
        // new run.
        fun flush() {
            if (current.isNotEmpty()) result.add(current.toList())
            current = mutableListOf()
            currentGroupStart = null
        }

        for (record in ordered) {
            val last = current.lastOrNull()
            val groupStart = currentGroupStart
            // The first record, or any record failing shouldExtend, starts a new run timed from
            // itself.
            if (last != null && groupStart != null &&
                shouldExtend(last, groupStart, record)
            ) {
                current.add(record)
            } else {
                flush()
                current = mutableListOf(record)
                currentGroupStart = record.takenAtMillis
            }
        }
        // Emits the last open run, which the loop never flushes.
        flush()
        return result
    }

    internal fun visualClusters(
        coarseGroup: List<SceneInput>,
        keepSingletons: Boolean = false,
    ): List<List<SceneInput>> {
        if (coarseGroup.size < 2) {
            // A single frame is returned as its own cluster only when keepSingletons is set.
            return if (keepSingletons && coarseGroup.size == 1) listOf(coarseGroup) else emptyList()
        }
        val clusters =
            completeLinkageClusters(coarseGroup.size) { leftIndex, rightIndex ->
                pairDistance(coarseGroup[leftIndex].embedding, coarseGroup[rightIndex].embedding)
            }
        // Index lists come back ascending and indices follow time order, so sorting by the first
        // member orders clusters by their earliest frame.
        return clusters
            .filter { it.size >= 2 || keepSingletons }
            .map { cluster -> cluster.map { index -> coarseGroup[index] } }
            .sortedBy { cluster -> cluster.firstOrNull()?.takenAtMillis ?: 0L }
    }

    internal fun pairDistance(
        left: FloatArray?,
        right: FloatArray?,
    ): Double {
        // Returning 0.0 lets any pair with a missing embedding merge visually, leaving the
        // decision to the coarse time rules.
        if (left == null || right == null) {
            // A missing embedding on either side counts as neutral distance; the temporal and
            // face-based heuristics still participate.
            return 0.0
        }
        var dot = 0.0
        var normA = 0.0
        var normB = 0.0
        // Iterates over left's length, so right must be at least as long.
        for (index in left.indices) {
            dot += (left[index] * right[index]).toDouble()
            normA += (left[index] * left[index]).toDouble()
            normB += (right[index] * right[index]).toDouble()
        }
        // The 1e-8 keeps the division finite. A zero vector gives a distance of 1.0, and identical
        // directions give about 0.
        return (1.0 - dot / (sqrt(normA) * sqrt(normB) + 1e-8)).toDouble()
    }

    internal fun completeLinkageClusters(
        count: Int,
        distance: (Int, Int) -> Double,
    ): List<List<Int>> {
        if (count < 1) return emptyList()
        if (count == 1) return listOf(listOf(0))

        // A symmetric matrix filled once, so the merge loop never calls the distance function
        // again.
        val distances = Array(count) { DoubleArray(count) }
        for (left in 0 until count) {
            for (right in left + 1 until count) {
                val value = distance(left, right)
                distances[left][right] = value
                distances[right][left] = value
            }
        }

        // Each index starts as its own cluster. Every pass merges the closest pair until the
        // closest distance exceeds MAX_VISUAL_DISTANCE.
        var clusters = MutableList(count) { mutableListOf(it) }
        while (clusters.size > 1) {
            var best: Pair<Int, Int>? = null
            var bestDistance = Double.MAX_VALUE
            for (left in clusters.indices) {
                for (right in left + 1 until clusters.size) {
                    val clusterDistance = clusterDistance(distances, clusters[left], clusters[right])
                    if (clusterDistance < bestDistance) {
                        bestDistance = clusterDistance
                        best = left to right
                    }
                }
            }
            // Stops if no pair was recorded as better than the starting maximum.
            val merge = best ?: break
            // For example, with A-B at 0.1, B-C at 0.2 and A-C at 0.5, A and B merge first. Then
            // {A,B} to C is max(0.5, 0.2) = 0.5, which exceeds 0.35, so merging stops.
            if (bestDistance > MAX_VISUAL_DISTANCE) break
            clusters[merge.first].addAll(clusters[merge.second])
            clusters[merge.first].sort()
            // Removing the higher index leaves merge.first pointing at the merged cluster.
            clusters.removeAt(merge.second)
        }

        return clusters.map { cluster -> cluster.sorted() }
    }

    /**
     * Complete linkage: the distance between two clusters is their farthest pair, so every member
     * of a merged cluster lies within the threshold of every other.
     */
    private fun clusterDistance(
        distances: Array<DoubleArray>,
        left: List<Int>,
        right: List<Int>,
    ): Double {
        var maxDistance = 0.0
        for (leftIndex in left) {
            for (rightIndex in right) {
                maxDistance = maxOf(maxDistance, distances[leftIndex][rightIndex])
            }
        }
        return maxDistance
    }
}
