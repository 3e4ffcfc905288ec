/*
 * Decides which unnamed, visible face clusters show the same person, then either merges them
 * through a caller-supplied callback or folds them into shared People grid entries without
 * touching the database. snapshotsFrom builds ClusterSnapshot values holding each cluster's media
 * ids, centroid, member embeddings and best quality. applyHighConfidenceAutoMerges and
 * poolDisplayItems both filter those snapshots through eligibleClusters and walk them
 * largest-first. Auto-merge needs a quality floor, a strong best cosine link and a weakest
 * nearest-neighbour link above a floor, while display folding needs only a best link of at least
 * 0.25. The object keeps no state between calls.
 */
package com.sysatra.feature.people

import com.sysatra.core.common.SceneGroupingFeature
import com.sysatra.core.database.LocalAssetCatalogGroupProjection
import com.sysatra.core.database.PersonClusterEntity
import com.sysatra.core.database.PersonDisplayName
import com.sysatra.ml.mobilefacenet.FaceEmbeddingCodec
import com.sysatra.ml.mobilefacenet.FaceEmbeddingMath

/** Merges duplicate person cluster rows and builds a compact People grid. */
object PeopleDuplicateClusterAnalyzer {

    /** Minimum cross-cluster similarity for folding clusters together in the display grid. */
    private const val DUPLICATE_FOLD_LINK_THRESHOLD = 0.25f

    /** Minimum best cross-cluster similarity for an automatic duplicate merge. */
    private const val AUTO_MERGE_MIN_SIMILARITY = 0.45f

    /**
     * For auto-merge, every member on each side must have some member on the other side at cosine
     * similarity of at least 0.18.
     */
    private const val AUTO_MERGE_WEAKEST_SIMILARITY_FLOOR = 0.18f

    /**
     * Both clusters' bestQuality must reach 0.12, so a cluster left at the default 0f quality is
     * never auto-merged.
     */
    private const val QUALITY_AUTO_MERGE_FLOOR = 0.12f

    data class ClusterSnapshot(
        val entity: PersonClusterEntity,
        val photoCount: Int,
        val mediaIds: Set<Long>,
        val centroid: FloatArray?,
        val memberEmbeddings: List<FloatArray> = emptyList(),
        val bestQuality: Float = 0f,
    ) {
        /**
         * Falls back to the centroid alone when no member embeddings were loaded, and is empty
         * when both are missing; eligibleClusters drops such clusters.
         */
        fun effectiveMembers(): List<FloatArray> =
            memberEmbeddings.ifEmpty { listOfNotNull(centroid) }
    }

    /**
     * For folded items id is the sorted cluster ids joined by "|", so it stays the same whichever
     * cluster becomes primary, while clusterIds keeps representative order with the primary first.
     */
    data class DisplayItem(
        val id: String,
        val primaryClusterId: String,
        val clusterIds: List<String>,
        val photoCount: Int,
        val isFoldedDuplicate: Boolean,
    )

    /**
     * Merges unnamed clusters that are strongly linked by their embeddings.
     * Larger clusters absorb smaller ones; [merge] receives the duplicate id first, then the primary id.
     * Returns whether any merge succeeded.
     */
    suspend fun applyHighConfidenceAutoMerges(
        clusters: List<ClusterSnapshot>,
        merge: suspend (duplicate: String, primary: String) -> Boolean,
    ): Boolean {
        val eligible = eligibleClusters(clusters)
        if (eligible.size < 2) return false

        var merged = false
        val absorbed = mutableSetOf<String>()
        /**
         * Largest clusters act as primaries first; the sort is stable, so clusters with equal
         * counts keep their input order.
         */
        val ordered = eligible.sortedByDescending { it.photoCount }

        for (primary in ordered) {
            val primaryId = primary.entity.clusterId
            if (primaryId in absorbed) continue
            for (duplicate in ordered) {
                val dupId = duplicate.entity.clusterId
                if (dupId == primaryId || dupId in absorbed) continue
                // Equal counts pass this check: with A and B both at 10 photos and A listed first,
                // A is primary and can absorb B.
                if (duplicate.photoCount > primary.photoCount) continue
                // Links are tested against the primary's own snapshot only, so clusters absorbed
                // earlier do not widen what the primary can reach.
                if (!clustersLinkedForAutoMerge(duplicate, primary)) continue
                // A merge that returns false leaves the duplicate unabsorbed, so a later primary
                // may still try it.
                if (merge(dupId, primaryId)) {
                    absorbed += dupId
                    merged = true
                }
            }
            // Marking the primary after its pass stops later primaries from absorbing it, so each
            // cluster leads at most one round and no chain of merges forms within a call.
            absorbed += primaryId
        }
        return merged
    }

