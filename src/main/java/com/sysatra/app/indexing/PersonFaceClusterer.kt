/*
 * Assigns each face detected in one media item to a person cluster, returning the chosen cluster
 * id for every face and the clusters that need saving. assignFaces first turns the persisted
 * clusters into mutable working copies. It then runs each face through a cascade of checks:
 * continuity, named bind, family hint, and finally unnamed join or new cluster. Joins change the
 * working clusters in place, so later faces in the same call see earlier joins and the per-media
 * exclusion. Scoring helpers compare a probe with each cluster's member embeddings, gate helpers
 * filter the candidates, and mergePersistedNaming is applied separately to keep user naming when
 * entities are written.
 */
package com.sysatra.app.indexing

import com.sysatra.core.database.FaceClusterTier
import com.sysatra.core.database.PersonClusterEntity
import com.sysatra.core.database.PersonDisplayName
import com.sysatra.feature.people.FamilyCentroidMatch
import com.sysatra.feature.people.PersonCentroidCache
import com.sysatra.feature.people.PersonCentroidEntry
import com.sysatra.ml.mobilefacenet.FaceEmbeddingCodec
import com.sysatra.ml.mobilefacenet.FaceEmbeddingMath
import java.util.UUID

/**
 * Assigns detected faces to person clusters.
 * - continuity references are matched first
 * - then a decisive match against a named person binds the face as confident
 * - then a family hint may bind to (or create) the hinted person's cluster
 * - otherwise the face joins a decisive unnamed cluster or starts a new uncertain one
 */
object PersonFaceClusterer {
    /**
     * Sentinel media id. It turns off the one-face-per-media rule in canConsiderForJoin and marks
     * synthetic members built from a stored centroid, so those members never collide with a real
     * media id.
     */
    private const val UNKNOWN_MEDIA_ID = -1L
    /**
     * Number of best-matching members averaged when scoring a named cluster in bestNamedAutoBind.
     */
    private const val TOP_K_NEIGHBORS = 3

    /**
     * One face embedding inside a cluster, tagged with the media it came from so that a second
     * face from the same media can be kept out of the cluster.
     */
    data class ClusterMember(
        val mediaId: Long,
        val embedding: FloatArray,
        /**
         * Probe quality. Higher = safer to bind to existing identities.
         */
        val qualityScore: Float = 0f,
    )

    /**
     * Working copy of a cluster while faces are being assigned. faceCount may exceed members.size
     * because the persisted count can include faces whose members were not loaded.
     */
    data class MutableCluster(
        val clusterId: String,
        var displayName: String?,
        var faceCount: Int,
        var isHidden: Boolean,
        var centroid: FloatArray,
        var tier: String,
        var userConfirmed: Boolean,
        val members: MutableList<ClusterMember>,
    )

    /**
     * clusterIds has one entry per input face, in input order. clustersToUpsert holds only the
     * clusters that were joined or created.
     */
    data class Result(
        val clusterIds: List<String>,
        val clustersToUpsert: List<PersonClusterEntity>,
    )

    fun assignFaces(
        faces: List<DetectedFace>,
        existing: List<PersonClusterEntity>,
        membersByClusterId: Map<String, List<ClusterMember>> = emptyMap(),
        /**
         * Prevents a face from joining a cluster that already holds a member from this media.
         * Set to [UNKNOWN_MEDIA_ID] (-1) to disable.
         */
        currentMediaId: Long = UNKNOWN_MEDIA_ID,
        familyHints: List<PersonCentroidEntry> = emptyList(),
        familyHintModelVersion: String = "mobilefacenet_v1",
        dismissedFamilyHintNames: Set<String> = emptySet(),
        dismissedFamilyHintPersonIds: Set<String> = emptySet(),
        continuityReferences: Map<String, List<FloatArray>> = emptyMap(),
    ): Result {
        /**
         * With no faces nothing changes, so no cluster is returned for saving.
         */
        if (faces.isEmpty()) {
            return Result(clusterIds = emptyList(), clustersToUpsert = emptyList())
        }

        /**
         * A cluster whose centroid bytes do not decode falls back to its first loaded member. If
         * it has no loaded members either, it is dropped: it cannot receive faces and is never
         * upserted.
         */
        val clusters = existing.mapNotNull { e ->
            val members = membersByClusterId[e.clusterId].orEmpty().toMutableList()
            val fromEntity = FaceEmbeddingCodec.fromBytes(e.centroidEmbedding)
            val centroid = fromEntity ?: members.firstOrNull()?.embedding ?: return@mapNotNull null
            // A centroid-only cluster gets one synthetic member so the member-based scoring has
            // something to compare. Its quality 0 never counts as a naming anchor.
            if (members.isEmpty()) {
                members += ClusterMember(mediaId = UNKNOWN_MEDIA_ID, embedding = centroid.copyOf(), qualityScore = 0f)
            }
            MutableCluster(
                clusterId = e.clusterId,
                displayName = e.displayName,
                faceCount = e.faceCount.coerceAtLeast(members.size),
                isHidden = e.isHidden,
                centroid = centroid,
                tier = FaceClusterTier.normalize(e.tier),
                userConfirmed = e.userConfirmed,
                members = members,
            )
        }.toMutableList()

        val clusterIds = mutableListOf<String>()
        /**
         * Only membership matters here. Upsert order comes from the clusters list: existing
         * clusters first, then newly created ones.
         */
        val mutatedIds = linkedSetOf<String>()

        for (face in faces) {
            val continuityCluster = continuityClusterFor(
                probe = face.embedding,
                clusters = clusters,
                currentMediaId = currentMediaId,
                continuityReferences = continuityReferences,
            )
            if (continuityCluster != null) {
                // A continuity join keeps the cluster's current tier instead of promoting it.
                joinContinuity(continuityCluster, face, currentMediaId)
                mutatedIds += continuityCluster.clusterId
                clusterIds += continuityCluster.clusterId
                continue
            }

            // Named people are tried before family hints and unnamed clusters; a bind is confident.
            val bestNamed = bestNamedAutoBind(face.embedding, clusters, currentMediaId)
            if (bestNamed != null) {
                joinFace(bestNamed, face, currentMediaId, "confident")
                mutatedIds += bestNamed.clusterId
                clusterIds += bestNamed.clusterId
                continue
            }

            // A null hit, or any rejection in applyFamilyHint, lets the face fall through to the
            // unnamed path.
            val familyHit = PersonCentroidCache.bestMatch(face.embedding, familyHints, familyHintModelVersion)
            val familyCluster = applyFamilyHint(
                hit = familyHit,
                face = face,
                clusters = clusters,
                currentMediaId = currentMediaId,
                dismissedFamilyHintNames = dismissedFamilyHintNames,
                dismissedFamilyHintPersonIds = dismissedFamilyHintPersonIds,
            )
            if (familyCluster != null) {
                mutatedIds += familyCluster
                clusterIds += familyCluster
                continue
            }

            // Unlike the branches above, this call adds its cluster id to mutatedIds itself.
            val assignedId = assignUnnamedOrCreate(
                face = face,
                clusters = clusters,
                currentMediaId = currentMediaId,
                mutatedIds = mutatedIds,
            )
            clusterIds += assignedId
        }

        /**
         * Existing clusters that received no face are left out, so callers only write what
         * changed.
         */
        val upserts = toEntities(clusters.filter { it.clusterId in mutatedIds })

        return Result(clusterIds = clusterIds, clustersToUpsert = upserts)
    }

    /**
     * Re-encodes each working centroid to bytes and normalizes the tier again, so a tier string
     * set during assignment is stored in its normalized form.
     */
    fun toEntities(clusters: List<MutableCluster>): List<PersonClusterEntity> =
        clusters.map { c ->
            PersonClusterEntity(
                clusterId = c.clusterId,
                displayName = c.displayName,
                faceCount = c.faceCount,
                isHidden = c.isHidden,
                centroidEmbedding = FaceEmbeddingCodec.toBytes(c.centroid),
                tier = FaceClusterTier.normalize(c.tier),
                userConfirmed = c.userConfirmed,
            )
        }

    /**
     * Keeps the stored name, hidden flag and confirmation over the proposed values. A named or
     * user-confirmed persisted cluster is forced to "confident". For example, a proposed
     * "uncertain" over a persisted named cluster becomes "confident". With no persisted row, the
     * proposal is returned unchanged.
     */
    fun mergePersistedNaming(
        proposed: PersonClusterEntity,
        persisted: PersonClusterEntity?,
    ): PersonClusterEntity {
        if (persisted == null) return proposed
        val userNamed = PersonDisplayName.isNamed(persisted.displayName) || persisted.userConfirmed
        val tier = if (userNamed) "confident" else proposed.tier
        return proposed.copy(
            displayName = persisted.displayName,
            isHidden = persisted.isHidden,
            tier = tier,
            userConfirmed = persisted.userConfirmed,
        )
    }