    /**
     * Groups linked clusters into combined grid items without deleting DB rows.
     */
    fun poolDisplayItems(
        clusters: List<ClusterSnapshot>,
        assetsByMediaId: Map<Long, LocalAssetCatalogGroupProjection>,
    ): List<DisplayItem> {
        val eligible = eligibleClusters(clusters)
        val consumed = mutableSetOf<String>()
        val result = mutableListOf<DisplayItem>()

        val ordered = eligible.sortedByDescending { it.photoCount }
        for (primary in ordered) {
            if (primary.entity.clusterId in consumed) continue

            // Every candidate is compared with this primary only, never with other linked
            // clusters, so grouping is not transitive.
            val linked = mutableListOf(primary)
            for (other in ordered) {
                if (other.entity.clusterId == primary.entity.clusterId) continue
                if (other.entity.clusterId in consumed) continue
                if (clustersLinkedForDisplay(primary, other, assetsByMediaId)) {
                    linked += other
                }
            }

            if (linked.size < 2) {
                result += soloItem(primary)
                consumed += primary.entity.clusterId
                continue
            }

            // Clusters with media ids rank before those without, then by photo count: A (5 photos,
            // no media ids) and B (3 photos with ids) make B the primary.
            val representatives = linked.sortedWith(
                compareByDescending<ClusterSnapshot> { it.mediaIds.isNotEmpty() }
                    .thenByDescending { it.photoCount },
            )
            val primaryId = representatives.first().entity.clusterId
            val clusterIds = representatives.map { it.entity.clusterId }.sorted()
            // Consuming every grouped id keeps later primaries from pulling these clusters into a
            // second item.
            consumed += clusterIds
            result += DisplayItem(
                id = clusterIds.joinToString("|"),
                primaryClusterId = primaryId,
                clusterIds = representatives.map { it.entity.clusterId },
                photoCount = unionPhotoCount(representatives),
                isFoldedDuplicate = true,
            )
        }

        // Second pass over all input clusters, including those eligibleClusters filtered out,
        // shows any not yet consumed as a solo item if it has media ids, a positive photo count or
        // a name.
        for (cluster in clusters) {
            if (cluster.entity.clusterId in consumed) continue
            val display =
                cluster.mediaIds.isNotEmpty() ||
                        cluster.photoCount >= 1 ||
                        PersonDisplayName.isNamed(cluster.entity.displayName)
            if (!display) continue
            result += soloItem(cluster)
            consumed += cluster.entity.clusterId
        }

        // Solo and folded items are ordered together by photo count; ties keep insertion order.
        return result.sortedByDescending { it.photoCount }
    }

    private fun soloItem(cluster: ClusterSnapshot): DisplayItem =
        DisplayItem(
            id = cluster.entity.clusterId,
            primaryClusterId = cluster.entity.clusterId,
            clusterIds = listOf(cluster.entity.clusterId),
            photoCount = cluster.photoCount,
            isFoldedDuplicate = false,
        )

    /**
     * Only clusters that are not hidden, have a null or blank name, have at least one embedding
     * and count at least one photo take part in merging or folding.
     */
    private fun eligibleClusters(clusters: List<ClusterSnapshot>): List<ClusterSnapshot> =
        clusters.filter { cluster ->
            if (cluster.entity.isHidden) return@filter false
            val name = cluster.entity.displayName
            if (!name.isNullOrBlank()) return@filter false
            if (cluster.effectiveMembers().isEmpty()) return@filter false
            if (cluster.photoCount < 1) return@filter false
            true
        }

    private fun clustersLinkedForAutoMerge(a: ClusterSnapshot, b: ClusterSnapshot): Boolean {
        if (minOf(a.bestQuality, b.bestQuality) < QUALITY_AUTO_MERGE_FLOOR) return false
        val membersA = a.effectiveMembers()
        val membersB = b.effectiveMembers()
        // Example: a best link of 0.6 passes the 0.45 minimum, but a weakest link of 0.1 falls
        // below 0.18 and rejects the pair.
        val bestLink = crossClusterBest(membersA, membersB)
        if (bestLink < AUTO_MERGE_MIN_SIMILARITY) return false
        val weakestLink = crossClusterWeakest(membersA, membersB)
        return weakestLink >= AUTO_MERGE_WEAKEST_SIMILARITY_FLOOR
    }

    private fun crossClusterSimilarity(a: ClusterSnapshot, b: ClusterSnapshot): Float =
        crossClusterBest(a.effectiveMembers(), b.effectiveMembers())

    private fun crossClusterBest(a: List<FloatArray>, b: List<FloatArray>): Float {
        // The -1 sentinel sits below every threshold here, so an empty side never links.
        if (a.isEmpty() || b.isEmpty()) return -1f
        var best = -1f
        for (ea in a) {
            for (eb in b) {
                val similarity = FaceEmbeddingMath.cosineSimilarity(ea, eb)
                if (similarity > best) best = similarity
            }
        }
        return best
    }