    /**
     * Returns the cluster id the face was bound to, or null to let the caller continue the
     * cascade. The dismissal checks run before anything is created, so a dismissed hint never
     * makes a cluster.
     */
    private fun applyFamilyHint(
        hit: FamilyCentroidMatch?,
        face: DetectedFace,
        clusters: MutableList<MutableCluster>,
        currentMediaId: Long,
        dismissedFamilyHintNames: Set<String>,
        dismissedFamilyHintPersonIds: Set<String>,
    ): String? {
        if (hit == null) return null
        if (hit.personId.isNotBlank() && hit.personId in dismissedFamilyHintPersonIds) return null
        // The name is trimmed before the dismissal lookup, so surrounding whitespace does not stop
        // a dismissed name from matching.
        val normalizedName = hit.displayName?.trim().orEmpty()
        if (normalizedName.isNotEmpty() && normalizedName in dismissedFamilyHintNames) return null
        // The hint's person id doubles as the cluster id, so a blank id cannot bind a face.
        if (hit.personId.isBlank()) return null
        // If the hinted cluster exists but has a different embedding size or already holds a face
        // from this media, the hint is rejected. No duplicate cluster is created under the same
        // id.
        val existing = clusters.find { it.clusterId == hit.personId }
        if (existing != null) {
            if (!sameEmbeddingSpace(existing, face.embedding)) return null
            if (!canConsiderForJoin(existing, currentMediaId)) return null
            joinFace(existing, face, currentMediaId, "confident")
            return existing.clusterId
        }
        // The new cluster reuses the hinted person id but starts unnamed and "uncertain"; the
        // hint's display name is not copied.
        clusters.add(
            MutableCluster(
                clusterId = hit.personId,
                displayName = null,
                faceCount = 1,
                isHidden = false,
                centroid = face.embedding.copyOf(),
                tier = "uncertain",
                userConfirmed = false,
                members = mutableListOf(
                    ClusterMember(
                        mediaId = currentMediaId,
                        embedding = face.embedding.copyOf(),
                        qualityScore = face.qualityScore,
                    ),
                ),
            ),
        )
        return hit.personId
    }

    /**
     * Candidates are not filtered by name, so a named cluster that failed the stricter named test
     * can still be joined here under the looser thresholds.
     */
    private fun assignUnnamedOrCreate(
        face: DetectedFace,
        clusters: MutableList<MutableCluster>,
        currentMediaId: Long,
        mutatedIds: MutableSet<String>,
    ): String {
        val sameSpaceClusters = clusters.filter { sameEmbeddingSpace(it, face.embedding) }
        val available = sameSpaceClusters.filter { canConsiderForJoin(it, currentMediaId) }
        // A probe below quality 0.12 may only join clusters that already contain a member at or
        // above 0.12.
        val joinable = available.filter { canWeakProbeJoin(face.qualityScore, it) }

        // Each candidate is scored by its single closest member, not by its centroid.
        val scored = joinable
            .map { c -> c to memberWiseBest(face.embedding, c.members.map { it.embedding }) }
            .sortedByDescending { it.second }

        val top = scored.firstOrNull()
        // When there is only one candidate, the runner-up is -1, so the margin test always passes
        // once top reaches 0.30.
        val second = scored.getOrNull(1)?.second ?: -1f
        val weakestMember = top?.let {
            weakestMemberSim(face.embedding, it.first.members.map { m -> m.embedding })
        } ?: Float.NEGATIVE_INFINITY

        // Example: top 0.42 and second 0.33 give a margin of 0.09, which is at least 0.06. If the
        // weakest member is 0.20, which is at least 0.18, the face joins. With second at 0.38 the
        // margin is only 0.04, so a new cluster is created instead.
        val shouldJoin = top != null &&
            top.second >= 0.30f &&
            (top.second - second) >= 0.06f &&
            weakestMember >= 0.18f

        // Conservative rule:
        // - only same embedding space as target cluster
        // - best probe->cluster must be decisive
        // - weakest member edge must stay above floor
        return if (shouldJoin && top != null) {
            // Joining promotes the target to "confident", even if it was "uncertain" before.
            joinFace(top.first, face, currentMediaId, "confident")
            mutatedIds += top.first.clusterId
            top.first.clusterId
        } else {
            // A fresh random id ensures a new cluster never reuses an existing or hinted person
            // id.
            val newId = UUID.randomUUID().toString()
            clusters.add(
                MutableCluster(
                    clusterId = newId,
                    displayName = null,
                    faceCount = 1,
                    isHidden = false,
                    centroid = face.embedding.copyOf(),
                    tier = "uncertain",
                    userConfirmed = false,
                    members = mutableListOf(
                        ClusterMember(
                            mediaId = currentMediaId,
                            embedding = face.embedding.copyOf(),
                            qualityScore = face.qualityScore,
                        ),
                    ),
                ),
            )
            mutatedIds += newId
            newId
        }
    }

    /**
     * Considers only named clusters in the same embedding space that hold no face from this media.
     * Example: scores 0.62 and 0.49 have a margin of 0.13 and bind; scores 0.62 and 0.55 have a
     * margin of 0.07 and return null.
     */
    private fun bestNamedAutoBind(
        probe: FloatArray,
        clusters: List<MutableCluster>,
        currentMediaId: Long,
    ): MutableCluster? {
        val candidates = clusters
            .filter { sameEmbeddingSpace(it, probe) }
            .filter { PersonDisplayName.isNamed(it.displayName) }
            .filter { canConsiderForJoin(it, currentMediaId) }
            .map { c ->
                val neighbors = c.members.map { it.embedding }
                // A cluster with fewer than three members is averaged over the members it has.
                c to topKAverage(probe, neighbors, k = TOP_K_NEIGHBORS)
            }
            .sortedByDescending { it.second }

        val top = candidates.firstOrNull() ?: return null
        val second = candidates.getOrNull(1)?.second ?: -1f
        return if (top.second >= 0.50f && (top.second - second) >= 0.10f) {
            top.first
        } else {
            null
        }
    }

    /**
     * Averages the k highest cosine similarities. A k below 1 is treated as 1, and an empty list
     * returns -1. Example: similarities 0.7, 0.5, 0.4 and 0.1 with k=3 give (0.7+0.5+0.4)/3 ≈
     * 0.533.
     */
    fun topKAverage(
        probe: FloatArray,
        neighbors: List<FloatArray>,
        k: Int = TOP_K_NEIGHBORS,
    ): Float {
        if (neighbors.isEmpty()) return -1f
        val sorted = neighbors
            .map { FaceEmbeddingMath.cosineSimilarity(probe, it) }
            .sortedDescending()
            .take(k.coerceAtLeast(1))
        return sorted.sum() / sorted.size.toFloat()
    }

    /**
     * Returns -1 for an empty list, which is below any threshold used in this object.
     */
    fun memberWiseBest(probe: FloatArray, neighbors: List<FloatArray>): Float {
        if (neighbors.isEmpty()) return -1f
        var best = -1f
        for (n in neighbors) {
            val s = FaceEmbeddingMath.cosineSimilarity(probe, n)
            if (s > best) best = s
        }
        return best
    }

    /** Weakest probe-member edge: min over members of cosine(probe, member). */
    fun weakestMemberSim(probe: FloatArray, neighbors: List<FloatArray>): Float {
        // With no members there is no weak edge, so 1 is returned and the floor check passes.
        if (neighbors.isEmpty()) return 1f
        var worst = Float.POSITIVE_INFINITY
        for (n in neighbors) {
            val s = FaceEmbeddingMath.cosineSimilarity(probe, n)
            if (s < worst) worst = s
        }
        // Falls back to -1 when no similarity lowered the starting infinity.
        return if (worst.isFinite()) worst else -1f
    }

    /** Strong/conservative: every probe must reach the other set. */
    fun crossClusterWeakest(a: List<FloatArray>, b: List<FloatArray>): Float {
        // Example: if one embedding in a has its best match in b at 0.2 while the others reach
        // 0.8, that direction scores 0.2. The result is the smaller of the two directions.
        if (a.isEmpty() || b.isEmpty()) return -1f
        fun directed(probes: List<FloatArray>, targets: List<FloatArray>): Float {
            var worst = Float.POSITIVE_INFINITY
            for (probe in probes) {
                val best = memberWiseBest(probe, targets)
                if (best < worst) worst = best
            }
            return if (worst.isFinite()) worst else -1f
        }
        return minOf(directed(a, b), directed(b, a))
    }

    /**
     * Maximum cosine similarity over every pair across the two sets, or -1 if either set is empty.
     */
    fun crossClusterBest(a: List<FloatArray>, b: List<FloatArray>): Float {
        if (a.isEmpty() || b.isEmpty()) return -1f
        var best = -1f
        for (ea in a) {
            for (eb in b) {
                val s = FaceEmbeddingMath.cosineSimilarity(ea, eb)
                if (s > best) best = s
            }
        }
        return best
    }