    /** Weakest nearest-neighbour link, taken over both directions. */
    private fun crossClusterWeakest(a: List<FloatArray>, b: List<FloatArray>): Float {
        if (a.isEmpty() || b.isEmpty()) return -1f
        // Nearest-neighbour strength is not symmetric: one outlier in b may match nothing in a
        // even when every member of a finds a close match in b, so both directions are checked.
        val weakestA = crossClusterWeakestDirected(a, b)
        val weakestB = crossClusterWeakestDirected(b, a)
        return minOf(weakestA, weakestB)
    }

    private fun crossClusterWeakestDirected(sources: List<FloatArray>, targets: List<FloatArray>): Float {
        // Stays infinite only when sources is empty, which the -1 fallback below turns into a
        // non-linking value.
        var weakest = Float.POSITIVE_INFINITY
        for (source in sources) {
            var bestForSource = -1f
            for (target in targets) {
                val similarity = FaceEmbeddingMath.cosineSimilarity(source, target)
                if (similarity > bestForSource) bestForSource = similarity
            }
            if (bestForSource < weakest) weakest = bestForSource
        }
        return if (weakest.isFinite()) weakest else -1f
    }

    private fun clustersLinkedForDisplay(
        a: ClusterSnapshot,
        b: ClusterSnapshot,
        assetsByMediaId: Map<Long, LocalAssetCatalogGroupProjection>,
    ): Boolean {
        // Whether or not a catalog group is shared, the pair links only when the best cross
        // similarity reaches 0.25.
        if (shareCatalogFoldGroup(a, b, assetsByMediaId)) return true
        return crossClusterSimilarity(a, b) >= DUPLICATE_FOLD_LINK_THRESHOLD
    }

    private fun shareCatalogFoldGroup(
        a: ClusterSnapshot,
        b: ClusterSnapshot,
        assetsByMediaId: Map<Long, LocalAssetCatalogGroupProjection>,
    ): Boolean {
        val groupsA = catalogGroupsFor(a.mediaIds, assetsByMediaId)
        val groupsB = catalogGroupsFor(b.mediaIds, assetsByMediaId)
        if (groupsA.isEmpty() || groupsB.isEmpty()) return false
        // A shared burst or duplicate group alone is not enough; the similarity threshold below
        // still has to pass.
        if (groupsA.intersect(groupsB).isEmpty()) return false
        return crossClusterSimilarity(a, b) >= DUPLICATE_FOLD_LINK_THRESHOLD
    }

    private fun catalogGroupsFor(
        mediaIds: Set<Long>,
        assetsByMediaId: Map<Long, LocalAssetCatalogGroupProjection>,
    ): Set<String> {
        val groups = mutableSetOf<String>()
        // Read once per call, so every media id in one lookup uses the same setting.
        val sceneGroupingEnabled = SceneGroupingFeature.isEnabled()
        for (mediaId in mediaIds) {
            val asset = assetsByMediaId[mediaId] ?: continue
            if (sceneGroupingEnabled) {
                // The "burst:" and "dup:" prefixes keep a burst id and a duplicate id with the
                // same text from counting as one group.
                asset.burstGroupId?.takeIf { it.isNotBlank() }?.let { groups += "burst:$it" }
            }
            asset.duplicateGroupId?.takeIf { it.isNotBlank() }?.let { groups += "dup:$it" }
        }
        return groups
    }

    /**
     * Media ids shared across clusters are counted once, and clusters without ids add their own
     * photoCount: A {1,2,3}, B {3,4} and C (no ids, 2 photos) give 4 + 2 = 6.
     */
    private fun unionPhotoCount(clusters: List<ClusterSnapshot>): Int =
        clusters.flatMap { it.mediaIds }.toSet().size +
            clusters.filter { it.mediaIds.isEmpty() }.sumOf { it.photoCount }

    fun snapshotsFrom(
        clusters: List<PersonClusterEntity>,
        linkCounts: Map<String, Int>,
        mediaIdsByCluster: Map<String, Set<Long>>,
        memberEmbeddingsByCluster: Map<String, List<FloatArray>> = emptyMap(),
        bestQualityByCluster: Map<String, Float> = emptyMap(),
    ): List<ClusterSnapshot> =
        clusters.map { cluster ->
            val mediaIds = mediaIdsByCluster[cluster.clusterId].orEmpty()
            ClusterSnapshot(
                entity = cluster,
                photoCount = mediaIds.size.takeIf { it > 0 } ?: linkCounts[cluster.clusterId] ?: 0,
                mediaIds = mediaIds,
                centroid = FaceEmbeddingCodec.fromBytes(cluster.centroidEmbedding),
                memberEmbeddings = memberEmbeddingsByCluster[cluster.clusterId].orEmpty(),
                bestQuality = bestQualityByCluster[cluster.clusterId] ?: 0f,
            )
        }
}