    /**
     * Uses the same 0.12 threshold as canWeakProbeJoin. Synthetic centroid members have quality 0
     * and never qualify.
     */
    fun hasNamingAnchor(members: List<ClusterMember>): Boolean =
        members.any { it.qualityScore >= 0.12f }

    private fun canWeakProbeJoin(probeQuality: Float, cluster: MutableCluster): Boolean {
        if (probeQuality >= 0.12f) return true
        return hasNamingAnchor(cluster.members)
    }

    /**
     * Enforces at most one face per media item in each cluster, unless the media id is unknown.
     */
    private fun canConsiderForJoin(cluster: MutableCluster, currentMediaId: Long): Boolean {
        if (currentMediaId == UNKNOWN_MEDIA_ID) return true
        return cluster.members.none { it.mediaId == currentMediaId }
    }

    /**
     * Compares only vector lengths, both for the centroid and for every member.
     */
    private fun sameEmbeddingSpace(cluster: MutableCluster, embedding: FloatArray): Boolean {
        if (cluster.centroid.size != embedding.size) return false
        return cluster.members.all { it.embedding.size == embedding.size }
    }

    private fun continuityClusterFor(
        probe: FloatArray,
        clusters: List<MutableCluster>,
        currentMediaId: Long,
        continuityReferences: Map<String, List<FloatArray>>,
    ): MutableCluster? {
        if (continuityReferences.isEmpty()) return null
        // Only clusters that already hold a member from the current media are eligible. With the
        // unknown media id every cluster passes canConsiderForJoin, so this set is empty.
        val eligibleIds = clusters
            .filterNot { canConsiderForJoin(it, currentMediaId) }
            .map { it.clusterId }
            .toSet()
        val chosenId = FaceContinuity.match(probe, continuityReferences, eligibleIds) ?: return null
        // An id that matches none of the working clusters yields null.
        return clusters.firstOrNull { it.clusterId == chosenId }
    }

    /**
     * When the sizes match, this is a normal join that keeps the tier. Otherwise the member is
     * recorded and the count raised, but the centroid is left unchanged.
     */
    private fun joinContinuity(cluster: MutableCluster, face: DetectedFace, currentMediaId: Long) {
        if (
            cluster.centroid.size == face.embedding.size &&
            cluster.members.all { it.embedding.size == face.embedding.size }
        ) {
            joinFace(cluster, face, currentMediaId, cluster.tier)
            return
        }
        val effectiveCount = cluster.members.size.coerceAtLeast(cluster.faceCount).coerceAtLeast(1)
        cluster.members += ClusterMember(
            mediaId = currentMediaId,
            embedding = face.embedding.copyOf(),
            qualityScore = face.qualityScore,
        )
        cluster.faceCount = effectiveCount + 1
    }

    private fun joinFace(
        cluster: MutableCluster,
        face: DetectedFace,
        currentMediaId: Long,
        tier: String,
    ) {
        // Uses the largest of the member count, the stored count and 1. Example: faceCount 10 with
        // 4 loaded members gives 10, and after the join faceCount becomes 11.
        val effectiveCount = cluster.members.size.coerceAtLeast(cluster.faceCount).coerceAtLeast(1)
        cluster.members += ClusterMember(
            mediaId = currentMediaId,
            embedding = face.embedding.copyOf(),
            qualityScore = face.qualityScore,
        )
        // The old centroid is weighted by the effective count, so one new face moves a large
        // cluster only slightly.
        cluster.centroid = mergeCentroid(cluster.centroid, face.embedding, effectiveCount)
        cluster.faceCount = effectiveCount + 1
        cluster.tier = tier
    }

    /**
     * Running mean followed by L2 normalization. Example: count 3, existing 0.6 and incoming 0.2
     * give (1.8+0.2)/4 = 0.5 before normalization. On a size mismatch the incoming vector replaces
     * the centroid outright.
     */
    internal fun mergeCentroid(existing: FloatArray, incoming: FloatArray, count: Int): FloatArray {
        if (existing.size != incoming.size) return incoming.copyOf()
        val n = count.coerceAtLeast(1).toFloat()
        val out = FloatArray(existing.size)
        for (i in existing.indices) {
            out[i] = (existing[i] * n + incoming[i]) / (n + 1f)
        }
        return FaceEmbeddingMath.l2Normalize(out)
    }
}
